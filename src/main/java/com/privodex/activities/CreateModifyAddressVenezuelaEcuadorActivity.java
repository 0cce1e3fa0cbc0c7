/*
 * Shows a form where the user types a street, a phone and, for country code "ec", a complement,
 * and picks a city and a neighborhood area from searchable list dialogs, then sends the address to
 * the server. onCreate fills the form from the Session, Restaurant and optional Address found in
 * the Intent or in saved state, and loads cities and then areas through service tasks when the
 * session lacks them. The city and area dialogs share one filter path (filterItems and
 * onIndexSelected), switched by isCityDialog, and picking a city reloads the areas and then
 * reopens the area dialog. After a save, the screen either returns the updated Session to its
 * caller or, when started from the cart, moves on to checkout, notifications or the address list,
 * depending on whether the chosen area's name is among the restaurant's areas.
 */
package com.privodex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.Address;
import com.privodex.model.Area;
import com.privodex.model.City;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.Street;
import com.privodex.services.citymanager.GetAreasByCityIDResult;
import com.privodex.services.citymanager.GetAreasByCityIDTask;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.countrymanager.GetCitiesResult;
import com.privodex.services.countrymanager.GetCitiesTask;
import com.privodex.services.usermanager.SaveAddressResult;
import com.privodex.services.usermanager.SaveAddressTask;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.StreetsDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.AppboyTracker;
import unnamed.R;
import unnamed.FilterableItemAdapter;
import unnamed.GtmEventTracker;
import unnamed.IndexListeners;
import unnamed.SelectableItem;

/**
 * Acts as the TextWatcher for the street, phone and complement inputs so each edit recomputes
 * canSubmit, and as the IndexListener that the two FilterableItemAdapters call back to show or
 * hide the no-results message.
 */
public class CreateModifyAddressVenezuelaEcuadorActivity extends BaseActivity implements TextWatcher, IndexListeners.IndexListener {
    private EditText streetInput;
    private EditText phoneInput;
    private RelativeLayout cityRow;
    private RelativeLayout areaRow;
    private TextView cityText;
    private TextView areaText;
    private Button saveButton;
    private GetAreasByCityIDTask getAreasTask;
    private SaveAddressTask saveAddressTask;
    private GetCitiesTask getCitiesTask;

    private Street selectedStreet;
    private Address existingAddress;
    private Address newAddress;
    private ArrayList<Street> streets;

    /**
     * Read from the "no_streets_yet" extra in onCreate; its only effect is to force the save
     * button text to the save-address label.
     */
    private boolean noStreetsYet;

    /**
     * When true, a successful save does not return to the caller but goes on to checkout,
     * notifications or the address list.
     */
    private boolean cameFromCart;

    /**
     * Set by setupCityDialog and cleared by setupAreaDialog, so it always names the dialog
     * prepared last; filterItems and onIndexSelected use it to pick the adapter, the filter string
     * and the empty-message views.
     */
    boolean isCityDialog =false;
    /**
     * Set only when a city is tapped; areasCallback clears it and opens the area dialog once the
     * new city's areas have arrived.
     */
    boolean reloadAreas = false;
    /**
     * Starts at -1, is set to -2 when the current selectedCity is found while building the list,
     * becomes the tapped row's position on a click, and goes back to -1 on cancel.
     */
    int selectedCityPosition = -1;
    int selectedAreaPosition = -1;
    private City selectedCity = null;
    private Area selectedArea = null;

    //city list dialog
    Dialog cityDialog;

    FilterableItemAdapter cityAdapter;
    AutoCompleteTextView citySearch;
    RelativeLayout cityEmptyContainer;
    TextView cityEmptyText;
    String cityFilter = "";
    String cityLabelText = "";
    View.OnFocusChangeListener selectAllOnFocus;

    //area list dialog
    Dialog areaDialog;
    FilterableItemAdapter areaAdapter;
    AutoCompleteTextView neighborhoodSearch;
    RelativeLayout areaEmptyContainer;
    TextView areaEmptyText;
    String areaFilter = "";
    /**
     * Recomputed by updateCanSubmit on each edit of the three text inputs; onCreateModifyClick
     * saves only when it is true and otherwise flags the empty fields.
     */
    private boolean canSubmit = false;
    String neighborhoodTitle = "";
    /**
     * When true, dismissing the required-fields info dialog (id 60) opens the area dialog so the
     * user can fill the missing neighborhood.
     */
    boolean showAreaAfterDismiss = false;
    /**
     * Index of the selected city in the unfiltered list; when scrollToCity is set, the list's
     * layout listener uses it to centre that row.
     */
    int cityScrollIndex = 0;
    boolean scrollToCity = false;
    int areaScrollIndex = 0;
    boolean scrollToArea = false;

    private EditText complementInput;
    private TextView streetLabel;
    private TextView cityLabel;
    private TextView neighborhoodLabel;
    private TextView areaLabel;
    private TextView complementLabel;

    String neighborhoodName = "";

    ViewGroup contentContainer;

    /**
     * Read from the "apply_notifications_flow" extra; after a cart save in a valid area it sends
     * the user to notifications instead of checkout, and it is passed on to the address list.
     */
    boolean applyNotificationsFlow = false;
    
    /**
     * Receives the areas of selectedCity requested by loadAreas and keeps them in the session,
     * which is the list the area dialog shows.
     */
    private ServiceTaskCallback<GetAreasByCityIDResult> areasCallback = new ServiceTaskCallback<GetAreasByCityIDResult>() {
        @Override
        public void onSuccess(GetAreasByCityIDResult result) {
            this.onAreasLoaded(result);
        }

        /**
         * Stores the loaded areas in the session and shows the neighborhood dialog if a reload was requested.
         *
         * @param aResult the result object
         */
        public void onAreasLoaded(GetAreasByCityIDResult aResult) {
            session.setAreasWithRestos(aResult.getAreas());

            // A city tap sets reloadAreas before calling loadAreas, so only that path reopens the
            // area dialog (id 57) with the fresh list; the initial load from onCreate or
            // citiesCallback just stores the areas.
            if (reloadAreas) {
                reloadAreas = false;
                showDialog(57);
            }
        }

        @Override
        public void onFail() {
            try {
                // Any exception raised while showing dialog 59 is printed and not rethrown.
                showDialog(59);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshToken() {
            // Reinitialises the application without a dialog; the request named by lastTaskName
            // can then be rerun through onTrackingFinished.
            initApplicationWithDialog(JSONClient.DialogType.NONE);
        }
    };

    /**
     * Handles the server's answer to saveAddress, using newAddress (built just before the request)
     * as the saved address.
     */
    private ServiceTaskCallback<SaveAddressResult> saveCallback = new ServiceTaskCallback<SaveAddressResult>() {
        @Override
        public void onSuccess(SaveAddressResult result) {
            this.onAddressSaved(result);
        }

        /**
         * Handles the response of the save address service.
         *
         *
         * @param result The response object
         */
        public void onAddressSaved(
                SaveAddressResult result) {

            // A result whose responseCode is 0 only logs an event; every other result goes through
            // the branch below, which stores the id, updates trackers and session and leaves the
            // screen.
            if (result != null
                    && result.responseCode == 0) {
                logEvent("SaveAddress", "");
            } else {

                // The id returned by the server replaces the one newAddress was built with (0 for
                // a new address).
                if (result.getId() != null) {
                    newAddress.setId(result.getId());
                }
                if (AppPreferences.isUsesAppboy(getApplicationContext())) {
                    // The tracker receives a new list holding the session's saved locations plus
                    // newAddress; adding to this copy leaves the session's own list unchanged.
                    ArrayList<Address> addresses = new ArrayList<Address>();
                    for (int i = 0; i < session.getMyLocations().size(); i++) {
                        Address address = session.getMyLocations().get(i);
                        addresses.add(address);
                    }
                    addresses.add(newAddress);

                    if (AppPreferences.isUsesAppboy(getApplicationContext())) {
                        AppboyTracker.getInstance().setDeliveryAddresses(CreateModifyAddressVenezuelaEcuadorActivity.this, addresses);
                    }

                }

                // With a restaurant present the save is tracked, the address step preference is
                // set to "New", and the flow then depends on cameFromCart.
                if (restaurant != null) {
                    GtmEventTracker.getInstance().trackAddressSubmitted(getApplicationContext(), newAddress.getLatitude(), newAddress.getLongitude(), session, "");
                    AppPreferences.setAddressStep(getApplicationContext(), "New");
                    if (cameFromCart) {
                        boolean hasArea = false;
                        // Compares names after trimming both sides, so an area stored as "Centro "
                        // matches a restaurant area " Centro"; any match in the array sets
                        // hasArea.
                        for (int i = 0; i < restaurant.getAreas().length; i++) {
                            if (newAddress.getArea().getName().trim().equals(restaurant.getAreas()[i].trim())) {
                                hasArea = true;
                                Log.i(logTag, newAddress.getArea().getName());
                            }
                        }

                        if (hasArea) {
                            if (!applyNotificationsFlow) {
                                // goToCheckout and startTracking both add newAddress to the
                                // session's locations and make it the current address before
                                // starting the next screen.
                                goToCheckout();
                            } else {
                                startTracking();
                            }
                        } else {
                            // An area the restaurant does not list sends the user to the address
                            // list with the out-of-area message; openAddresses still adds the
                            // address to the session.
                            openAddresses(getString(R.string.address_out_of_area));
                        }
                    } else {
                        Intent intent = new Intent();

                        // A new address is appended and made the session's current address, while
                        // an edited one is handed to session.replace; the session is then returned
                        // with RESULT_OK.
                        if (existingAddress == null) {
                            session.getMyLocations().add(newAddress);
                            session.setAddress(newAddress);
                        } else {
                            session.replace(newAddress);
                        }

                        intent.putExtra("extra_session", session);

                        setResult(RESULT_OK, intent);
                        finish();

                    }
                } else {
                    // Without a restaurant, a new address is appended to the session's locations
                    // but, unlike the branch above, is not made the current address.
                    Intent intent = new Intent();
                    if (existingAddress == null) {
                        session.getMyLocations().add(newAddress);
                    } else {
                        session.replace(newAddress);
                    }

                    GtmEventTracker.getInstance().trackAddressSubmitted(getApplicationContext(), newAddress.getLatitude(), newAddress.getLongitude(), session, "");
                    intent.putExtra("extra_session", session);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }

        @Override
        public void onFail() {
            try {
                showDialog(59);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshToken() {
            initApplicationWithDialog(JSONClient.DialogType.NONE);
        }
    };

    /**
     * Receives the country's cities requested by loadCities, attaches them to the session, then
     * starts loading areas if none are stored yet.
     */
    private ServiceTaskCallback<GetCitiesResult> citiesCallback = new ServiceTaskCallback<GetCitiesResult>() {
        @Override
        public void onSuccess(GetCitiesResult result) {
            this.onCitiesLoaded(result);
        }

        public void onCitiesLoaded (GetCitiesResult getCities){

            // A result whose responseCode is 0 only logs an event; every other result is treated
            // as the city list.
            if (getCities != null
                    && getCities.responseCode == 0) {
                logEvent("GetCities", "");

            } else {
                ArrayList<City> cities = getCities.getCities();

                // Each city gets the available country whose id equals session.returnCountryId()
                // as its country, and that country stores the list; if no id matches, the cities
                // keep no country object.
                for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
                    if (session.getAvailableCuntries().get(i).getId()
                                    .equals(session.returnCountryId())) {
                        for (int c = 0; c < cities.size(); c++) {
                            cities.get(c)
                                    .setCountry(session.getAvailableCuntries().get(i));
                        }

                        session.getAvailableCuntries().get(i).setCities(cities);
                    }
                }

                // The same list is also set on the selected country, which is what onCreate checks
                // to decide whether cities must be loaded.
                session.getSelectedCountry().setCities(cities);

                // Chains the area request only when the session has no areas, so cities and areas
                // load one after the other on the first visit; loadAreas needs selectedCity set.
                if (session.getAreasWithRestos().size() == 0) {
                    loadAreas();
                }
            }
        }

        @Override
        public void onFail() {
            try {
                showDialog(59);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshToken() {
            initApplicationWithDialog(JSONClient.DialogType.NONE);
        }
    };


    /**
     * Builds the form, restores or reads the Session and Restaurant, prefills fields from an
     * existing address or a chosen street, and decides which service calls are needed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_modify_address_ve_ec);

        this.contentContainer = (ViewGroup) findViewById(R.id.content_container);
        setupCustomActionBar(getString(R.string.create_address_title), false, this.contentContainer, false);

        this.streetLabel = (TextView) findViewById(R.id.street_label);
        this.cityLabel = (TextView) findViewById(R.id.city_label);
        this.neighborhoodLabel = (TextView) findViewById(R.id.neighborhood_label);
        this.areaLabel = (TextView) findViewById(R.id.area_label);
        this.complementLabel = (TextView) findViewById(R.id.complement_label);

        this.streetLabel.setTypeface(robotoRegular);
        this.cityLabel.setTypeface(robotoRegular);
        this.neighborhoodLabel.setTypeface(robotoRegular);
        this.areaLabel.setTypeface(robotoRegular);
        this.complementLabel.setTypeface(robotoRegular);
        this.streetInput = (EditText) findViewById(R.id.street_input);
        this.phoneInput = (EditText) findViewById(R.id.phone_input);
        this.complementInput = (EditText) findViewById(R.id.complement_input);
        this.cityRow = (RelativeLayout) findViewById(R.id.city_row);
        this.cityText = (TextView) findViewById(R.id.city_text);
        this.areaRow = (RelativeLayout) findViewById(R.id.area_row);
        this.areaText = (TextView) findViewById(R.id.area_text);

        this.streetInput.setTypeface(robotoLight);
        this.phoneInput.setTypeface(robotoLight);
        this.complementInput.setTypeface(robotoLight);
        this.cityText.setTypeface(robotoLight);
        this.areaText.setTypeface(robotoLight);

        this.saveButton = (Button) findViewById(R.id.save_button);
        this.saveButton.setTypeface(robotoMedium);

        this.streetInput.addTextChangedListener(this);
        this.phoneInput.addTextChangedListener(this);
        this.complementInput.addTextChangedListener(this);

        // Pressing the keyboard's next action on the street field opens the city dialog instead of
        // moving focus.
        this.streetInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    onEditAddressCity(cityRow);
                    handled = true;
                }
                return handled;
            }
        });


        /**
         * Fetch intent extras for this Activity.
         */

        Intent intent = getIntent();
        this.cameFromCart = intent.getBooleanExtra("came_from_cart", false);
        this.applyNotificationsFlow = intent.getBooleanExtra("apply_notifications_flow", false);

        // On recreation the session, restaurant, picked city and area and the timeout clock come
        // from the saved bundle, and applyLoginResult may close the screen if too much time has
        // passed.
        if (savedInstanceState != null) {
            this.session = (Session) savedInstanceState.getSerializable("extra_session");
            this.restaurant = (Restaurant) savedInstanceState.getSerializable("extra_restaurant");
            this.selectedCity = (City) savedInstanceState.getSerializable("selected_city");
            this.selectedArea = (Area) savedInstanceState.getSerializable("selected_area");
            this.calendar = (Calendar) savedInstanceState.getSerializable("calendar_timeout");

            applyLoginResult();
        } else {
            this.restaurant = (Restaurant) intent.getSerializableExtra("extra_restaurant");
            this.session = (Session) intent.getSerializableExtra("extra_session");

            // A fresh start sets the timeout clock to now, so the applyLoginResult call from
            // onResume finds almost no elapsed time.
            this.calendar = Calendar.getInstance();
        }

        // The label text comes from a string resource named after the country code, e.g. code "ec"
        // gives "new_location_neighborhood_ec"; each country code needs such a resource, since
        // getIdentifier returns 0 for a missing one and getString then throws.
        this.neighborhoodTitle = getString(
                getResources().getIdentifier(
                        "new_location_neighborhood_" + this.session.returnCountryCode(),
                        "string",
                        getPackageName()
                )
        );

        this.neighborhoodLabel.setText(this.neighborhoodTitle);


        // The existing address and street are always read from the Intent, even on recreation, so
        // an edit screen prefills its fields again.
        this.existingAddress = (Address) intent.getSerializableExtra("extra_address");

        this.noStreetsYet = intent.getBooleanExtra("no_streets_yet", false);

        if (this.existingAddress != null) {
            this.saveButton.setText(getString(R.string.modify_address));

            // A city restored from the bundle is kept; otherwise the country's cities are searched
            // by name, and the loop does not stop, so with duplicate names the last match wins.
            if (this.selectedCity == null) {
                ArrayList<City> cities = this.session.getCitiesFromCountry();

                for (int i = 0; i < cities.size(); i++) {
                    if (cities.get(i).getName()
                            .equals(this.existingAddress.getCityName())) {
                        this.selectedCity = cities.get(i);
                    }
                }
            }

            // A restored area takes priority over the area of the address being edited.
            if (this.selectedArea == null) {
                this.selectedArea = this.existingAddress.getArea();
            }

            // The fields are prefilled only when the existing address has a street; its area is
            // then read without a null check.
            if (this.existingAddress.getStreet() != null) {
                this.streetInput.setText(this.existingAddress.getStreet());
                this.streetInput.setSelection(this.streetInput.getText().length());
                this.areaText.setText(this.existingAddress.getArea().getName());
                this.areaText.setTextColor(getResources().getColor(R.color.selected_text));
                this.phoneInput.setText(this.existingAddress.getPhone());
                this.complementInput.setText(this.existingAddress.getComplement());
            }
        }

        this.selectedStreet = (Street) intent.getSerializableExtra("extra_street");
        if (this.selectedStreet != null) {
            this.streetInput.setText(this.selectedStreet.getName());
            this.streetInput.setSelection(this.streetInput.getText().length());
        }

        // When neither the bundle nor the edited address supplied a city, the session's selected
        // city is used.
        if (this.selectedCity == null) {
            this.selectedCity = this.session.getSelectedCity();
        }

        if (this.selectedCity != null) {
            this.cityText.setText(this.selectedCity.getName());
            this.cityText.setTextColor(getResources().getColor(R.color.selected_text));
        }
        // Cities are loaded first when the selected country has none; otherwise only missing areas
        // are loaded, so at most one request chain starts here.
        if (this.session.getSelectedCountry().getCities() == null
                || this.session.getSelectedCountry().getCities().size() == 0) {
            loadCities();
        } else {
            if (this.session.getAreasWithRestos().size() == 0) {
                loadAreas();
            }
        }

        if (this.selectedArea != null) {
            this.areaText.setText(this.selectedArea.getName());
            this.areaText.setTextColor(getResources().getColor(R.color.selected_text));
        }

        // The button text is set in steps and the last one wins: an existing address always shows
        // the modify label, otherwise the save label appears when not from the cart or when
        // noStreetsYet is set, e.g. from the cart with no streets flag and no address the layout's
        // own text stays.
        if (!this.cameFromCart) {
            this.saveButton.setText(getString(R.string.save_address));
        }

        if (this.noStreetsYet) {
            this.saveButton.setText(getString(R.string.save_address));
        }

        if (this.existingAddress != null) {
            this.saveButton.setText(getString(R.string.modify_address));
        }
        // Moves the cursor to the end of the field's text when it gains focus, so typing continues
        // after the current value.
        this.selectAllOnFocus = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText) v).setSelection(((EditText) v).getText().toString().length());
                }
            }
        };

        this.streetInput.setOnFocusChangeListener(this.selectAllOnFocus);
        this.phoneInput.setOnFocusChangeListener(this.selectAllOnFocus);
        this.complementInput.setOnFocusChangeListener(this.selectAllOnFocus);
        // The complement row is visible only for country code "ec", which is also the only case
        // where updateCanSubmit requires it.
        if (session.returnCountryCode().equals("ec") ) {
            this.complementLabel.setVisibility(View.VISIBLE);
            this.complementInput.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the screen when the timeout has passed and the cart has items, otherwise restarts the timer.
     */
    public void applyLoginResult() {
        Calendar lastTime = Calendar.getInstance();

        // ApiConfig.maxAttempts is read as a number of minutes; a value of 30 would give 1,800,000
        // ms.
        long sessionTimeOut = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);

        // The screen stays and the clock restarts when the time since calendar is below the
        // timeout or the cart is missing or empty; e.g. 45 minutes after a 30-minute limit with 2
        // items in the cart, it goes back through onBackPressed instead.
        if (lastTime.getTime().getTime() - this.calendar.getTime().getTime() < sessionTimeOut || this.session.getCart() == null || this.session.getCart().cartItemsQuantity() <= 0) {
            this.calendar = Calendar.getInstance();
            return;
        }
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the clock is compared against the time saved in
        // onSaveInstanceState or set by the last check.
        applyLoginResult();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Later getIntent calls see the new Intent; the extras themselves are read only in
        // onCreate.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case 16908332:
                // Goes through onBackPressed so the current session is returned to the caller.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Saves when canSubmit is true; otherwise it shows the required-fields dialog (id 60) and
     * marks each empty field with the error background, clearing it on filled ones.
     */
    public void onCreateModifyClick(View view) {
        if (this.canSubmit) {
            saveAddress();
        } else {
            this.dialogMessage = getString(R.string.complete_required_fields);
            showDialog(60);
            // An empty area schedules the area dialog for after the info dialog is dismissed, and
            // in that case the later checks mark the complement and phone fields but leave focus
            // alone.
            if (this.areaText.getText().toString().equals("")) {
                this.showAreaAfterDismiss = true;
            } else {
                this.showAreaAfterDismiss = false;
            }
            // Only for "ec" is the complement checked; other countries leave its background as it
            // is.
            if (this.session.returnCountryCode().equals("ec") && this.complementInput.getText().toString().equals("")) {
                this.complementInput.setBackgroundResource(R.drawable.input_error_background);
                if (!this.showAreaAfterDismiss) {
                    this.complementInput.requestFocus();
                }
            } else if(this.session.returnCountryCode().equals("ec") && !this.complementInput.getText().toString().equals(""))
            {
                this.complementInput.setBackgroundResource(R.drawable.input_background);
            }
            if (this.phoneInput.getText().toString().equals("")) {
                this.phoneInput.setBackgroundResource(R.drawable.input_error_background);
                if (!this.showAreaAfterDismiss) {
                    this.phoneInput.requestFocus();
                }
            } else {
                this.phoneInput.setBackgroundResource(R.drawable.input_background);
            }
            // The street check runs last, so an empty street takes focus over phone and complement
            // and cancels the pending area dialog; e.g. street empty, phone empty, area empty
            // gives focus to the street and no area dialog.
            if (this.streetInput.getText().toString().equals("")) {
                this.streetInput.setBackgroundResource(R.drawable.input_error_background);
                this.streetInput.requestFocus();
                this.showAreaAfterDismiss = false;
            } else {
                this.streetInput.setBackgroundResource(R.drawable.input_background);
            }
        }
    }

    public void onEditAddressCity(View view) {
        showDialog(98);
    }

    public void onEditNeighborhood(View view) {
        showDialog(57);
    }

    /**
     * showDialog builds a managed dialog once in onCreateDialog but calls this method before each
     * showing, so the city and area lists are rebuilt here every time from the current session
     * data and selection.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (98 == id) {
            this.cityDialog = dialog;

            this.cityDialog.setCanceledOnTouchOutside(true);
            this.cityDialog.setCancelable(true);
            setupCityDialog(dialog);

        } else if (57 == id) {
            this.areaDialog = dialog;

            this.areaDialog.setCanceledOnTouchOutside(true);
            this.areaDialog.setCancelable(true);
            setupAreaDialog(dialog);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The base class builds infoDialog; a dismiss listener is then added so the area dialog
        // can follow the required-fields message when showAreaAfterDismiss is set.
        if (60 == id) {
            super.onCreateDialog(id);
            infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (showAreaAfterDismiss) {
                        showAreaAfterDismiss = false;
                        showDialog(57);
                    }
                }
            });
            dialog = infoDialog;
        } else if (98 == id) {
            // The city and area dialogs are only created bare here; their content is set in
            // onPrepareDialog through setupCityDialog and setupAreaDialog.
            this.cityDialog = new Dialog(this);

            this.cityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.cityDialog.setCanceledOnTouchOutside(true);
            this.cityDialog.setCancelable(true);
            dialog = this.cityDialog;
        } else if (57 == id) {
            this.areaDialog = new Dialog(this);

            this.areaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.areaDialog.setCanceledOnTouchOutside(true);
            this.areaDialog.setCancelable(true);
            dialog = this.areaDialog;
        } else if (58 == id) {
            // Shows the list held in streets; whether or not the picked street has coordinates,
            // the same saveAddress call follows.
            StreetsDialog streetsDialog = new StreetsDialog(this, robotoMedium, robotoRegular, robotoLight);
            dialog = streetsDialog;
            streetsDialog.setOnStreetSelectedListener(new StreetsDialog.OnStreetSelectedListener() {
                @Override
                public void onStreetSelected(Street street, int pos) {
                    String lat = street.getLatitude();
                    String lon = street.getLongitude();

                    if (lat == null && lon == null) {

                        saveAddress();

                    } else {

                        saveAddress();

                    }
                }
            });
            streetsDialog.setStreets(this.streets);
            streetsDialog.setCanceledOnTouchOutside(true);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Setups the City Dialog.
     */
    private void setupCityDialog(Dialog dialog) {
        // Marks the city dialog as the active one for filtering and the empty message, and clears
        // focus from the text inputs while the list is open.
        this.isCityDialog =true;
        this.streetInput.clearFocus();
        this.complementInput.clearFocus();
        this.phoneInput.clearFocus();
        this.cityDialog = dialog;

        this.cityDialog.setContentView(R.layout.dialog_selectable_list);

        final ListView listView = (ListView) this.cityDialog.findViewById(R.id.list_view);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        TextView titleView = (TextView) this.cityDialog.findViewById(R.id.dialog_title);
        titleView.setTypeface(robotoMedium);
        titleView.setText(getString(R.string.city));

        setupCitySearch(this.cityDialog);

        // The list shows all cities of the session's country, and the currently selected city,
        // matched by name, is checked and remembered for scrolling.
        final ArrayList<City> cities = this.session.getCitiesFromCountry();

        ArrayList<SelectableItem> labels = new ArrayList<SelectableItem>();

        for (int i = 0; i < cities.size(); i++) {
            if (this.selectedCity != null
                    && this.selectedCity.getName().equals(cities.get(i).getName())) {

                labels.add(new SelectableItem(true, cities.get(i).getName()));

                this.selectedCityPosition = -2;

                this.cityScrollIndex = i;
                this.scrollToCity = true;

            } else {
                labels.add(new SelectableItem(false, cities.get(i).getName()));
            }
        }

        this.cityAdapter = new FilterableItemAdapter(this, labels, this, robotoLight, robotoRegular);

        listView.setAdapter(this.cityAdapter);

        // On each layout, if a selected row exists, it is centred: the offset is half the list
        // height minus half a 40dp row, e.g. a 800px list at density 2 gives 400 - 80/2 = 360px
        // from the top.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                try {
                    if (scrollToCity) {
                        int listViewHeight = listView.getHeight();
                        int dp = (int) (40.0f * displayMetrics.density);
                        listView.setSelectionFromTop(cityScrollIndex, listViewHeight / 2 - dp / 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Unchecks every row, checks the tapped one and records its position, then finds the City
        // by the row's label rather than by position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FilterableItemAdapter adapter = CreateModifyAddressVenezuelaEcuadorActivity.this.cityAdapter;
                SelectableItem item = adapter.getItemAt(position);

                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getItemAt(i).setEnabled(false);
                }

                item.setEnabled(true);
                CreateModifyAddressVenezuelaEcuadorActivity.this.selectedCityPosition = position;

                adapter.notifyDataSetChanged();

                if (CreateModifyAddressVenezuelaEcuadorActivity.this.selectedCityPosition != -2) {
                    CreateModifyAddressVenezuelaEcuadorActivity.this.cityText.setTextColor(CreateModifyAddressVenezuelaEcuadorActivity.this.getResources().getColor(R.color.selected_text));

                    // Takes the first city whose name equals the label; selectedCity keeps its old
                    // value if none matches.
                    for (int b = 0; b < cities.size(); b++) {
                        if (cities.get(b)
                                .getName().equals(item.getLabel())) {
                            CreateModifyAddressVenezuelaEcuadorActivity.this.selectedCity = cities.get(b);
                            break;
                        }
                    }

                    CreateModifyAddressVenezuelaEcuadorActivity.this.cityText.setText(CreateModifyAddressVenezuelaEcuadorActivity.this.selectedCity.getName());

                    // Setting reloadAreas before loadAreas makes areasCallback open the area
                    // dialog once the new city's areas are stored.
                    CreateModifyAddressVenezuelaEcuadorActivity.this.reloadAreas = true;
                    CreateModifyAddressVenezuelaEcuadorActivity.this.loadAreas();
                }

                CreateModifyAddressVenezuelaEcuadorActivity.this.cityDialog.dismiss();
            }
        });

        Button cancelButton = (Button) this.cityDialog.findViewById(R.id.cancel_button);
        cancelButton.setTypeface(robotoRegular);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel only resets the position marker; selectedCity and the shown city text
                // stay as they were.
                CreateModifyAddressVenezuelaEcuadorActivity.this.selectedCityPosition = -1;

                CreateModifyAddressVenezuelaEcuadorActivity.this.cityDialog.dismiss();
            }
        });
    }

    /**
     * Setups the Areas Dialog.
     */
    private void setupAreaDialog(Dialog dialog) {
        // Marks the area dialog as the active one, clears focus from street and phone, and builds
        // the list from the areas stored in the session.
        this.isCityDialog = false;
        this.streetInput.clearFocus();
        this.phoneInput.clearFocus();
        this.areaDialog = dialog;

        this.areaDialog.setContentView(R.layout.dialog_selectable_list);

        final ListView listView = (ListView) this.areaDialog.findViewById(R.id.list_view);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        TextView titleView = (TextView) this.areaDialog.findViewById(R.id.dialog_title);
        titleView.setTypeface(robotoMedium);
        // After the dialog closes, focus goes to the complement field for "ec" and to the phone
        // field otherwise, matching the order in which the form is filled.
        this.areaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (CreateModifyAddressVenezuelaEcuadorActivity.this.session.returnCountryCode().equals("ec")) {
                    complementInput.requestFocus();
                }
                else {
                    phoneInput.requestFocus();
                }
            }
        });
        titleView.setText(this.neighborhoodTitle);

        setupAreaSearch(this.areaDialog);

        final ArrayList<Area> areas = this.session.getAreasWithRestos();

        ArrayList<SelectableItem> labels = new ArrayList<SelectableItem>();

        // The current selectedArea, matched by name, is shown checked and its index is stored so
        // the layout listener can centre it.
        for (int i = 0; i < areas.size(); i++) {
            if (this.selectedArea != null
                    && this.selectedArea.getName().equals(this.session.getAreasWithRestos().get(i).getName())) {

                labels.add(new SelectableItem(true, areas.get(i).getName()));

                this.selectedAreaPosition = -2;
                this.scrollToArea = true;
                this.areaScrollIndex = i;
            } else {
                labels.add(new SelectableItem(false, areas.get(i).getName()));
            }
        }

        this.areaAdapter = new FilterableItemAdapter(this, labels, this, robotoLight, robotoRegular);

        listView.setAdapter(this.areaAdapter);

        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                try {
                    if (scrollToArea) {
                        int listViewHeight = listView.getHeight();
                        int dp = (int) (40.0f * displayMetrics.density);
                        listView.setSelectionFromTop(areaScrollIndex, listViewHeight / 2 - dp / 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the ListView's own adapter, which is the areaAdapter set above, then checks
                // only the tapped row.
                FilterableItemAdapter adapter = (FilterableItemAdapter) parent.getAdapter();
                SelectableItem item = adapter.getItemAt(position);

                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getItemAt(i).setEnabled(false);
                }

                item.setEnabled(true);
                CreateModifyAddressVenezuelaEcuadorActivity.this.selectedAreaPosition = position;

                adapter.notifyDataSetChanged();

                // The Area is found by name among the session's areas; the first match becomes
                // selectedArea and its name is shown.
                if (CreateModifyAddressVenezuelaEcuadorActivity.this.selectedAreaPosition != -2) {
                    CreateModifyAddressVenezuelaEcuadorActivity.this.areaText.setTextColor(CreateModifyAddressVenezuelaEcuadorActivity.this.getResources().getColor(R.color.selected_text));

                    for (int b = 0; b < CreateModifyAddressVenezuelaEcuadorActivity.this.session.getAreasWithRestos().size(); b++) {
                        if (CreateModifyAddressVenezuelaEcuadorActivity.this.session.getAreasWithRestos().get(b).getName().equals(item.getLabel())) {
                            CreateModifyAddressVenezuelaEcuadorActivity.this.selectedArea = CreateModifyAddressVenezuelaEcuadorActivity.this.session.getAreasWithRestos().get(b);
                            break;
                        }
                    }

                    CreateModifyAddressVenezuelaEcuadorActivity.this.areaText.setText(CreateModifyAddressVenezuelaEcuadorActivity.this.selectedArea.getName());
                }

                // The delay gives the dialog time to close before focus moves and the soft
                // keyboard is requested for the complement ("ec") or phone field.
                CreateModifyAddressVenezuelaEcuadorActivity.this.streetInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (CreateModifyAddressVenezuelaEcuadorActivity.this.session.returnCountryCode().equals("ec")) {

                            complementInput.requestFocus();
                            inputMethodManager.showSoftInput(complementInput, 0);
                        }
                        else {
                            phoneInput.requestFocus();
                            inputMethodManager.showSoftInput(phoneInput, 0);
                        }
                    }
                }, 100);

                CreateModifyAddressVenezuelaEcuadorActivity.this.areaDialog.dismiss();
            }
        });

        Button cancelButton = (Button) this.areaDialog.findViewById(R.id.cancel_button);
        cancelButton.setTypeface(robotoRegular);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel resets only the position marker; the chosen area and its text stay
                // unchanged.
                CreateModifyAddressVenezuelaEcuadorActivity.this.selectedAreaPosition = -1;

                CreateModifyAddressVenezuelaEcuadorActivity.this.areaDialog.dismiss();
            }
        });
    }

    /**
     * Setups the city search text box
     */
    public void setupCitySearch(Dialog dialog) {
        // Wires the dialog's search field to filter the city list, swap the search and clear
        // icons, and build the no-results text.
        this.citySearch = (AutoCompleteTextView) dialog.findViewById(R.id.search_input);
        this.citySearch.setTypeface(robotoRegular);

        this.cityLabelText = getString(R.string.city);

        this.citySearch.setHint(getString(R.string.search) + " " + this.cityLabelText.toLowerCase(Locale.getDefault()));

        this.citySearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);

        // Clears the text when the clear icon on the right is tapped
        this.citySearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // A tap released over the right-hand drawable clears the query; when only the
                    // left search icon is set, drawable index 2 is null, the exception is
                    // swallowed, and returning false lets normal touch handling continue.
                    if (event.getAction() == MotionEvent.ACTION_UP && event.getRawX() >= CreateModifyAddressVenezuelaEcuadorActivity.this.citySearch.getRight() - CreateModifyAddressVenezuelaEcuadorActivity.this.citySearch.getCompoundDrawables()[2].getBounds().width()) {
                        CreateModifyAddressVenezuelaEcuadorActivity.this.citySearch.setText("");
                    }
                } catch (Exception ex) {
                }
                return false;
            }
        });

        this.cityEmptyContainer = (RelativeLayout) dialog.findViewById(R.id.empty_container);
        this.cityEmptyText = (TextView) dialog.findViewById(R.id.empty_text);
        this.cityEmptyText.setTypeface(robotoMedium);

        // Built with the filter current at setup time; onIndexSelected rebuilds it with the latest
        // filter when the list turns out empty.
        this.cityEmptyText.setText(getString(R.string.no_results_for) + " " + this.cityLabelText.toLowerCase(Locale.getDefault()) + "\"" + this.cityFilter + "\".");

        this.citySearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action is consumed so the keyboard's search key does nothing beyond
                // the live filtering.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        this.citySearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Any text shows the clear icon on the right; an empty field shows the search
                    // icon on the left.
                    if (s.length() >= 1) {
                        CreateModifyAddressVenezuelaEcuadorActivity.this.citySearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
                    } else {
                        CreateModifyAddressVenezuelaEcuadorActivity.this.citySearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                    }

                    // Fewer characters than were replaced means a deletion, e.g. a backspace gives
                    // before 1 and count 0, and the adapter's visible items are reset before
                    // filtering again.
                    if (count < before) {
                        CreateModifyAddressVenezuelaEcuadorActivity.this.cityAdapter.resetVisibleItems();
                    }

                    if (s != null) {
                        CreateModifyAddressVenezuelaEcuadorActivity.this.filterItems(s.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Setups the neighborhood search text box
     */
    public void setupAreaSearch(Dialog dialog) {

        // Same wiring as the city search, but for the area list, with the neighborhood label
        // looked up by country code.
        this.neighborhoodSearch = (AutoCompleteTextView) dialog.findViewById(R.id.search_input);
        this.neighborhoodSearch.setTypeface(robotoRegular);

        neighborhoodName = getString(
                getResources().getIdentifier(
                        "new_location_neighborhood_" + this.session.returnCountryCode(),
                        "string",
                        getPackageName()
                )
        );

        this.neighborhoodSearch.setHint(getString(R.string.search) + " " + neighborhoodName.toLowerCase(Locale.getDefault()));

        this.neighborhoodSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);

        // Clears the text when the clear icon on the right is tapped
        this.neighborhoodSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // A release over the right-hand clear icon empties the query; when no right
                    // drawable is set the exception is swallowed and the touch goes on as normal.
                    if (event.getAction() == MotionEvent.ACTION_UP && event.getRawX() >= CreateModifyAddressVenezuelaEcuadorActivity.this.neighborhoodSearch.getRight() - CreateModifyAddressVenezuelaEcuadorActivity.this.neighborhoodSearch.getCompoundDrawables()[2].getBounds().width()) {
                        CreateModifyAddressVenezuelaEcuadorActivity.this.neighborhoodSearch.setText("");
                    }
                } catch (Exception ex) {
                }
                return false;
            }
        });

        this.areaEmptyContainer = (RelativeLayout) dialog.findViewById(R.id.empty_container);
        this.areaEmptyText = (TextView) dialog.findViewById(R.id.empty_text);
        this.areaEmptyText.setTypeface(robotoMedium);

        this.areaEmptyText.setText(getString(R.string.no_results_for) + " " + this.neighborhoodName.toLowerCase(Locale.getDefault()) + "\"" + this.areaFilter + "\".");

        this.neighborhoodSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        this.neighborhoodSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (s.length() >= 1) {
                        CreateModifyAddressVenezuelaEcuadorActivity.this.neighborhoodSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
                    } else {
                        CreateModifyAddressVenezuelaEcuadorActivity.this.neighborhoodSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                    }

                    // On a deletion the area adapter's visible items are reset before filterItems
                    // applies the shorter query.
                    if (count < before) {
                        CreateModifyAddressVenezuelaEcuadorActivity.this.areaAdapter.resetVisibleItems();
                    }

                    if (s != null) {
                        CreateModifyAddressVenezuelaEcuadorActivity.this.filterItems(s.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * A value of zero shows the no-results message of the open dialog, any other value hides it.
     */
    @Override
    public void onIndexSelected(int section) {
        // The message quotes the last filter stored by filterItems, so it names what the user
        // typed into the open dialog.
        if (this.isCityDialog) {
            if (section == 0) {
                this.cityEmptyContainer.setVisibility(View.VISIBLE);

                this.cityEmptyText.setText(getString(R.string.no_results_for) + " " + this.cityLabelText.toLowerCase(Locale.getDefault()) + " \"" + this.cityFilter + "\".");
            } else {
                this.cityEmptyContainer.setVisibility(View.GONE);
            }
        } else if (section == 0) {
            this.areaEmptyContainer.setVisibility(View.VISIBLE);

            this.areaEmptyText.setText(getString(R.string.no_results_for) + " " + this.neighborhoodName.toLowerCase(Locale.getDefault()) + " \"" + this.areaFilter + "\".");
        } else {
            this.areaEmptyContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the raw filter for the no-results message but filters on the trimmed text, so "
     * Caracas " searches for "Caracas".
     */
    public void filterItems(String filter) {
        if (this.isCityDialog) {
            this.cityFilter = filter;
            this.cityAdapter.getFilter().filter(filter.toString().trim());
        } else {
            this.areaFilter = filter;
            this.areaAdapter.getFilter().filter(filter.toString().trim());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each started task has its progress dialog dismissed and is cancelled with interruption,
        // so no request keeps running after the screen is gone.
        if (this.saveAddressTask != null) {
            this.saveAddressTask.cancelDialog();
            this.saveAddressTask.cancel(true);
        }
        if (this.getAreasTask != null) {
            this.getAreasTask.cancelDialog();
            this.getAreasTask.cancel(true);
        }
        if (this.getCitiesTask != null) {
            this.getCitiesTask.cancelDialog();
            this.getCitiesTask.cancel(true);
        }
    }

    private void loadAreas() {
        // lastTaskName records this request so onTrackingFinished can rerun it; when the last
        // service call has expired the application is reinitialised instead of calling the
        // service.
        this.lastTaskName = "mTaskGetAreas";
        if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
            initApplicationWithDialog(JSONClient.DialogType.NONE);
        } else {
            this.getAreasTask = new GetAreasByCityIDTask(this, JSONClient.DialogType.NORMAL);
            this.getAreasTask.setCallback(this.areasCallback);
            // Requests the areas of selectedCity, which must already be set; results arrive in
            // areasCallback.
            this.getAreasTask.execute(this.selectedCity.getId(), false);
        }
    }

    /**
     * Builds newAddress from the form and sends it with the same values; both selectedCity and
     * selectedArea must be set, and the server's answer goes to saveCallback.
     */
    private void saveAddress() {
        this.lastTaskName = "mTaskSaveAddress";
        if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
            initApplicationWithDialog(JSONClient.DialogType.NONE);
        } else {

            // The second argument tells the task whether this is an edit of an existing address.
            this.saveAddressTask = new SaveAddressTask(
                    this,
                    this.existingAddress != null,
                    JSONClient.DialogType.NORMAL
            );

            this.saveAddressTask.setCallback(this.saveCallback);

            // A new address uses id 0; an edit sends the existing address's id so the server
            // updates that record.
            Long id = 0L;
            if (this.existingAddress != null) {
                id = this.existingAddress.getId();
            }

            // newAddress is kept in a field because saveCallback and the later navigation methods
            // add it to the session.
            this.newAddress = new Address();
            this.newAddress.setId(id);
            this.newAddress.setStreet(this.streetInput.getText().toString());
            this.newAddress.setArea(this.selectedArea);
            this.newAddress.setPhone(this.phoneInput.getText().toString());
            this.newAddress.setComplement(this.complementInput.getText().toString());
            this.newAddress.setCityName(this.selectedCity.getName());

            this.saveAddressTask.execute(
                    id,
                    this.streetInput.getText().toString(),
                    "",
                    this.complementInput.getText().toString(),
                    null,
                    null,
                    this.phoneInput.getText().toString(),
                    this.selectedArea.getId(),
                    "", "",null
                    );
        }
    }

    /**
     * Redirect to Checkout
     */
    private void goToCheckout() {
        // Adds the address, makes it current and clears the entered street before passing the
        // session to checkout; a cancel from there (request 6) is handled in onActivityResult.
        this.session.getMyLocations().add(this.newAddress);
        this.session.setAddress(this.newAddress);
        this.session.setEnteredStreet(null);
        Intent intent = new Intent(this, CheckOutActivity.class);
        intent.putExtra("extra_session", this.session);
        intent.putExtra("extra_restaurant", this.restaurant);
        startActivityForResult(intent, 6);
    }

    /**
     * Same session update as goToCheckout, but opens the notifications screen with came_from_cart
     * set; its cancel comes back as request 117.
     */
    public void startTracking() {
        this.session.getMyLocations().add(this.newAddress);
        this.session.setAddress(this.newAddress);
        this.session.setEnteredStreet(null);
        Intent intent1 = new Intent(this, UserNotificationsActivity.class);
        intent1.putExtra("extra_session", this.session);
        intent1.putExtra("extra_restaurant", this.restaurant);
        intent1.putExtra("came_from_cart", true);
        startActivityForResult(intent1, 117);
    }

    @Override
    public void onBackPressed() {
        // Always returns RESULT_CANCELED but still carries the current session, and the restaurant
        // when present, so callers can read updated data.
        Intent intent = new Intent();
        intent.putExtra("extra_session", this.session);
        if (this.restaurant != null) {
            intent.putExtra("extra_restaurant", this.restaurant);
        }
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void openAddresses(String message) {

        // The address is added to the session's locations before the list opens, even though its
        // area is not served; the validation message is passed only when non-empty.
        this.session.getMyLocations().add(this.newAddress);

        Intent intent = new Intent(this, UserAddressesActivity.class);
        intent.putExtra("extra_session", this.session);
        intent.putExtra("extra_restaurant", this.restaurant);
        intent.putExtra("apply_notifications_flow", this.applyNotificationsFlow);
        if (!message.equals("")) {
            intent.putExtra("validation_message", message);
        }
        startActivityForResult(intent, 7);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel from checkout, notifications or the address list takes the session they return
        // and closes this screen too, passing it on to the caller.
        if (resultCode == RESULT_CANCELED
                && 6 == requestCode) {
            this.session = (Session) data
                    .getSerializableExtra("extra_session");
            this.restaurant = (Restaurant) data
                    .getSerializableExtra("extra_restaurant");
            onBackPressed();
        } else if (resultCode == RESULT_CANCELED
                && 117 == requestCode) {
            // A missing result Intent throws here; the catch still closes the screen so the user
            // is not left on the form.
            try {
                this.session = (Session) data
                        .getSerializableExtra("extra_session");
                this.restaurant = (Restaurant) data
                        .getSerializableExtra("extra_restaurant");
                onBackPressed();
            } catch (Exception ex) {
                ex.printStackTrace();
                onBackPressed();
            }
        } else if (resultCode == RESULT_CANCELED
                && 7 == requestCode) {
            this.session = (Session) data
                    .getSerializableExtra("extra_session");
            onBackPressed();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Removes the required-fields dialog so it is not saved with the activity's managed
        // dialogs and shown again after recreation.
        removeDialog(60);
        // The save time becomes the timeout clock, which onCreate restores and applyLoginResult
        // compares against on return.
        Calendar currentTime = Calendar.getInstance();
        outState.putSerializable("calendar_timeout", currentTime);
        this.calendar = currentTime;

        outState.putSerializable("extra_session", this.session);
        outState.putSerializable("extra_restaurant", this.restaurant);
        outState.putSerializable("selected_area", this.selectedArea);
        outState.putSerializable("selected_city", this.selectedCity);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on each character change in the street, phone and complement inputs.
        updateCanSubmit();
    }

    /**
     * The save is allowed only when street, phone and the shown area text are non-empty, plus the
     * complement for country code "ec"; e.g. an "ec" form with everything but the complement keeps
     * canSubmit false.
     */
    private void updateCanSubmit() {
        if (this.session.returnCountryCode().equals("ec")) {
            if (this.streetInput.getText().toString().equals("")
                    || this.phoneInput.getText().toString().equals("")
                    || this.areaText.getText().toString().equals("")
                    || this.complementInput.getText().toString().equals("")

                    ) {
                this.canSubmit = false;
            } else {
                this.canSubmit = true;
            }
        }
        else
        {if (this.streetInput.getText().toString().equals("")
                || this.phoneInput.getText().toString().equals("")
                || this.areaText.getText().toString().equals("")

        ) {
            this.canSubmit = false;
        } else {
            this.canSubmit = true;
        }}
    }

    /**
     * Requests the cities of the session's country; when the last service call has expired, the
     * application is reinitialised and lastTaskName lets onTrackingFinished retry.
     */
    private void loadCities() {
        this.lastTaskName = "mTaskGetCities";

        if (AppPreferences.isLastServiceCallExpired(this.getApplicationContext())) {
            initApplicationWithDialog(JSONClient.DialogType.NONE);
        } else {
            this.getCitiesTask = new GetCitiesTask(this, JSONClient.DialogType.NORMAL);
            this.getCitiesTask.setCallback(this.citiesCallback);
            this.getCitiesTask.execute(this.session.returnCountryId());
        }
    }

    /**
     * Reruns whichever of loadAreas, saveAddress or loadCities last recorded its name; any other
     * value does nothing.
     */
    @Override
    public void onTrackingFinished() {
        if (this.lastTaskName.equals("mTaskGetAreas")) {
            loadAreas();
        } else if (this.lastTaskName.equals("mTaskSaveAddress")) {
            saveAddress();
        } else if (this.lastTaskName.equals("mTaskGetCities")) {
            loadCities();
        }
    }
}
