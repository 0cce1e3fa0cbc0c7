/*
 * Android screen that creates a new delivery address or edits one passed in. Its form fields,
 * labels and layout change with the country code and with whether the chosen city is an odd city.
 * Every watched field change re-runs updateFormValid. Submitting a valid form looks up the street
 * through the coordinates service or a Google location search, or skips the lookup, then runs
 * SaveAddressTask. In cart flows a delivery check then opens checkout, notifications or the
 * address list. City and area lists load into the shared Session, and pendingAction, lastTaskName
 * and the pending coordinates let an interrupted stage be resumed.
 */
package com.privodex.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.Address;
import com.privodex.model.Area;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.Street;
import com.privodex.services.citymanager.GetAreasByCityIDResult;
import com.privodex.services.citymanager.GetAreasByCityIDTask;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.countrymanager.GetCitiesResult;
import com.privodex.services.countrymanager.GetCitiesTask;
import com.privodex.services.functionmanager.GetCoordinatesResult;
import com.privodex.services.functionmanager.GetCoordinatesTask;
import com.privodex.services.googlemaps.GoogleFindLocationResult;
import com.privodex.services.googlemaps.GoogleFindLocationTask;
import com.privodex.services.googlemaps.Location;
import com.privodex.services.restaurantmanager.ValidateCoordinatesResult;
import com.privodex.services.usermanager.SaveAddressResult;
import com.privodex.services.usermanager.SaveAddressTask;
import com.privodex.utils.AccentStripper;
import com.privodex.utils.AddressBuilder;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.StreetsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.R;
import unnamed.AppboyTracker;
import unnamed.FilterableItemAdapter;
import unnamed.GtmEventTracker;
import unnamed.IndexListeners;
import unnamed.SelectableItem;

/**
 * Registered as the TextWatcher of most form fields and as the index listener of every picker
 * adapter, so the callbacks below serve several views at once.
 */
public class CreateModifyAddressActivity extends BaseActivity implements
		TextWatcher, IndexListeners.IndexListener {

	private TextView cepLabel;
	private TextView streetNumberLabel; 
	private TextView complementLabel;
	private TextView cornerLabel;
	private TextView streetTypeText;
	private TextView neighborhoodHeaderLabel;
	private TextView streetLabel;
	private TextView numberLabel;
	private TextView notesLabel;
	private TextView oddCityNotesLabel;
	private TextView neighborhoodText;
	private TextView phoneLabel; 
	private TextView cityHeaderLabel;
	private TextView areaHeaderLabel;
	private EditText zipField;
	private EditText streetField;
	private EditText numberField;
	private EditText complementField;
	private EditText notesField;
	private TextView cityText;
	private RelativeLayout cityRow;
	private TextView areaText;
	private RelativeLayout neighborhoodRow;
	private EditText doorSuffixField;
	private EditText doorNumberField;
	private EditText streetNameField;
	private EditText cornerField;
	private EditText phoneField;

	private Button submitButton;
	private City selectedCity = null;
	private Area selectedArea = null;
	/**
	 * Set by updateFormValid and cleared whenever an area selection is reset; onCreateModifyClick
	 * submits only while it is true and otherwise highlights the empty fields.
	 */
	private boolean formValid = false;
	Dialog cityDialog;
	Dialog areaDialog;
	boolean enteredFromMyAddresses;
	String neighborhoodTitle = "";
	/**
	 * When true, dismissing info dialog 60 clears it and opens area picker 57; onCreateModifyClick
	 * sets it when a standard city has no area chosen.
	 */
	boolean showAreaAfterDismiss = false;
	/**
	 * Set before loadAreas when one standard city is swapped for another, so areasCallback clears
	 * the old area and reopens the area picker once the new city's areas arrive; the callback sets
	 * it back to false.
	 */
	boolean resetAreaOnCityChange = false;
	/**
	 * Slot 0 names the stage last started ("invokeFindLocation", "invokeSaveAddress" or
	 * "invokeValidateCoordinates"), slots 1 and 2 hold the latitude and longitude for a save. The
	 * three initial plain objects equal none of those names, so a first submit takes the default
	 * locate path, and set() on these indices never goes out of range.
	 */
	ArrayList<Object> pendingAction = new ArrayList<Object>() {
		{
			add(new Object());
			add(new Object());
			add(new Object());
		}
	};
	/**
	 * Chosen in onCreate: the stored preference when it is "br" and no city is selected yet,
	 * otherwise the session's country code. It drives labels, layout and the zip hyphen handling
	 * in onTextChanged.
	 */
	String countryCode = "";
	int cityScrollIndex = 0;
	/**
	 * Scroll index and flag used to center the current city in the picker; once set they stay set
	 * for later openings until another match overwrites the index.
	 */
	boolean hasSelectedCityRow = false;
	int areaScrollIndex = 0;
	boolean hasSelectedArea = false;
	private boolean cameFromCart;
	private Address newAddress;
	Dialog streetTypeDialog;
	int streetTypeScrollIndex = 0;
	boolean hasSelectedStreetType = false;
	private Address editAddress;
	private Street prefillStreet;
	private RelativeLayout standardFieldsLayout;
	private RelativeLayout oddCityLayout;
	ViewGroup rootLayout;
	/**
	 * Read from the intent; it only changes the submit button text, which the edit-mode check
	 * later in onCreate overrides.
	 */
	private boolean noStreetsYet;
	boolean applyNotificationsFlow = false;
	private ProgressDialog progressDialog;
	private GetAreasByCityIDTask areasTask;
	private GetCoordinatesTask coordinatesTask;
	private GoogleFindLocationTask findLocationTask;
	private SaveAddressTask saveAddressTask;
	/**
	 * Candidate streets from the last lookup, written by the coordinates and Google callbacks and
	 * handed to dialog 58 when it is created.
	 */
	private ArrayList<Street> streets;
	View.OnFocusChangeListener focusListener;

	private ServiceTaskCallback<GetAreasByCityIDResult> areasCallback = new ServiceTaskCallback<GetAreasByCityIDResult>() {
		@Override
		public void onSuccess(GetAreasByCityIDResult result) {
			handleAreas(result);
		}

		// A non-null result with responseCode 0 is only logged. Otherwise the areas replace the
		// session's list; for country "pe" with a prefilled street, the area whose name equals the
		// street's district is selected, and since the loop has no break the last match wins. If
		// resetAreaOnCityChange is set, the area is cleared, formValid drops and the area picker
		// opens on the fresh list.
		public void handleAreas(GetAreasByCityIDResult result) {
			if (result != null && result.responseCode == 0) {
				logEvent("GetAreas", "");
			} else {
                session.setAreas(result.getAreas());
				if(session.returnCountryCode().equals("pe") &&  result.getAreas() != null){
					if(prefillStreet != null){
					for (int t = 0; t < session.getAreas().size(); t++) {
						if(session.getAreas().get(t).getName().equals(prefillStreet.getPeruDistrict())){
							selectedArea = session.getAreas().get(t);
							areaText.setText(selectedArea.getName());
							areaText.setTextColor(getResources().getColor(R.color.text_selected));
						}
					}
					}
				}
				if (resetAreaOnCityChange) {
					resetAreaOnCityChange = false;
					selectedArea = null;
					areaText.setText(getString(R.string.select_hint));
					areaText.setTextColor(getResources().getColor(
							R.color.text_hint));
					formValid = false;
					showDialog(57);
				}
			}
		}

		// Shows dialog 59, which onCreateDialog hands to the base class; an exception while
		// showing it is only printed.
		@Override
		public void onFail() {
			try {
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Restarts initialization without a dialog; onTrackingFinished reruns the step named by
		// lastTaskName, which loadAreas set when it started this task.
		@Override
		public void onRefreshToken() {
			initApplicationWithDialog(JSONClient.DialogType.NONE);
		}
	};
	RelativeLayout cityEmptyLayout;
	TextView cityEmptyText;
	AutoCompleteTextView cityInput;
	AutoCompleteTextView neighborhoodInput;
	RelativeLayout neighborhoodEmptyLayout;
	TextView neighborhoodEmptyText;
	String cityLabel = "";
	String neighborhoodLabel = "";
	private ServiceTaskCallback<GetCoordinatesResult> coordinatesCallback = new ServiceTaskCallback<GetCoordinatesResult>() {
		@Override
		public void onSuccess(GetCoordinatesResult result) {
			handleCoordinates(result);
		}

		// The address list decides the path: empty saves without coordinates, more than one opens
		// streets dialog 58 after removing the old one so it is rebuilt with the new streets, and
		// exactly one saves with the first street's coordinates. Streets are derived for the
		// session's country code before branching so the dialog can read them.
		public void handleCoordinates(GetCoordinatesResult result) {
			if (result != null && result.responseCode == 0) {
				dismissProgress();
				logEvent("GetCoordinates", "");
			} else {
				ArrayList<Address> addresses = result.getAddresses();
				streets = result.getAsStreet(session.returnCountryCode());
				if (addresses.isEmpty()) {
					saveAddress(null, null);
				} else {
					if (addresses.size() > 1) {
						dismissProgress();
						removeDialog(58);
						showDialog(58);
					} else {
						try {
							// When the single address yields no street, the address is saved
							// without coordinates.
							if(streets.size() != 0){
								saveAddress(streets.get(0).getLatitude(),
										streets.get(0).getLongitude());
							} else {
								saveAddress(null, null);
							}
						} catch (Exception e) {
							// Closes the non-cancelable progress dialog so the screen does not
							// stay covered; the error is only printed.
							dismissProgress();
							e.printStackTrace();
						}
					}
				}
			}
		}

		@Override
		public void onFail() {
			dismissProgress();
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
	private ServiceTaskCallback<GoogleFindLocationResult> googleLocationCallback = new ServiceTaskCallback<GoogleFindLocationResult>() {
		@Override
		public void onSuccess(GoogleFindLocationResult result) {
			handleGoogleLocation(result);
		}

		// Each street is labelled with the description AddressBuilder builds from the result at
		// the same index, so both lists are read in step; two results give two labelled rows in
		// dialog 58. A single street saves the first result's geometry location as strings; no
		// street saves without coordinates.
		public void handleGoogleLocation(GoogleFindLocationResult result) {
			if (result != null && result.responseCode == 0) {
				dismissProgress();
				logEvent("GetGoogleLocation", "");
			} else {
				streets = result.getAsStreet();
				ArrayList<String> descriptions = AddressBuilder
						.buildAddresses(
								result.getResults(),
								session.returnCountryCode());
				for (int i = 0; i < streets.size(); i++) {
					streets.get(i).setStringToShowIfMultipleStreets(
							descriptions.get(i));
				}
				if (streets.isEmpty()) {
					saveAddress(null, null);
				} else {
					if (streets.size() > 1) {
						dismissProgress();
						removeDialog(58);
						showDialog(58);
					} else {
						Location g = result.getResults().get(0)
								.getGeometry().getLocation();
						saveAddress(g.getLatitude().toString(),
								g.getLongitude().toString());
					}
				}
			}
		}

		// Besides closing progress and showing the error, clears the session's entered street.
		@Override
		public void onFail() {
			session.setEnteredStreet(null);
			dismissProgress();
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
	 * Coordinates of the last saveAddress call, kept so onTrackingFinished can repeat the save
	 * with the same values; either may be null when no location was found.
	 */
	String pendingLatitude = "";
	String pendingLongitude = "";
	private ServiceTaskCallback<SaveAddressResult> saveAddressCallback = new ServiceTaskCallback<SaveAddressResult>() {

		@Override
		public void onSuccess(SaveAddressResult result) {
			handleSave(result);
		}

		// Outside the logged responseCode-0 case, the returned id (when present) is copied onto
		// newAddress, AppboyTracker receives the full address list when enabled, and the next
		// screen is chosen. With a restaurant and a cart origin the address goes through a
		// delivery check; otherwise the session is updated and handed back to the caller with
		// RESULT_OK.
		public void handleSave(SaveAddressResult result) {
			if (result != null && result.responseCode == 0) {
				dismissProgress();
				logEvent("SaveAddress", "");
			} else {
				
				if (result.getId() != null) {
					newAddress.setId(result.getId());
				}
				if(AppPreferences.isAppboyEnabled(getApplicationContext())){
					// Copies the saved locations into a new list and appends newAddress, so the
					// tracker gets the complete set while the session's list is left unchanged
					// here.
					ArrayList<Address> myAddresses = new ArrayList<>();
					for(int g = 0; g < session.getMyLocations().size(); g++){
						myAddresses.add(session.getMyLocations().get(g));
					}
					myAddresses.add(newAddress);
					if(AppPreferences.isAppboyEnabled(getApplicationContext())){
						AppboyTracker appboyTracker = AppboyTracker.getInstance();
						appboyTracker.setDeliveryAddresses(CreateModifyAddressActivity.this,
								myAddresses);
					}
					
				}
				if (restaurant != null) {
					GtmEventTracker gtmEventTracker = GtmEventTracker
							.getInstance();
					gtmEventTracker.trackAddressSubmitted(
							getApplicationContext(),
							newAddress.getLatitude(),
							newAddress.getLongitude(),
							session,"");
					AppPreferences.setAddressStatus(
							getApplicationContext(), "New");
	
					// Cart flow by case: country "mx" or "pa", or a standard "uy" city other than
					// Montevideo, checks the area name against the restaurant's areas; an odd city
					// goes straight on; a standard city with both coordinates null goes straight
					// on; any other address has its coordinates validated first. Going on means
					// checkout, or notifications when applyNotificationsFlow is set.
					if (cameFromCart) {
						if (session.returnCountryCode().equals("mx") || session.returnCountryCode().equals("pa") ) {
							checkDeliveryArea();
						} else if (!session.getSelectedCity().isOddCity() && session.returnCountryCode().equals("uy") && !session.getSelectedCity().getName().equals("Montevideo")) {
							checkDeliveryArea();
						} else {
							if (session.getSelectedCity().isOddCity()) {
								if (!applyNotificationsFlow) {
									goToCheckout();
								} else {
									startTracking();
								}
							} else {
								String lat = newAddress.getLatitude();
								String lon = newAddress.getLongitude();
								if (lat == null && lon == null) {
									if (!applyNotificationsFlow) {
										goToCheckout();
									} else {
										startTracking();
									}
								} else {
									validateCoordinates();
								}
							}
						}
	
					} else {
						dismissProgress();
						Intent intent = new Intent();
	
						// A new address is appended and made current; an edited one replaces its
						// stored copy through session.replace.
						if (editAddress == null) {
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
					// Without a restaurant the location list is updated the same way, but the
					// current address is left as it was.
					dismissProgress();
					Intent intent = new Intent();
					if (editAddress == null) {
						session.getMyLocations().add(newAddress);
					} else {
						session.replace(newAddress);
					}
					GtmEventTracker gtmEventTracker = GtmEventTracker.getInstance();
					gtmEventTracker.trackAddressSubmitted(
							getApplicationContext(),
							newAddress.getLatitude(),
							newAddress.getLongitude(),
							session,"");
					intent.putExtra("extra_session", session);
					setResult(RESULT_OK, intent);
					finish();
	
				}
			}
		}

		@Override
		public void onFail() {
			dismissProgress();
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
     * Rebuilt each time their dialog is prepared; the filter inputs and click handlers read these
     * fields, so they refer to the most recently prepared list.
     */
    FilterableItemAdapter cityAdapter;
    FilterableItemAdapter areaAdapter;
    FilterableItemAdapter streetTypeAdapter;
    /**
     * Sends the shared filterNeighborhoods and onIndexSelected to the city list when true and to
     * the area list when false; set by whichever picker was prepared last.
     */
    boolean showingCityDialog = false;

	/**
	 * Set by beforeTextChanged when an edit removes exactly the last character; onTextChanged uses
	 * it to tell typing from deleting around the zip hyphen.
	 */
	private boolean deletingCharacter = false;
	private GetCitiesTask citiesTask;
	private ServiceTaskCallback<GetCitiesResult> citiesCallback = new ServiceTaskCallback<GetCitiesResult>() {
		@Override
		public void onSuccess(GetCitiesResult result) {
			handleCities(result);
		}

		// For the available country whose id equals session.returnCountryId(), every returned city
		// gets that country attached and the list is stored on it. The list is also stored on the
		// selected country, and areas are loaded when the session has none.
		public void handleCities(GetCitiesResult result) {
			if (result != null && result.responseCode == 0) {
				logEvent("GetCities", "");
			}else{
				ArrayList<City> cities = result.getCities();
				for (int j = 0; j < session.getAvailableCuntries().size(); j++) {
					if (session.getAvailableCuntries().get(j).getId()
							.equals(session.returnCountryId())) {
						for (int xj = 0; xj < cities.size(); xj++) {
							cities.get(xj).setCountry(
									session.getAvailableCuntries().get(j));
						}
						session.getAvailableCuntries().get(j).setCities(cities);
					}
				}
				session.getSelectedCountry().setCities(cities);
                if(session.getAreas() == null || session.getAreas().size() == 0){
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
     * Views and watchers are bound first. Then the session and restaurant come from the saved
     * state after a restart, or from the intent. Only after that can countryCode, labels and
     * prefills be computed, because they read the session. Data loading and the city and area
     * display come after the edit and street prefills.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_modify_address);

		rootLayout = (ViewGroup) findViewById(R.id.root_layout);
		standardFieldsLayout = (RelativeLayout) findViewById(R.id.standard_fields_layout);
		oddCityLayout = (RelativeLayout) findViewById(R.id.colombia_address_layout);
		
		// Create font labels
		cepLabel = (TextView) findViewById(R.id.cep_label);
		numberLabel = (TextView) findViewById(R.id.number_label);
		streetTypeText = (TextView)findViewById(R.id.street_type_text);
		complementLabel = (TextView) findViewById(R.id.complement_label);
		streetNumberLabel = (TextView) findViewById(R.id.street_number_label);
		neighborhoodHeaderLabel = (TextView) findViewById(R.id.neighborhood_header_label);
		streetLabel = (TextView) findViewById(R.id.street_label);
		notesLabel = (TextView) findViewById(R.id.notes_label);
		cornerLabel = (TextView) findViewById(R.id.corner_label);
		neighborhoodText = (TextView) findViewById(R.id.neighborhood_text);
		phoneLabel = (TextView) findViewById(R.id.phone_label);
		cityHeaderLabel = (TextView) findViewById(R.id.city_header_label);
		areaHeaderLabel = (TextView) findViewById(R.id.area_header_label);
		oddCityNotesLabel = (TextView) findViewById(R.id.odd_city_notes_label);
		
		cepLabel.setTypeface(robotoRegular);
		complementLabel.setTypeface(robotoRegular);
		numberLabel.setTypeface(robotoRegular);
		streetNumberLabel.setTypeface(robotoRegular);
		neighborhoodHeaderLabel.setTypeface(robotoRegular);
		streetLabel.setTypeface(robotoRegular);
		notesLabel.setTypeface(robotoRegular);
		cornerLabel.setTypeface(robotoRegular);
		neighborhoodText.setTypeface(robotoRegular);
		phoneLabel.setTypeface(robotoRegular);
		cityHeaderLabel.setTypeface(robotoRegular);
		areaHeaderLabel.setTypeface(robotoRegular);
		oddCityNotesLabel.setTypeface(robotoRegular);

		
		// Create font fields
		zipField = (EditText) findViewById(R.id.zip_field);
		streetField = (EditText) findViewById(R.id.street_field);
		numberField = (EditText) findViewById(R.id.number_field);
		complementField = (EditText) findViewById(R.id.complement_field);
		cornerField = (EditText) findViewById(R.id.corner_field);
		notesField = (EditText) findViewById(R.id.notes_field);
		cityRow = (RelativeLayout) findViewById(R.id.city_row);
		cityText = (TextView) findViewById(R.id.city_text);
		neighborhoodRow = (RelativeLayout) findViewById(R.id.neighborhood_row);
		areaText = (TextView) findViewById(R.id.area_text);
		phoneField = (EditText) findViewById(R.id.phone_field);
		doorSuffixField = (EditText) findViewById(R.id.door_suffix_field);
		doorNumberField = (EditText) findViewById(R.id.door_number_field);
		streetNameField = (EditText) findViewById(R.id.street_name_field);
		
		zipField.setTypeface(robotoLight);
		streetField.setTypeface(robotoLight);
		numberField.setTypeface(robotoLight);
		complementField.setTypeface(robotoLight);
		cornerField.setTypeface(robotoLight);
		cityText.setTypeface(robotoLight);
		areaText.setTypeface(robotoLight);
		phoneField.setTypeface(robotoLight);
		doorSuffixField.setTypeface(robotoLight);
		doorNumberField.setTypeface(robotoLight);
		streetNameField.setTypeface(robotoLight);
		notesField.setTypeface(robotoLight);
		streetTypeText.setTypeface(robotoLight);
		
		// Create font buttons
		submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setTypeface(robotoMedium);
		
		// Each of these fields re-runs updateFormValid on every change; zipField is added later,
		// for "br" only.
		streetField.addTextChangedListener(this);
		numberField.addTextChangedListener(this);
		complementField.addTextChangedListener(this);
		cornerField.addTextChangedListener(this);
		phoneField.addTextChangedListener(this);
		
		streetNameField.addTextChangedListener(this);
		doorNumberField.addTextChangedListener(this);
		doorSuffixField.addTextChangedListener(this);
		notesField.addTextChangedListener(this);
		
		// The keyboard's next action on the corner field moves to notes for an odd city and
		// otherwise opens the city picker; other actions return false and keep their default
		// handling.
		cornerField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					if(selectedCity != null && selectedCity.isOddCity()){
						notesField.requestFocus();
					}else{
						onEditCity(cityRow);
					}
					handled = true;
				}
				return handled;
			}
		});
		
		notesField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					phoneField.requestFocus();
					handled = true;
				}
				return handled;
			}
		});

		// came_from_cart selects the checkout path after saving, need_to_add_cep shows the CEP
		// message at the end of onCreate, and apply_notifications_flow routes to notifications
		// instead of checkout.
		Intent intent = getIntent();
		cameFromCart = intent.getBooleanExtra("came_from_cart", false);
		boolean needsCEP = intent.getBooleanExtra("need_to_add_cep", false);
		applyNotificationsFlow = intent.getBooleanExtra("apply_notifications_flow", false);
	
		// After a restart the saved session, restaurant, city, area and timer replace the intent
		// values, and applyLoginResult may close the screen at once when the timeout has passed
		// with items in the cart.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState
					.getSerializable("extra_session");
			
			restaurant = (Restaurant) savedInstanceState
					.getSerializable("extra_restaurant");
			
			selectedCity = (City) savedInstanceState
					.getSerializable("selected_city");
			
			selectedArea = (Area) savedInstanceState.getSerializable("selected_area");
			calendar = (Calendar) savedInstanceState.getSerializable("calendar_timeout");
			applyLoginResult();

		} else {
			restaurant = (Restaurant) getIntent().getSerializableExtra(
					"extra_restaurant");
			session = (Session) getIntent().getSerializableExtra(
					"extra_session");
			calendar = Calendar.getInstance();

		}
		// editAddress switches the form to edit mode and prefillStreet fills street fields from a
		// street chosen elsewhere; both are read from the intent even after a restore.
		editAddress = (Address) intent.getSerializableExtra("extra_address");
		prefillStreet = (Street) intent.getSerializableExtra("extra_street");
		
		if(session.getSelectedCity() == null && AppPreferences.getCountryCode(this).equals("br")){
			countryCode = AppPreferences.getCountryCode(this);
		}else{
			countryCode = session.returnCountryCode();
		}
		// The title is looked up by resource name, new_location_neighborhood_ plus the country
		// code, so "ar" needs a string named new_location_neighborhood_ar.
		neighborhoodTitle = getString(getResources().getIdentifier("new_location_neighborhood_" + countryCode,
				"string", getPackageName()));
		
		neighborhoodText.setText(neighborhoodTitle);

		noStreetsYet = getIntent().getBooleanExtra("no_streets_yet", false);

		// The new-address title is also used in cart flows when an address is passed for editing.
		if (editAddress == null || cameFromCart) {
			setupCustomActionBar(getString(R.string.title_new_address), false, rootLayout, false);
			
		} else {
			setupCustomActionBar(getString(R.string.title_edit_address), false, rootLayout, false);
		}

		// Setup labels for specific countries
		if (countryCode.equals("ar")) {
			streetLabel.setText(getResources().getString(R.string.street_label_ar));
			notesLabel.setText(getResources().getString(R.string.corner_label_ar));

		} else if (countryCode.equals("co")) {
			// For "co" the street label moves below the odd-city street layout with margins of 4
			// and 20 dp scaled by density (20 dp at density 2 is 40 px), and the corner row is
			// hidden.
			streetLabel.setText(getResources().getString(R.string.street_label_co));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) streetLabel
					.getLayoutParams();
			params.setMargins((int) (4 * displayMetrics.density), (int) (20 * displayMetrics.density), 0, 0);
			params.addRule(RelativeLayout.BELOW, R.id.colombia_address_layout);
			streetLabel.setLayoutParams(params);
			notesLabel.setVisibility(View.GONE);
			cornerField.setVisibility(View.GONE);
			streetNameField.requestFocus();
		} else if (countryCode.equals("cl")) {
			streetLabel.setText(getResources().getString(R.string.street_label_cl));
			notesLabel.setText(getResources().getString(R.string.corner_label_cl));
		} else if (countryCode.equals("pa")) {
			streetLabel.setText(getResources().getString(R.string.street_label_pa));
		} else if (countryCode.equals("pr")) {
			streetLabel.setText(getResources().getString(R.string.street_label_pr));

		} else if (countryCode.equals("py")) {
			streetLabel.setText(getResources().getString(R.string.street_label_py));

		} else if (countryCode.equals("pe")) {
			notesLabel.setVisibility(View.GONE);
			cornerField.setVisibility(View.GONE);
			streetLabel.setText(getResources().getString(R.string.street_label_pe));

		} else if (countryCode.equals("br")) {
			if (restaurant != null && restaurant.getHasCeps() ) {
				zipField.setHint("");
                zipField.requestFocus();
			}
			zipField.setVisibility(View.VISIBLE);
			// Limits the CEP to 9 characters, five digits, the hyphen added in onTextChanged and
			// three digits; the standard fields are then placed below the zip field.
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(9);
			zipField.setFilters(FilterArray);
			zipField.setVisibility(View.VISIBLE);
			zipField.addTextChangedListener(this);
			zipField.requestFocus();
			zipField.setSelection(zipField.getText().length());
			notesLabel.setText(getResources().getString(
					R.string.corner_label_br));
			cepLabel.setVisibility(View.VISIBLE);
			cepLabel.setText(getString(R.string.cep_title));
			RelativeLayout.LayoutParams relParam = (RelativeLayout.LayoutParams) standardFieldsLayout
					.getLayoutParams();
			relParam.setMargins(0, (int) (20 * displayMetrics.density),	0, 0);
			relParam.addRule(RelativeLayout.BELOW, R.id.zip_field);
			standardFieldsLayout.setLayoutParams(relParam);
		}

		// Outside "co" the street label sits below the standard fields and the complement below
		// the label; focus then moves to the street field, taking it from the zip field focused
		// just before.
		if (!countryCode.equals("co")) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) streetLabel
					.getLayoutParams();
			params.addRule(RelativeLayout.BELOW, R.id.standard_fields_layout);
			streetLabel.setLayoutParams(params);
			
			params = (RelativeLayout.LayoutParams) complementField.getLayoutParams();
			params.addRule(RelativeLayout.BELOW, R.id.street_label);
			complementField.setLayoutParams(params);
			streetField.requestFocus();
		}
		
		// The odd-city street layout replaces the standard fields only when a city is already
		// selected and the session country is "co".
		if(session.getSelectedCity() != null && session.returnCountryCode().equals("co")){
			oddCityLayout.setVisibility(View.VISIBLE);
			standardFieldsLayout.setVisibility(View.GONE);
		}else{
			oddCityLayout.setVisibility(View.GONE);
			standardFieldsLayout.setVisibility(View.VISIBLE);
		}

		// For "co" and "pe" the next action on the complement field opens the area picker.
		if (countryCode.equals("co") || countryCode.equals("pe")) {
			complementField
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_NEXT) {
								onEditNeighborhood(neighborhoodRow);
								handled = true;
							}
							return handled;
						}
					});
		}

		// Restores editAddress into the form and sets the save-changes text. Most parts are
		// restored only when the street is not null; a street equal to the street_placeholder
		// string leaves the street field empty.
		if (editAddress != null) {

			submitButton.setText(getString(R.string.button_save_changes));
			// City and area from the saved state take priority; otherwise the city is found by
			// name among the country's cities, the last match winning.
			if (selectedArea == null) {
				selectedArea = editAddress.getArea();
			}
			if (selectedCity == null) {
				ArrayList<City> cities = session.getCitiesFromCountry();
				for (int t = 0; t < cities.size(); t++) {
					if (cities.get(t).getName()
							.equals(editAddress.getCityName())) {
						selectedCity = cities.get(t);
					}
				}
			}
			if (editAddress.getNotes() != null
					&& !editAddress.getNotes().equals("")) {
				notesField.setText(editAddress.getNotes());
			}
			if (editAddress.getStreet() != null) {
				if (editAddress.getStreet().equals(
						getString(R.string.street_placeholder))) {
					streetField.setText("");
				} else {
					// A "co" street is stored as type and name joined by a space, so "Calle 10"
					// gives type "Calle" and name "10"; only the second word becomes the name.
					if(countryCode.equals("co")){
						streetTypeText.setText(editAddress.getStreet().split(" ")[0]);
						streetNameField.setText(editAddress.getStreet().split(" ")[1]);
                        streetTypeText.setTextColor(getResources().getColor(
                                R.color.text_selected));
						streetNameField.setSelection(streetNameField.getText().length());

					}else{
						streetField.setText(editAddress.getStreet());
						streetField.setSelection(streetField.getText().length());
					}
				}
			}
			if (editAddress.getStreet() != null) {
				if(countryCode.equals("co")){
					// A "co" door number has the form "#12-34": the part before the hyphen without
					// "#" gives "12" and the part after gives "34".
					doorNumberField.setText(editAddress.getDoorNumber().split("-")[0].replace("#", ""));
					doorSuffixField.setText(editAddress.getDoorNumber().split("-")[1]);
				}else{
					numberField.setText(editAddress.getDoorNumber());
				}
			}
			if (editAddress.getStreet() != null) {
				if (editAddress.getComplement() != null
						&& !editAddress.getComplement().equals("")) {
					try {
						// For "ar" the complement can hold two parts split by "|", shown joined
						// with no separator: "A|B" shows "AB", "|B" shows "B", and "A|" shows "A"
						// because split drops a trailing empty part.
						if (countryCode.equals("ar")) {
							String complement = editAddress
									.getComplement();
							String[] separated = complement.split("\\|");
							if (separated != null && separated.length > 0) {
								if (separated.length > 1) {
									if (separated[0].equals("")) {
										complementField
												.setText(separated[1]);
									} else if (separated[1].equals("")) {
										complementField
												.setText(separated[0]);
									} else {
										complementField
												.setText(separated[0]
														+ separated[1]);
									}
								} else {
									complementField
											.setText(separated[0]);
								}
							}
						} else {
							if (editAddress.getComplement() != null
									&& !editAddress.getComplement()
											.equals("")) {
								complementField.setText(editAddress
										.getComplement());
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			if (editAddress.getStreet() != null) {
				cornerField.setText(editAddress.getCorner());
			}
			if (editAddress.getStreet() != null) {
				areaText.setText(editAddress.getArea().getName());
				areaText.setTextColor(getResources().getColor(
						R.color.text_selected));
			}
			if (editAddress.getStreet() != null) {
				phoneField.setText(editAddress.getPhone());
			}
			if (editAddress.getStreet() != null) {
				if (countryCode.equals("br")) {
					if (editAddress != null && editAddress.getZipCode() != null
							&& !editAddress.getZipCode().equals("")) {
						zipField.setText(editAddress.getZipCode());
						zipField.requestFocus();
						zipField.setSelection(zipField.getText().length());
						if (zipField.getText().toString().length() == 5) {
							zipField.append("-");
						}
					} else {
						if(restaurant != null && restaurant.getHasCeps()){
							zipField.requestFocus();
						}else{
							streetField.requestFocus();
						}
					}
				}
			}

		}

		// For "br" the CEP, street name and number come from prefillStreet and focus goes to the
		// street field. For "co" the name is read as three space-separated parts: "Calle 10
		// #12-34" gives type "Calle", name "10", door "12" and suffix "34". A name with fewer
		// parts throws partway; the exception is printed and the remaining fields stay unset.
		if(prefillStreet != null){
            if(countryCode.equals("br")){
                if (prefillStreet.getCEP() != null
                        && !prefillStreet.getCEP().equals("")) {
                    zipField.setText(prefillStreet.getCEP());
                    streetField.requestFocus();
                    if (zipField.getText().toString().length() == 5) {
                        zipField.append("-");
                    }
                } else {
                    streetField.requestFocus();
                }
                streetField.setText(prefillStreet.getName());
                streetField.setSelection(streetField.getText().length());
                numberField.setText(prefillStreet.getNumber());
            }else{
                if(countryCode.equals("co")){
                    try{
                        String[] streetSplit = prefillStreet.getName().split(" ");
                        streetTypeText.setText(streetSplit[0]);
                        streetNameField.setText(streetSplit[1]);
                        streetTypeText.setTextColor(getResources().getColor(
                                R.color.text_selected));
                        doorNumberField.setText(streetSplit[2].split("-")[0].replace("#", ""));
                        doorSuffixField.setText(streetSplit[2].split("-")[1]);
                        streetNameField.setSelection(streetNameField.getText().length());
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                    streetField.setText(prefillStreet.getName());
                    streetField.setSelection(streetField.getText().length());
                    numberField.setText(prefillStreet.getNumber());
                }

            }

		}


		// Get last selected city
		if(selectedCity == null && session.getSelectedCity() != null){
			// Falls back to the session's city only when neither the saved state nor the edited
			// address supplied one.
			selectedCity = session.getSelectedCity();
		}
		
		// Cities are fetched first when the selected country has none, and the cities callback
		// then fetches areas if needed; areas are fetched directly only when cities exist but
		// areas do not.
		if(session.getSelectedCountry().getCities() == null || session.getSelectedCountry().getCities().size() == 0){
			loadCities();
		}else if(session.getAreas() == null || session.getAreas().size() == 0){
			loadAreas();
		}
		if (selectedCity != null) {
			cityText.setText(selectedCity.getName());
            cityText.setTextColor(getResources().getColor(
                    R.color.text_selected));
			// An odd city hides the zip, street, number, complement and area rows and shows the
			// notes field.
			if (selectedCity.isOddCity()) {
				showOddCityLayout();
			}
		}

		if (selectedArea != null) {
			areaText.setText(selectedArea.getName());
            areaText.setTextColor(getResources().getColor(
                    R.color.text_selected));
		}
		
		// Later checks win, so edit mode always ends with the save-changes text whatever the cart
		// and no-streets flags say.
		if(!cameFromCart){
			submitButton.setText(getString(R.string.button_save_address));
		}
		
		if (noStreetsYet) {
			submitButton.setText(getString(R.string.button_save_address));
		}
		if (editAddress != null) {
			submitButton.setText(getString(R.string.button_save_changes));
		}
		// Puts the cursor at the end of a field when it gains focus; attached below to the street,
		// number, complement, corner and phone fields.
		focusListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {  
					((EditText)v).setSelection(((EditText)v).getText().toString().length());
		        }
			}
		};
		// Dialog 60 shows dialogMessage; its dismiss listener may also open the area picker.
		if(needsCEP){
			dialogMessage = getString(R.string.cep_required_message);
			showDialog(60);
		}
		streetField.setOnFocusChangeListener(focusListener);
		numberField.setOnFocusChangeListener(focusListener);
		complementField.setOnFocusChangeListener(focusListener);
		cornerField.setOnFocusChangeListener(focusListener);
		phoneField.setOnFocusChangeListener(focusListener);
	}
	
	/**
	 * Leaves the selected area untouched; for an odd city updateFormValid only needs phone and
	 * notes, and saveAddress uses the city's default area.
	 */
	private void showOddCityLayout(){
		cepLabel.setVisibility(View.GONE);
		zipField.setVisibility(View.GONE);
		
		neighborhoodHeaderLabel.setVisibility(View.GONE);
		numberField.setVisibility(View.GONE);
		streetLabel.setVisibility(View.GONE);
		complementField.setVisibility(View.GONE);
		neighborhoodText.setVisibility(View.GONE);
		neighborhoodRow.setVisibility(View.GONE);
		oddCityNotesLabel.setVisibility(View.VISIBLE);
		notesField.setVisibility(View.VISIBLE);
	}
	
/**
 * Reverses showOddCityLayout and reapplies onCreate's per-country layout for "pe", "co" and "br".
 * The area and formValid are cleared because areas belong to the previous city; the caller then
 * loads the new city's areas. For "br" the screen is registered once more as a zip watcher on each
 * call.
 */
private void showStandardFields(){
	neighborhoodHeaderLabel.setVisibility(View.VISIBLE);
	numberField.setVisibility(View.VISIBLE);
	streetLabel.setVisibility(View.VISIBLE);
	complementField.setVisibility(View.VISIBLE);
	neighborhoodText.setVisibility(View.VISIBLE);
	neighborhoodRow.setVisibility(View.VISIBLE);
	oddCityNotesLabel.setVisibility(View.GONE);
	notesField.setVisibility(View.GONE);
	oddCityLayout.setVisibility(View.GONE);
	standardFieldsLayout.setVisibility(View.VISIBLE);
	
	selectedArea = null;
	areaText.setText(getString(R.string.select_hint));
	areaText.setTextColor(getResources().getColor(
			R.color.text_hint));
	formValid = false;
	
	if (countryCode.equals("pe")) {
		notesLabel.setVisibility(View.GONE);
		cornerField.setVisibility(View.GONE);
	}
	if (countryCode.equals("co")) {
		streetLabel.setText(getResources().getString(R.string.street_label_co));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) streetLabel
				.getLayoutParams();
		params.setMargins((int) (4 * displayMetrics.density), (int) (20 * displayMetrics.density), 0, 0);
		params.addRule(RelativeLayout.BELOW, R.id.colombia_address_layout);
		streetLabel.setLayoutParams(params);
		notesLabel.setVisibility(View.GONE);
		cornerField.setVisibility(View.GONE);
		streetNameField.requestFocus();
		oddCityLayout.setVisibility(View.VISIBLE);
		standardFieldsLayout.setVisibility(View.GONE);
	}

	if (countryCode.equals("br")) {
		if (restaurant != null && restaurant.getHasCeps() ) {
			zipField.setHint("");
            zipField.requestFocus();
		}
		zipField.setVisibility(View.VISIBLE);
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(9);
		zipField.setFilters(FilterArray);
		zipField.setVisibility(View.VISIBLE);
		zipField.addTextChangedListener(this);
		zipField.requestFocus();
		zipField.setSelection(zipField.getText().length());
		notesLabel.setText(getResources().getString(
				R.string.corner_label_br));
		cepLabel.setVisibility(View.VISIBLE);
		cepLabel.setText(getString(R.string.cep_title));
		RelativeLayout.LayoutParams relParam = (RelativeLayout.LayoutParams) standardFieldsLayout
				.getLayoutParams();
		relParam.setMargins(0, (int) (20 * displayMetrics.density),	0, 0);
		relParam.addRule(RelativeLayout.BELOW, R.id.zip_field);
		standardFieldsLayout.setLayoutParams(relParam);
	}

	if (!countryCode.equals("co")) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) streetLabel
				.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, R.id.standard_fields_layout);
		streetLabel.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) complementField.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, R.id.street_label);
		complementField.setLayoutParams(params);
		streetField.requestFocus();
	}
}

/**
 * Measures the time since calendar was last set, treating ApiConfig.maxAttempts as minutes
 * converted to milliseconds; a setting of 2 would give 120,000 ms. When that much time has passed
 * and the cart holds items, the screen closes through onBackPressed. Otherwise the timer restarts
 * from now.
 */
public void applyLoginResult() {
	Calendar now = Calendar.getInstance();
	long milliseconds = ApiConfig.maxAttempts;
	long ms = TimeUnit.MILLISECONDS.convert(milliseconds,
			TimeUnit.MINUTES);
	Date nowTime = now.getTime();
	Date loginTime = calendar.getTime();
	long elapsedTime = nowTime.getTime()
			- loginTime.getTime();
	if (elapsedTime >= ms) {
		if (session.getCart() != null && session.getCart().cartItemsQuantity() > 0) {
			onBackPressed();
		} else {
			calendar = Calendar.getInstance();
		}
	} else {
		calendar = Calendar.getInstance();
	}

}

/**
 * Re-checks the timeout each time the screen returns to the foreground.
 */
@Override
protected void onResume() {
	super.onResume();
	applyLoginResult();

}   
    
@Override
protected void onStart() {
    super.onStart();
}

@Override
protected void onPause() {
    super.onPause();
}
    
@Override
public void onStop() {
	super.onStop();

}

/**
 * Only replaces the stored intent; the extras read in onCreate are not read again.
 */
@Override
protected void onNewIntent(Intent intent) {
    setIntent(intent);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {

	switch (item.getItemId()) {
	case android.R.id.home:
		onBackPressed();
		return true;
	}
	return super.onOptionsItemSelected(item);
}

public void locateByCountry(Country country) {
	
	if (country.getCode().equals("br")) {

		// Example: "01234-567" becomes "01234567" and passes, while "0123A-567" shows the
		// invalid-CEP dialog.
		String zipCode = zipField.getText().toString().replaceAll("-", "");
		// The CEP message shows when the field is filled but, without its hyphens, is not a
		// number; an empty or numeric CEP goes on to locateStreet.
		if (!AccentStripper.isEmptyText(zipField) && !AccentStripper.isNumeric(zipCode)) {
			dialogMessage = getString(R.string.cep_invalid_message);
			showDialog(60);
		} else {
			locateStreet();

		}
	} else {
		locateStreet();
	}
}
	 
/**
 * A valid form resumes at the stage in pendingAction: save with the stored coordinates, validate
 * coordinates, or locate the street (also the default). An invalid form shows the complete-fields
 * message and marks each empty required field. Every later requestFocus wins, so focus ends on the
 * first empty field in the order zip, street, number, corner, phone, notes.
 */
public void onCreateModifyClick(View view) {
	if (formValid) {
		Country country = session.getSelectedCountry();
		if (pendingAction.get(0).equals("invokeFindLocation")) {
			locateByCountry(country);
		} else if (pendingAction.get(0).equals("invokeSaveAddress")) {
			saveAddress((String) pendingAction.get(1),
					(String) pendingAction.get(2));
		} else if (pendingAction.get(0).equals("invokeValidateCoordinates")) {
			validateCoordinates();
		} else {
			locateByCountry(country);
		}
	} else {
		dialogMessage = getString(R.string.complete_fields_message);
		showDialog(60);
		if (notesField.getText().toString().equals("")) {
			notesField.setBackgroundResource(R.drawable.field_background_error);
			notesField.requestFocus();
			showAreaAfterDismiss = false;
		} else {
			notesField.setBackgroundResource(R.drawable.field_background);
		}
		// This overwrites the flag set by the notes check, and a later empty corner, number,
		// street or zip clears it again, so the area picker opens after the message only when the
		// area is missing and those fields are filled.
		if (selectedCity != null && !selectedCity.isOddCity() && (areaText.getText().toString().equals("") || areaText.getText().toString().equals(getString(R.string.select_hint)))) {
			showAreaAfterDismiss = true;
		} else {
			showAreaAfterDismiss = false;
		}
		if (phoneField.getText().toString().equals("")) {
			phoneField.setBackgroundResource(R.drawable.field_background_error);
			// Phone does not take focus while the area picker is due to open after the message.
			if(!showAreaAfterDismiss){
			phoneField.requestFocus();
			}
		} else {
			phoneField.setBackgroundResource(R.drawable.field_background);
		}
		if (selectedCity != null && !selectedCity.isOddCity() && cornerField.getText().toString().equals("")) {
			cornerField.setBackgroundResource(R.drawable.field_background_error);
			cornerField.requestFocus();
			showAreaAfterDismiss = false;
		} else {
			cornerField.setBackgroundResource(R.drawable.field_background);
		}
		if (selectedCity != null && !selectedCity.isOddCity() && numberField.getText().toString().equals("")) {
			numberField.setBackgroundResource(R.drawable.field_background_error);
			numberField.requestFocus();
			showAreaAfterDismiss = false;
		} else {
			numberField.setBackgroundResource(R.drawable.field_background);
		}
		if (selectedCity != null && !selectedCity.isOddCity() && streetField.getText().toString().equals("")) {
			streetField.setBackgroundResource(R.drawable.field_background_error);
			showAreaAfterDismiss = false;
			streetField.requestFocus();
		} else {
			streetField.setBackgroundResource(R.drawable.field_background);
		}
		if (restaurant != null && restaurant.getHasCeps() ) {
			if (zipField.getText().toString().equals("")) {
				zipField.setBackgroundResource(R.drawable.field_background_error);
				showAreaAfterDismiss = false;
				zipField.requestFocus();
			} else {
				zipField.setBackgroundResource(R.drawable.field_background);
			}
		}
		// With no city chosen the area picker is never opened after the message.
		if(selectedCity == null){
			showAreaAfterDismiss = false;
		}
	}

}

/**
 * Dialog 98 is the city picker, 57 the area picker and 84 the street type picker; each is created
 * once and refilled in onPrepareDialog on every show.
 */
public void onEditCity(View view) {
	showDialog(98);
}

public void onEditNeighborhood(View view) {
	showDialog(57);
}

public void onEditStreetType(View view) {
	showDialog(84);
}

/**
 * Runs before each show, so the picker lists are rebuilt from the current session data and
 * selection every time.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);

	if (98 == id) {
		cityDialog = dialog;
		cityDialog.setCanceledOnTouchOutside(true);
		cityDialog.setCancelable(true);
		setupCityDialog(dialog);
	} else if (57 == id) {
		areaDialog = dialog;
		areaDialog.setCanceledOnTouchOutside(true);
		areaDialog.setCancelable(true);
		setupAreaDialog(dialog);
	}  else if (84 == id) {
		streetTypeDialog = dialog;
		streetTypeDialog.setCanceledOnTouchOutside(true);
		streetTypeDialog.setCancelable(true);
		setupStreetTypeDialog(dialog);
	} 
}

/**
 * Creates the bare dialogs once per id; content for 98, 57 and 84 is added in onPrepareDialog. Id
 * 58 is the street chooser built here with the current streets, and 60 reuses the base class
 * infoDialog with a dismiss listener that can open the area picker.
 */
@Override
protected Dialog onCreateDialog(int id) {

	Dialog dialog;

	if (60 == id) {
		super.onCreateDialog(id);
		infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
				if(showAreaAfterDismiss){
					showAreaAfterDismiss = false;
					showDialog(57);
				}
		}});
		dialog = infoDialog;
	} else if (98 == id) {
		cityDialog = new Dialog(this);
		cityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		cityDialog.setCanceledOnTouchOutside(true);
		cityDialog.setCancelable(true);
		dialog = cityDialog;
	} else if (57 == id) {
		areaDialog = new Dialog(this);
		areaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		areaDialog.setCanceledOnTouchOutside(true);
		areaDialog.setCancelable(true);
		dialog = areaDialog;
	} else if (84 == id) {
		streetTypeDialog = new Dialog(this);
		streetTypeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		streetTypeDialog.setCanceledOnTouchOutside(true);
		streetTypeDialog.setCancelable(true);
		dialog = streetTypeDialog;
	}else if (58 == id) {
		StreetsDialog streetsDialog = new StreetsDialog(this, robotoMedium, robotoRegular, robotoLight);
		streetsDialog.setOnStreetSelectedListener(new StreetsDialog.OnStreetSelectedListener() {
			@Override
			public void onStreetSelected(Street street, int position) {
				// Progress is shown before the save starts; saveAddressCallback closes it.
				showProgress();
				String latitude = street.getLatitude();
				String longitude = street.getLongitude();

				// Treats a missing coordinate, or both coordinates being "0", as having no
				// coordinates.
				if ((latitude == null || longitude == null) ||
						(latitude.equals("0") && longitude.equals("0"))) {
					saveAddress(null, null);
				} else {
					saveAddress(street.getLatitude(), street.getLongitude());
				}
			}
		});
		// The street list is set when the dialog is created; each lookup removes id 58 before
		// showing it, so the dialog is rebuilt with the new streets.
		streetsDialog.setStreets(streets);
		streetsDialog.setCanceledOnTouchOutside(true);
		dialog = streetsDialog;
	} else {
		dialog = super.onCreateDialog(id);
	}

	return dialog;
}

/**
 * Marks the city list as the target of the shared filter and index callbacks, clears field focus
 * and lists the country's cities. The current city is flagged as selected, its index is kept for
 * centering, and cityPosition becomes -2.
 */
private void setupCityDialog(Dialog dialog) {
	showingCityDialog = true;
	streetField.clearFocus();
	numberField.clearFocus();
	complementField.clearFocus();
	cornerField.clearFocus();
	phoneField.clearFocus();
	cityDialog = dialog;
	cityDialog.setContentView(R.layout.dialog_searchable_list);
	final ListView listView = (ListView) cityDialog
			.findViewById(R.id.list_view);
	listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	TextView label = (TextView) cityDialog.findViewById(R.id.dialog_title);
	label.setTypeface(robotoMedium);

	label.setText(getString(R.string.city));
    setupCityFilterInput(cityDialog);
	final ArrayList<City> cities = session.getCitiesFromCountry();
	final ArrayList<SelectableItem> cityDisplayItems = new ArrayList<>();
	for (int i = 0; i < cities.size(); i++) {
		if (selectedCity != null && selectedCity.getName().equals(cities.get(i).getName())) {
			cityScrollIndex = i;
			hasSelectedCityRow = true;
			cityDisplayItems.add(new SelectableItem(true, cities.get(i).getName()));
			cityPosition = -2;
		} else {
			cityDisplayItems.add(new SelectableItem(false, cities.get(i).getName()));
		}
	}
    cityAdapter = new FilterableItemAdapter(this, cityDisplayItems,
            this, robotoLight, robotoRegular);
	listView.setAdapter(cityAdapter);
    // A 400 px list at density 2 has 80 px rows, so the selected row is placed 200 - 40 = 160 px
    // from the top. The listener runs again on every layout change of the list.
    listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Keep the selected city centered in the list
            try {
                if (hasSelectedCityRow) {
                    final int listViewHeight = listView.getHeight();
                    final int rowHeight = (int) (40 * displayMetrics.density);
                    listView.setSelectionFromTop(cityScrollIndex, listViewHeight / 2 - rowHeight / 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // The item comes from the filtered adapter and the city is matched by label, so a
            // position shifted by filtering still finds the right city.
            FilterableItemAdapter cityAdapter = CreateModifyAddressActivity.this.cityAdapter;
            SelectableItem selectedItem = cityAdapter.getItemAt(position);

            for (int i = 0; i < cityAdapter.getCount(); i++) {
                cityAdapter.getItemAt(i).setEnabled(false);
            }
            selectedItem.setEnabled(true);
            cityPosition = position;
            cityAdapter.notifyDataSetChanged();

			// Standard to standard clears the area and reopens the picker once areas load. Odd to
			// standard restores the standard layout, clearing the area, and loads areas. Odd to
			// odd only focuses notes. Standard to odd, or a first choice of an odd city, shows the
			// odd layout and revalidates. With no previous city the old kind counts as standard.
			boolean cityIsOdd = false;
			if(selectedCity != null){
				cityIsOdd = selectedCity.isOddCity();
			}
			if (cityPosition != -2) {
                cityText.setTextColor(getResources().getColor(
                        R.color.text_selected));
				for (int i = 0; i < cities.size(); i++) {
					if (cities.get(i).getName()
							.equals(selectedItem.getLabel())) {
						selectedCity = cities.get(i);
						break;
					}
				}
				
				cityText.setText(selectedCity.getName());
				if(!cityIsOdd && !selectedCity.isOddCity()){
					resetAreaOnCityChange = true;
					loadAreas();
				}else if(cityIsOdd && !selectedCity.isOddCity()){
                    resetAreaOnCityChange = false;
                    showStandardFields();
					loadAreas();
				}else if(cityIsOdd && selectedCity.isOddCity()){
					notesField.requestFocus();
				}else{
					showOddCityLayout();
					updateFormValid();
				}

			}
	
			cityDialog.dismiss();

		}
	});
	Button cancelButton = (Button) cityDialog.findViewById(R.id.cancel_button);
	cancelButton.setTypeface(robotoRegular);
	cancelButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// -1 marks a cancelled choice; the current city is kept.
			cityPosition = -1;
			cityDialog.dismiss();
		}
	});
}

    /**
     * Same pattern as the city picker for the session's areas, titled with neighborhoodTitle and
     * targeting the area list for filtering. Dismissing the dialog for any reason focuses the
     * phone field.
     */
    private void setupAreaDialog(Dialog dialog) {
        showingCityDialog = false;
        streetField.clearFocus();
        numberField.clearFocus();
        complementField.clearFocus();
        cornerField.clearFocus();
        phoneField.clearFocus();
        areaDialog = dialog;
        areaDialog.setContentView(R.layout.dialog_searchable_list);
        final ListView listView = (ListView) areaDialog.findViewById(R.id.list_view);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        TextView label = (TextView) areaDialog.findViewById(R.id.dialog_title);
        label.setTypeface(robotoMedium);
        areaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                phoneField.requestFocus();
            }
        });
        label.setText(neighborhoodTitle);
        setupNeighborhoodDialog(areaDialog);
        final ArrayList<Area> areas = session.getAreas();
        final ArrayList<SelectableItem> areaDisplayItems = new ArrayList<>();
        for (int i = 0; i < areas.size(); i++) {
            if (selectedArea != null && selectedArea.getName().equals(session.getAreas().get(i).getName())) {
                areaDisplayItems.add(new SelectableItem(true, areas.get(i).getName()));
                areaPosition = -2;
                hasSelectedArea = true;
                areaScrollIndex = i;
            } else {
                areaDisplayItems.add(new SelectableItem(false, areas.get(i).getName()));
            }
        }
        areaAdapter = new FilterableItemAdapter(this, areaDisplayItems,
                this, robotoLight, robotoRegular);
        listView.setAdapter(areaAdapter);
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keep the selected area centered in the list
                try {
                    if (hasSelectedArea) {
                        final int listViewHeight = listView.getHeight();
                        final int rowHeight = (int) (40 * displayMetrics.density);
                        listView.setSelectionFromTop(areaScrollIndex, listViewHeight / 2 - rowHeight / 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                FilterableItemAdapter areaAdapter = CreateModifyAddressActivity.this.areaAdapter;
                SelectableItem selectedItem = areaAdapter.getItemAt(position);
                for (int i = 0; i < areaAdapter.getCount(); i++) {
                    areaAdapter.getItemAt(i).setEnabled(false);
                }
                selectedItem.setEnabled(true);
                areaPosition = position;
                areaAdapter.notifyDataSetChanged();

                if (areaPosition != -2) {
                    areaText.setTextColor(getResources().getColor(
                            R.color.text_selected));
                    for (int i = 0; i < session.getAreas().size(); i++) {
                        if (session.getAreas().get(i).getName()
                                .equals(selectedItem.getLabel())) {
                            selectedArea = session.getAreas().get(i);
                            break;
                        }
                    }

                    areaText.setText(selectedArea.getName());
                    // Focus and keyboard are posted 100 ms later, so they run after this handler
                    // has dismissed the dialog.
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    phoneField.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            phoneField.requestFocus();
                            imm.showSoftInput(phoneField, 0);
                        }
                    }, 100);
                }
                updateFormValid();
                areaDialog.dismiss();

            }
        });
        Button cancelButton = (Button) areaDialog.findViewById(R.id.cancel_button);
        cancelButton.setTypeface(robotoRegular);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                areaPosition = -1;
                areaDialog.dismiss();
            }
        });
    }

	/**
	 * A search icon shows while the box is empty and a clear icon once text is entered, and each
	 * change filters the list. A tap clears the text when its raw x is at least the field's right
	 * edge minus the right icon's width. While only the left icon is set the right icon is null,
	 * the lookup throws, and the tap is ignored.
	 */
	public void setupCityFilterInput(Dialog dialog) {
		cityInput = (AutoCompleteTextView) dialog.findViewById(R.id.search_input);
		cityInput.setTypeface(robotoRegular);
        cityLabel = getString(R.string.city);
		cityInput.setHint(getString(R.string.search) + " " + cityLabel.toLowerCase(Locale.getDefault()));
		cityInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
		
		cityInput.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try{
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if(event.getRawX() >= (cityInput.getRight() - cityInput.getCompoundDrawables()[2].getBounds().width()))
			        {
						cityInput.setText("");
			        }
				}
				}catch(Exception e){}
				return false;
			}
		});
		
		cityEmptyLayout = (RelativeLayout) dialog.findViewById(R.id.empty_layout);
		cityEmptyText = (TextView) dialog.findViewById(R.id.empty_text);
		cityEmptyText.setTypeface(robotoMedium);
		cityEmptyText.setText(getString(R.string.no_results_for) + " " + cityLabel.toLowerCase(Locale.getDefault()) + "\"" + cityQuery + "\".");
		cityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true for the keyboard search action so it is consumed; filtering already
				// happens as the text changes.
				return actionId == EditorInfo.IME_ACTION_SEARCH;
			}
		});
		cityInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				try {
					if (s.length() >= 1) {
						cityInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
					} else {
						cityInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
					}
					if (count < before) {
						// We're deleting char so we need to reset the adapter data
						cityAdapter.resetVisibleItems();
					}
					if (s != null) {
						// filterNeighborhoods serves both pickers and uses the city adapter here
						// because showingCityDialog was set by setupCityDialog.
						filterNeighborhoods(s.toString());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}
	
	/**
	 * Same search box for the area picker; the label comes from new_location_neighborhood_ plus
	 * the session's country code, which can differ from countryCode when no city was selected at
	 * start.
	 */
	public void setupNeighborhoodDialog(Dialog dialog) {
		neighborhoodInput = (AutoCompleteTextView) dialog.findViewById(R.id.search_input);
		neighborhoodInput.setTypeface(robotoRegular);
		neighborhoodLabel = getString(getResources().getIdentifier("new_location_neighborhood_" + (session.returnCountryCode()),
				"string", getPackageName()));
		neighborhoodInput.setHint(getString(R.string.search) + " " + neighborhoodLabel.toLowerCase(Locale.getDefault()));
		neighborhoodInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
		neighborhoodInput.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try{
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if(event.getRawX() >= (neighborhoodInput.getRight() - neighborhoodInput.getCompoundDrawables()[2].getBounds().width()))
			        {
						neighborhoodInput.setText("");
			        }
				}
				}catch(Exception e){}
				return false;
			}
		});
		
		neighborhoodEmptyLayout = (RelativeLayout) dialog.findViewById(R.id.empty_layout);
		neighborhoodEmptyText = (TextView) dialog.findViewById(R.id.empty_text);
		neighborhoodEmptyText.setTypeface(robotoMedium);
		neighborhoodEmptyText.setText(getString(R.string.no_results_for) + " " + neighborhoodLabel.toLowerCase(Locale.getDefault()) + "\"" + neighborhoodQuery + "\".");
		neighborhoodInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return actionId == EditorInfo.IME_ACTION_SEARCH;
			}
		});
		neighborhoodInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				try {
					if (s.length() >= 1) {
						neighborhoodInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
					} else {
						neighborhoodInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
					}
					if (count < before) {
						// We're deleting char so we need to reset the adapter data
						areaAdapter.resetVisibleItems();
					}
					if (s != null) {
						filterNeighborhoods(s.toString());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});


	}

/**
 * An index of 0 shows the no-results panel of the active list with its current query; any other
 * index hides it. showingCityDialog picks which list's panel is used.
 */
@Override
public void onIndexSelected(int index) {
    if(showingCityDialog){
        if (index == 0) {
            cityEmptyLayout.setVisibility(RelativeLayout.VISIBLE);
            cityEmptyText.setText(getString(R.string.no_results_for) + " " + cityLabel.toLowerCase(Locale.getDefault()) + " \"" + cityQuery + "\".");
        }else {
            cityEmptyLayout.setVisibility(RelativeLayout.GONE);
        }
    }else{
        if (index == 0) {
            neighborhoodEmptyLayout.setVisibility(RelativeLayout.VISIBLE);
            neighborhoodEmptyText.setText(getString(R.string.no_results_for) + " " + neighborhoodLabel.toLowerCase(Locale.getDefault()) + " \"" + neighborhoodQuery + "\".");
        } else {
            neighborhoodEmptyLayout.setVisibility(RelativeLayout.GONE);
        }
    }
}
/**
 * -1 before any choice or after cancel, -2 when the list was built with a current selection,
 * otherwise the clicked position.
 */
String cityQuery = "";
String neighborhoodQuery = "";
int cityPosition = -1;
int areaPosition = -1;
/**
 * Keeps the raw query for the no-results text and filters the active adapter with the trimmed
 * query, so " cen " filters as "cen".
 */
public void filterNeighborhoods(String query) {
    if(showingCityDialog) {
        cityQuery = query;
        cityAdapter.getFilter()
                .filter(query.toString().trim());
    }else{
        neighborhoodQuery = query;
        areaAdapter.getFilter()
                .filter(query.toString().trim());
    }
}

    int streetTypePosition = -1;
    /**
     * Builds a plain list from the street_types array, marking the entry equal to the current
     * street type text. A click sets that text in the selected color and focuses the street name
     * if it is still empty. updateFormValid is not called, so validity updates on the next field
     * change.
     */
    private void setupStreetTypeDialog(Dialog dialog) {
        streetField.clearFocus();
        numberField.clearFocus();
        complementField.clearFocus();
        cornerField.clearFocus();
        phoneField.clearFocus();
        streetTypeDialog = dialog;
        streetTypeDialog.setContentView(R.layout.dialog_list);
        final ListView listView = (ListView) streetTypeDialog
                .findViewById(R.id.list_view);
        TextView label = (TextView) streetTypeDialog.findViewById(R.id.dialog_title);
        label.setTypeface(robotoMedium);

        label.setText(getString(R.string.street_type));
        final List<String> streetTypes = Arrays.asList(getApplicationContext().getResources().getStringArray(R.array.street_types));
        final ArrayList<SelectableItem> streetTypeDisplayItems = new ArrayList<>();
        for (int i = 0; i < streetTypes.size(); i++) {
            if (streetTypeText.getText().toString().equals(streetTypes.get(i))) {
                streetTypeDisplayItems.add(new SelectableItem(true, streetTypes.get(i)));
                hasSelectedStreetType = true;
                streetTypeScrollIndex = i;
            } else {
                streetTypeDisplayItems.add(new SelectableItem(false, streetTypes.get(i)));
            }
        }

        streetTypeAdapter = new FilterableItemAdapter(this, streetTypeDisplayItems,
                this, robotoLight, robotoRegular);
        listView.setAdapter(streetTypeAdapter);
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keep the selected street type centered in the list
                try {
                    if (hasSelectedStreetType) {
                        final int listViewHeight = listView.getHeight();
                        final int rowHeight = (int) (40 * displayMetrics.density);
                        listView.setSelectionFromTop(streetTypeScrollIndex, listViewHeight / 2 - rowHeight / 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                FilterableItemAdapter streetTypeAdapter = (FilterableItemAdapter)parent.getAdapter();
                SelectableItem selectedItem = streetTypeAdapter.getItemAt(position);
                for (int i = 0; i < streetTypeAdapter.getCount(); i++) {
                    streetTypeAdapter.getItemAt(i).setEnabled(false);
                }
                selectedItem.setEnabled(true);
                streetTypePosition = position;
                streetTypeAdapter.notifyDataSetChanged();
                if (streetTypePosition != -2) {
                    streetTypeText.setText(selectedItem.getLabel());
                    streetTypeText.setTextColor(getResources().getColor(
                            R.color.text_selected));
                }
                if(streetNameField.getText().toString().equals("")){
                    streetNameField.requestFocus();
                }
                streetTypeDialog.dismiss();

            }
        });
        Button cancelButton = (Button) streetTypeDialog.findViewById(R.id.cancel_button);
        cancelButton.setTypeface(robotoRegular);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                streetTypePosition = -1;
                streetTypeDialog.dismiss();
            }
        });

    }
    /**
     * Closes the progress dialog and cancels each task this screen started, together with its
     * dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();

        if (coordinatesTask != null) {
            coordinatesTask.cancelDialog();
            coordinatesTask.cancel(true);
        }
        if (findLocationTask != null) {
            findLocationTask.cancelDialog();
            findLocationTask.cancel(true);
        }
        if (saveAddressTask != null) {
            saveAddressTask.cancelDialog();
            saveAddressTask.cancel(true);
        }
        if (areasTask != null) {
            areasTask.cancelDialog();
            areasTask.cancel(true);
        }
        if (citiesTask != null) {
            citiesTask.cancelDialog();
            citiesTask.cancel(true);
        }
    }

    /**
     * Each call builds a new non-cancelable dialog and replaces the reference, so dismissProgress
     * closes only the latest one; the spinner is tinted with progress_spinner.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this, R.style.progress_dialog_theme);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.dialog_progress);
        ((ProgressBar) progressDialog.findViewById(R.id.progress_bar)).getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.progress_spinner), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Clears the reference after closing, so repeated calls do nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
    
    /**
     * Records itself in lastTaskName so onTrackingFinished can rerun it. Areas are requested for
     * the selected city; with no city and a stored "br" code, the fixed city id 5 is used; with
     * neither, no request is made.
     */
    private void loadAreas() {

        lastTaskName = "mTaskGetAreas";
        if (AppPreferences.needsInitialization(getApplicationContext())) {
            initApplicationWithDialog(JSONClient.DialogType.NONE);
        } else {
			areasTask = new GetAreasByCityIDTask(this,
					JSONClient.DialogType.NORMAL);
			areasTask.setCallback(areasCallback);

            if (selectedCity != null) {
				areasTask.execute(selectedCity.getId(), false);
            } else {
                if(selectedCity == null && AppPreferences.getCountryCode(this).equals("br")){
					areasTask.execute(5L, false);
                }
            }
        }
    }

    /**
     * Builds the street and door number from the form, then picks the lookup by the city's
     * country. "uy" Montevideo asks the coordinates service and other "uy" cities save without
     * coordinates. "pe" runs a Google search with "lima" and the area name. A session country of
     * "mx" or "pa" saves without coordinates, and any other country runs a Google search with
     * city, country and zip text.
     */
    private void locateStreet() {
        showProgress();
    	pendingAction.set(0, "invokeFindLocation");
    	// Stores the chosen city on the session when it has none, so the save callback's
    	// getSelectedCity calls find it.
    	if(session.getSelectedCity() == null){
    		session.setSelectedCity(selectedCity);
    	}
		City city = selectedCity != null ? selectedCity : session.getSelectedCity();
		Country country = city.getCountry();
		String doorNumber;
        String streetName;
        if(country.getCode().equals("co")){
            streetName = streetTypeText.getText().toString() + " " + AccentStripper.getTrimmedText(streetNameField);
            doorNumber = "#" + AccentStripper.getTrimmedText(doorNumberField) + "-" + AccentStripper.getTrimmedText(doorSuffixField);
        }else{
            streetName = AccentStripper.getTrimmedText(streetField);
            // Removes "bis" in three casings and trims, so "1234 Bis" is sent as "1234".
            doorNumber = AccentStripper.getTrimmedText(numberField).replace("bis", "")
					.replace("BIS", "").replace("Bis","").trim();
        }

        if (country.getCode().equals("uy")) {
        	if(city.getName().equals("Montevideo")){
                lastTaskName = "mTaskGetCoordinates";
                if (AppPreferences.needsInitialization(getApplicationContext())) {
                    initApplicationWithDialog(JSONClient.DialogType.NONE);
                } else {
                    Address address = new Address();
                    address.setStreet(streetName);
					address.setDoorNumber(doorNumber);
                    coordinatesTask = new GetCoordinatesTask(this,
							JSONClient.DialogType.NONE);
                    coordinatesTask.setCallback(coordinatesCallback);

					coordinatesTask.execute(country.getId(),
							city.getId(), address);
                }
        	}else{
				saveAddress(null, null);
        	}

        } else if (country.getCode().equals("pe")) {
            lastTaskName = "mTaskGoogleGetLocation";
            if (AppPreferences.needsInitialization(getApplicationContext())) {
                initApplicationWithDialog(JSONClient.DialogType.NONE);
            } else {
                Street street = new Street();
                street.setName(streetName);
				street.setNumber(doorNumber);
                findLocationTask = new GoogleFindLocationTask(this,
                        JSONClient.DialogType.NONE);
                findLocationTask.setCallback(googleLocationCallback);
                String countryName = country.getName();
                findLocationTask.execute(doorNumber,
                        streetName, "lima", selectedArea.getName(),
						countryName);
            }
        }else if(session.returnCountryCode().equals("mx") || session.returnCountryCode().equals("pa")){
			saveAddress(null, null);
        } 	else {
            lastTaskName = "mTaskGoogleGetLocation";
            if (AppPreferences.needsInitialization(getApplicationContext())) {
                initApplicationWithDialog(JSONClient.DialogType.NONE);
            } else {
                Street street = new Street();
                street.setName(streetName);
				street.setNumber(doorNumber);
                findLocationTask = new GoogleFindLocationTask(this,
                        JSONClient.DialogType.NONE);
                findLocationTask.setCallback(googleLocationCallback);
                String cityName = city.getName();
                // For "pr" the city name is sent as null.
                if (country.getCode().equals("pr")) {
                	cityName = null;
                }
                String countryName = country.getName();
                findLocationTask.execute(doorNumber,
                        streetName, cityName, countryName, null,null,zipField.getText().toString());
            }
        }
    }

    /**
     * Stores the coordinates first so a save interrupted by initialization can be repeated with
     * them. The id is 0 for a new address and the edited address id otherwise, and the edit flag
     * for SaveAddressTask follows the same rule. newAddress is rebuilt on each call and read later
     * by the save callback and the next-screen methods.
     */
    private void saveAddress(String latitude, String longitude) {
        lastTaskName = "mTaskSaveAddress";
		pendingLatitude = latitude;
		pendingLongitude = longitude;
    	if (AppPreferences.needsInitialization(getApplicationContext())) {
    		initApplicationWithDialog(JSONClient.DialogType.NONE);
    	} else {
            pendingAction.set(0, "invokeSaveAddress");
            pendingAction.set(1, latitude);
            pendingAction.set(2, longitude);
            saveAddressTask = new SaveAddressTask(
                    this, (editAddress != null),
                    JSONClient.DialogType.NONE);
            saveAddressTask.setCallback(saveAddressCallback);
            Long id = 0L;
            if (editAddress != null) {
                id = editAddress.getId();
            }
            
            // Odd cities send the street (or the street_placeholder string when empty), phone,
            // corner and notes, with the city's default area id or 0 when it or its id is null.
            // Door number, complement and CEP go as empty strings, and newAddress gets no
            // coordinates.
            if(selectedCity.isOddCity()){
            	newAddress = new Address();
				newAddress.setId(id);
            	if (streetField.getText().toString().equals("")) {
					newAddress.setStreet(getString(R.string.street_placeholder));
				} else {
					newAddress.setStreet(streetField.getText().toString());
				}
				newAddress.setCorner(cornerField.getText().toString());
				newAddress.setCityName(selectedCity.getName());
				newAddress.setNotes(notesField.getText().toString());
				newAddress.setPhone(phoneField.getText().toString());
				newAddress.setArea(selectedCity.getDefaultArea());
	            saveAddressTask.execute(
	                    id,
	                    newAddress.getStreet(),
	                    "",
	                    "",
	                    latitude,
	                    longitude,
	                    phoneField.getText().toString(),
						(selectedCity.getDefaultArea() != null && selectedCity.getDefaultArea().getId() != null ? selectedCity.getDefaultArea().getId() : 0L),
	                    "",
	                    cornerField.getText().toString(),
	                    newAddress.getNotes());
            }else{
            	String complement = null;
                if (session.returnCountryCode().equals("ar")) {
                	complement = complementField.getText().toString();
                } else {
					complement = complementField.getText().toString();
                }
                // The CEP is sent trimmed and only for "br"; newAddress keeps the zip as typed.
                String cep = null;
                if (session.returnCountryCode().equals("br")) {
					cep = AccentStripper.getTrimmedText(zipField);
				}
                newAddress = new Address();
				newAddress.setId(id);
                newAddress.setCorner(cornerField.getText().toString());
				newAddress.setComplement(complement);
                // For "co" the parts are joined in the shapes onCreate splits when editing:
                // "Calle" + " " + "10" and "#" + "12" + "-" + "34".
                if(session.returnCountryCode().equals("co")){
                    newAddress.setStreet(streetTypeText.getText().toString() + " " + streetNameField.getText().toString());
                    newAddress.setDoorNumber("#" + doorNumberField.getText().toString() + "-" + doorSuffixField.getText().toString());
                }else{
					newAddress.setStreet(streetField.getText().toString());
                    newAddress.setDoorNumber(numberField.getText().toString());
                }
				newAddress.setArea(selectedArea);
				newAddress.setPhone(phoneField.getText().toString());
				newAddress.setLatitude(latitude);
				newAddress.setLongitude(longitude);
				newAddress.setCityName(selectedCity.getName());
                if(session.returnCountryCode().equals("br")){
					newAddress.setZipCode(zipField.getText().toString());
                }
                // Standard addresses need a selected area for its id; notes are sent as null.
                saveAddressTask.execute(
                        id,
						newAddress.getStreet(),
						newAddress.getDoorNumber(),
						complement,
                        latitude,
                        longitude,
                        phoneField.getText().toString(),
                        selectedArea.getId(),
                        cep,
                        cornerField.getText().toString(),
                        null);
            }
    		
    	}

    }

    /**
     * Compares the trimmed area name of newAddress with each trimmed area name of the restaurant,
     * so " Centro" matches "Centro ". A match continues to checkout or notifications; otherwise
     * the address list opens with the out-of-zone message.
     */
    private void checkDeliveryArea(){

        boolean deliversArea = false;
        for (int i = 0; i < restaurant.getAreas().length; i++) {

            if (newAddress.getArea().getName().trim().equals(restaurant.getAreas()[i].trim())) {
                deliversArea = true;
                Log.i(logTag, newAddress.getArea().getName());
            }
        }
        if (deliversArea) {
            if (!applyNotificationsFlow) {
                goToCheckout();
            } else {
                startTracking();
            }
        } else {
            String message = getString(R.string.geo_out_of_zone_error);
            goToAddresses(message);
        }
    }


    /**
     * Records the stage for a retry and asks the base class to validate newAddress; the answer
     * arrives in onCoordinatesValidated.
     */
    private void validateCoordinates() {
    	pendingAction.set(0, "invokeValidateCoordinates");
        lastTaskName = "mTaskValidateCoordinates";
    	if (AppPreferences.needsInitialization(getApplicationContext())) {
    		initApplicationWithDialog(JSONClient.DialogType.NONE);
    	} else {
            super.validateCoordinates(newAddress, null, null);
    	}
    }

    /**
     * A delivering result is stored on the restaurant before moving on, so the next screen
     * receives it inside the restaurant extra.
     */
    @Override
    public void onCoordinatesValidated(ValidateCoordinatesResult result) {
        if (result.isDelivers()) {
            restaurant.setValidateCoordinatesObject(result);
            if (!applyNotificationsFlow) {
                goToCheckout();
            } else {
                startTracking();
            }
        } else {
            String message = getString(R.string.geo_out_of_zone_error);
            goToAddresses(message);
        }
    }

    /**
     * Adds newAddress to the session's locations, makes it current and opens checkout with request
     * code 6; a cancelled return is handled in onActivityResult.
     */
    private void goToCheckout() {
        dismissProgress();
        session.getMyLocations().add(newAddress);

		session.setAddress(newAddress);
        Intent intent = new Intent(this, CheckOutActivity.class);
        intent.putExtra("extra_session", session);
        intent.putExtra("extra_restaurant", restaurant);
        startActivityForResult(intent, 6);
    }

    /**
     * Like goToCheckout but opens the notifications screen with came_from_cart set and request
     * code 117.
     */
    public void startTracking() {
		dismissProgress();
		
        session.getMyLocations().add(newAddress);
        session.setAddress(newAddress);
        Intent intent = new Intent(this, UserNotificationsActivity.class);
        intent.putExtra("extra_session", session);
        intent.putExtra("extra_restaurant", restaurant);
        intent.putExtra("came_from_cart", true);
        startActivityForResult(intent, 117);
    }

	/**
	 * Always ends with RESULT_CANCELED but returns the session, the restaurant when present and
	 * the my-addresses flag, so the caller receives the current state.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("extra_session", session);
		if(restaurant != null){
			intent.putExtra("extra_restaurant", restaurant);
		}
		intent.putExtra("has_entered_to_my_addresses", enteredFromMyAddresses);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
    
    /**
     * Adds newAddress to the locations and opens the address list with request code 7; an empty
     * error adds no validation_message extra.
     */
    private void goToAddresses(String error) {
		dismissProgress();		
		session.getMyLocations().add(newAddress);
		Intent intent = new Intent(this, UserAddressesActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_restaurant", restaurant);
		intent.putExtra("apply_notifications_flow", applyNotificationsFlow);
		if (!error.equals("")) {
			intent.putExtra("validation_message", error);
		}
		startActivityForResult(intent, 7);
    }

	/**
	 * A cancelled return from checkout (6), notifications (117) or the address list (7) takes back
	 * the child's session, plus its restaurant for 6 and 117. It then closes this screen the same
	 * way as back. Other results go to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_CANCELED && 6 == requestCode) {
			session = (Session) intent.getSerializableExtra("extra_session");
			try{
				enteredFromMyAddresses = intent.getBooleanExtra("has_entered_to_my_addresses", false);
				restaurant = (Restaurant) intent.getSerializableExtra("extra_restaurant");
				onBackPressed();
			}catch(Exception e){
				e.printStackTrace();
				onBackPressed();
			}
		} else if (resultCode == RESULT_CANCELED && 117 == requestCode) {
			try{
				session = (Session) intent.getSerializableExtra("extra_session");
				restaurant = (Restaurant) intent.getSerializableExtra("extra_restaurant");
				onBackPressed();
			}catch(Exception e){
				e.printStackTrace();
				onBackPressed();
			}
		} else if (resultCode == RESULT_CANCELED && 7 == requestCode) {
			session = (Session) intent.getSerializableExtra("extra_session");
			try{
				enteredFromMyAddresses = intent.getBooleanExtra("has_entered_to_my_addresses", false);
				onBackPressed();
			}catch(Exception e){
				e.printStackTrace();
				onBackPressed();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	/**
	 * Removes info dialog 60 so it is not restored, restarts the timeout timer, and saves what
	 * onCreate reads back: session, restaurant, selected area and city, and the timer.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		removeDialog(60);

		Calendar calendar = Calendar.getInstance();
		outState.putSerializable("calendar_timeout", calendar);
		this.calendar = calendar;
		
		outState.putSerializable("extra_session", session);
		outState.putSerializable("extra_restaurant", restaurant);
		outState.putSerializable("selected_area", selectedArea);
		outState.putSerializable("selected_city", selectedCity);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Odd city: phone and notes are required. Country "co": street name, door number, suffix,
	 * phone, and a chosen street type and area. Others: street, number, corner, phone and a chosen
	 * area, plus the zip for "br" when the restaurant has CEPs. The country comes from the session
	 * once a city is selected, otherwise from countryCode.
	 */
	private void updateFormValid() {

		String countryCode;
		if(session.getSelectedCity() != null){
			countryCode = session.returnCountryCode();
		}else{
			countryCode = this.countryCode;
		}
        
   	if(selectedCity != null && selectedCity.isOddCity()){
	         if (phoneField.getText().toString().equals("") ||
	        		 notesField.getText().toString().equals("")) {
	             formValid = false;
	         }else {
	            	 formValid = true;
	         }
        }else{

            if (countryCode.equals("co")) {
               

                if (streetNameField.getText().toString().equals("") ||
                		doorNumberField.getText().toString().equals("") ||
                		doorSuffixField
                        .getText().toString().equals("") ||
						phoneField
                        .getText().toString().equals("") ||
                        streetTypeText
                        .getText().toString().equals((getString(R.string.select_hint))) ||
                        areaText
                        .getText().toString().equals((getString(R.string.select_hint)))
                        ) {
                    formValid = false;
                } else {
                    formValid = true;
                }
            } else {
                      
                if (streetField.getText().toString().equals("") ||
                		numberField.getText().toString().equals("") ||
                		cornerField
                        .getText().toString().equals("") ||
                        phoneField
                        .getText().toString().equals("") ||
                        areaText
                        .getText().toString().equals("") ||
						areaText
                        .getText().toString().equals("" + getString(R.string.select_hint))) {
                    formValid = false;
                } else {
                    formValid = true;
                }
                if (countryCode.equals("br")) {
    					if (restaurant != null && restaurant.getHasCeps() &&(zipField.getText().toString().equals("") )) {
                        formValid = false;
					}
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * True only when one character is replaced by nothing at index length - 1; backspace on
     * "01234-" has start 5, count 1, after 0.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

        if (count == 1 && after == 0 && start == s.length() - 1) {
            deletingCharacter = true;
        } else {
            deletingCharacter = false;
        }
    }

    /**
     * Runs for every watched field, so validity is recomputed on each keystroke. For "br" it then
     * reads the zip field: typing to five characters appends a hyphen ("01234" becomes "01234-").
     * Deleting the hyphen also drops the last digit ("01234-" becomes "0123"). The append and
     * setText re-enter this method, but the new lengths 6 and 4 need no action.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateFormValid();
        if (countryCode.equals("br")) {
            String value = zipField.getText().toString();
            int digits = value.length();
            if (digits == 5) {
                if (!deletingCharacter) {
                    zipField.append("-");
                } else {
                    if (digits == 5) {
                        zipField.setText(value.substring(0, 4));
                        zipField.setSelection(zipField.getText().length());
                    }
                }
            }
        }
        
    }
    
    /**
     * Requests the session country's cities with lastTaskName set for a rerun; the callback stores
     * them and may chain loadAreas.
     */
    private void loadCities() {
		lastTaskName = "mTaskGetCities";
        if (AppPreferences.needsInitialization(getApplicationContext())) {
            initApplicationWithDialog(JSONClient.DialogType.NONE);
        } else {
            citiesTask = new GetCitiesTask(this,
                    JSONClient.DialogType.NORMAL);
            citiesTask.setCallback(citiesCallback);

            citiesTask.execute(session
                    .returnCountryId());
        }
    }

	/**
	 * Reruns the step named by lastTaskName, which each task starter sets before it may call
	 * initApplicationWithDialog; a save repeats with the stored pending coordinates.
	 */
	@Override
	public void onTrackingFinished() {
        if(lastTaskName.equals("mTaskGetAreas")){
            loadAreas();
        }else if(lastTaskName.equals("mTaskGetCoordinates") ||
				lastTaskName.equals("mTaskGoogleGetLocation")){
            locateStreet();
        }else if(lastTaskName.equals("mTaskSaveAddress")){
            saveAddress(pendingLatitude, pendingLongitude);
        }else if(lastTaskName.equals("mTaskValidateCoordinates")){
            validateCoordinates();
        }else if(lastTaskName.equals("mTaskGetCities")){
            loadCities();
        }
	}
}
