/*
 * Drives the home screen around the restaurant list fragment held in homeFragment. It builds and
 * refreshes the activity-managed dialogs keyed by integer ids, reruns the last failed background
 * task by the name stored in lastTaskName, and slides a second banner panel in and out. Dialogs
 * follow the Android managed-dialog order: onCreateDialog runs once per id and onPrepareDialog
 * runs before every show, so both store the dialog into the same field and the prepare step
 * reapplies state that depends on the session. Most handlers read and write homeFragment's fields
 * directly, so that fragment must be assigned before any dialog or click handler here runs. Other
 * screens are opened with startActivityForResult, each receiving the session under extra_session.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.q;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.model.Country;
import com.privodex.model.Restaurant;
import com.privodex.utils.AppPreferences;
import java.util.ArrayList;
import unnamed.ListLoadingAnimator;
import unnamed.Listeners;
import unnamed.R;
import unnamed.ServerCitiesController;

@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements
        ScrimInsetsFrameLayout.InsetsListener, Listeners.Listener {

    FragmentManager fragmentManager;
    public TextView cityText;
    Button cancelButton;
    private ImageView logoView;
    private RelativeLayout layoutTop;
    ImageView logoImage;
    private TextView cartText;
    boolean isBusy = false;
    RelativeLayout progressLayout;
    private RelativeLayout overlayLayout;
    public RelativeLayout bannerContainer;
    RelativeLayout bannerContainer2;
    Dialog citySelectDialog;
    TextView headerText, descriptionText, emptyText;
    Button floatingButton;
    Dialog cityDialog, infoDialog2;
    /**
     * Static, so it is shared by every instance of this activity; checkGooglePlayServices sets it
     * to true when Play Services are unavailable and to false when they are available.
     */
    static boolean alternateFlow = false;
    Button chainButton, clearFoodButton;
    public boolean autoSelectCity = false;
    Dialog gpsDialog;
    Dialog errorDialog2;
    private DrawerLayout drawerLayout;
    /**
     * Read by onBackPressed to choose between the drawer calls and the normal back handling.
     */
    public boolean drawerOpen = false;
    ArrayList<String> guestMenuItems = new ArrayList<String>();
    /**
     * The list fragment that nearly every dialog and handler here reads and drives. Where a
     * handler neither checks it for null nor catches exceptions, a null value makes that handler
     * throw. setNavButtonsEnabled and onNewRestosOpenedClick check it, and hideKeyboard and
     * showNoGpsState catch the exception.
     */
    RestaurantListFragment homeFragment;
    boolean favoritesPending = false, favoritesLoaded = false;
    private boolean categoryChanged = false;
    /**
     * Set to true by openSelectCity whenever the user is sent to pick a city or country.
     */
    boolean cityOrCountryChosen = false;
    /**
     * True only while a slide animation of bannerContainer2 is running, between its start and end
     * callbacks.
     */
    boolean animating = false;
    /**
     * isMapVisible and isRefreshing guard the two slides: slideInPanel animates only while
     * isMapVisible is false, and slideOutPanel only while isRefreshing is false. Each animation's
     * start callback flips both flags. gpsOn is read when the delayed task in showNoGpsState runs.
     */
    boolean isMapVisible = false, isRefreshing = false, gpsOn = false;

    /**
     * Runs before every show of a managed dialog, after onCreateDialog has built it once. It
     * stores the instance being shown back into the matching field and reapplies content that
     * depends on the current session, such as the country code or whether a user hash exists. Ids
     * with no branch here keep the state onCreateDialog gave them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (99 == id) {
            errorDialog2 = dialog;
            ImageView dialogImage = (ImageView) errorDialog2
                    .findViewById(R.id.update_dialog_image);
            ImageView dialogImage2 = (ImageView) errorDialog2
                    .findViewById(R.id.update_play_logo);
            Button dialogPlayButton = (Button) errorDialog2
                    .findViewById(R.id.btn_update_app);

            // The country code picks the update dialog's artwork and button text: ec and pe get
            // their own sets, and any other code, including an unexpected one, falls to the co
            // set.
            if (session.returnCountryCode().equals("ec")) {
                dialogImage.setImageResource(R.drawable.resto_dialog_ec);
                dialogImage2.setImageResource(R.drawable.play_logo_ec);
                dialogPlayButton.setText(getString(R.string.update_app_ec));
            } else if (session.returnCountryCode().equals("pe")) {
                dialogImage.setImageResource(R.drawable.resto_dialog_pe);
                dialogImage2.setImageResource(R.drawable.play_logo_pe);
                dialogPlayButton.setText(getString(R.string.update_app_pe));
            } else {
                dialogImage.setImageResource(R.drawable.resto_dialog_co);
                dialogImage2.setImageResource(R.drawable.play_logo_co);
                dialogPlayButton.setText(getString(R.string.update_app_co));
            }

            // RIGHT NOW IS THE SAME
            if (session.returnCountryCode().equals("ec")) {
                dialogImage.setImageResource(R.drawable.resto_dialog_ec);
                dialogImage2.setImageResource(R.drawable.play_logo_ec);
                dialogPlayButton.setText(getString(R.string.update_app_ec));
            } else if (session.returnCountryCode().equals("pe")) {
                dialogImage.setImageResource(R.drawable.resto_dialog_pe);
                dialogImage2.setImageResource(R.drawable.play_logo_pe);
                dialogPlayButton.setText(getString(R.string.update_app_pe));
            } else {
                dialogImage.setImageResource(R.drawable.resto_dialog_co);
                dialogImage2.setImageResource(R.drawable.play_logo_co);
                dialogPlayButton.setText(getString(R.string.update_app_co));
            }

            // The listener is replaced on every prepare. The store page is chosen from the country
            // code read at click time, not at prepare time, so a country change between showing
            // and clicking changes the target.
            dialogPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (session.returnCountryCode().equals("ec"))
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.example.delivery.ec")));
                    else if (session.returnCountryCode().equals("pe"))
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.example.delivery.pe")));
                    else // co app
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.example.delivery.co")));
                }
            });
        }
        // CityUnsupportedDialog
        else if (85 == id) {
            // Id 85 needs no refresh; only the field is realigned with the instance being shown.
            this.cityDialog = dialog;
        }
        else if (78 == id) {
            this.gpsDialog = dialog;
            // configureInfoDialog resets the content view and rebinds the text and buttons, so the
            // message always reflects the restaurant selected at show time.
            configureInfoDialog(dialog);
        }
        // SELECT CITY DIALOG
        else if (95 == id) {
            this.citySelectDialog = dialog;

            Button btn_cant_locate = (Button) this.citySelectDialog
                    .findViewById(R.id.btn_cant_locate);
            Button btn_my_address = (Button) this.citySelectDialog
                    .findViewById(R.id.btn_my_addresses);
            View my_address_divider = this.citySelectDialog
                    .findViewById(R.id.my_addresses_divider);

            // The saved-addresses button and its divider show only when the session has a
            // non-empty user hash. The null test comes first, so equals is never called on null.
            if (session.getUserHash() == null
                    || session.getUserHash().equals("")) {
                btn_my_address.setVisibility(View.GONE);
                my_address_divider.setVisibility(View.GONE);
            } else {
                btn_my_address.setVisibility(View.VISIBLE);
                my_address_divider.setVisibility(View.VISIBLE);
            }

            // With no selected city, the label keeps whatever text it had from the last show or
            // from the layout.
            if (session.getSelectedCity() != null) {
                Country country = session.getSelectedCountry();
                // First match wins. For mx, ve, pa and ec, a city that is not odd gets that
                // country's text; for uy the same holds except for a city named Montevideo. For
                // example, a uy city named Montevideo falls through to the generic cant_locate
                // text, as does any odd city in any country.
                if (country.getCode().equals("mx")
                        && !session.getSelectedCity().isOddCity()) {
                    btn_cant_locate.setText(getString(R.string.cant_locate_mx));
                } else if (country.getCode().equals("ve")
                        && !session.getSelectedCity().isOddCity()) {
                    btn_cant_locate.setText(getString(R.string.cant_locate_ve));
                } else if (country.getCode().equals("uy")
                        && !session.getSelectedCity().getName()
                        .equals("Montevideo")
                        && !session.getSelectedCity().isOddCity()) {
                    btn_cant_locate.setText(getString(R.string.cant_locate_uy));
                } else if (country.getCode().equals("pa")
                        && !session.getSelectedCity().isOddCity()) {
                    btn_cant_locate.setText(getString(R.string.cant_locate_pa));
                } else if (country.getCode().equals("ec")
                        && !session.getSelectedCity().isOddCity()) {
                    btn_cant_locate.setText(getString(R.string.cant_locate_ec));
                } else {
                    btn_cant_locate.setText(getString(R.string.cant_locate));
                }
            }

        }
        else if (62 == id) {
            // Id 62, the logout prompt, has fixed content, so only the field is updated.
            this.infoDialog2 = dialog;
        }
    }

    /**
     * Builds the dialog shown when the user picks the restaurant in
     * homeFragment.selectedRestaurant, reading that field on every call, so it must be set before
     * dialog 78 is created or prepared. Because it sets the content view again, calling it a
     * second time discards the earlier views and listeners and rebuilds them.
     */
    public void configureInfoDialog(Dialog dialog) {
        // DIALOG WHEN PICKS A RESTO NOT ACCEPTING PREORDERS
        this.gpsDialog = dialog;
        this.gpsDialog.setCancelable(true);
        // setContentView replaces every earlier view of this dialog, which is why the title,
        // message and both buttons are looked up and configured again below.
        this.gpsDialog.setContentView(R.layout.enable_interno);

        TextView textTitle = (TextView) this.gpsDialog.findViewById(R.id.dialog_title);

        textTitle.setText(getString(R.string.preorder_title));

        textTitle.setTypeface(robotoMedium);

        TextView textNow = (TextView) this.gpsDialog.findViewById(R.id.dialog_message);

        // SI NO ACEPTA PREORDERS, TIENE QUE PEDIR AHORA O VOLVER ATRAS
        textNow.setTypeface(robotoRegular);

        // First match wins. A restaurant whose getOpened() is 2 gets the not-accepted or accepted
        // preorder text, depending on isAcceptsPreOrder. Otherwise, a pick-up restaurant gets the
        // pick-up text. Otherwise, a delivery time containing horas is wrapped with the prefix and
        // suffix: a time of "2 horas" becomes prefix, space, "2 horas", space, suffix. If nothing
        // matches, the message keeps the layout's text.
        if (!homeFragment.selectedRestaurant.isAcceptsPreOrder()
                && homeFragment.selectedRestaurant.getOpened() == 2)
            textNow.setText(getString(R.string.preorder_not_accepted));
            // SI SI ACEPTA PREORDERS, PUEDE PREORDAR O VOLVER ATRAS
        else if (homeFragment.selectedRestaurant.isAcceptsPreOrder()
                && homeFragment.selectedRestaurant.getOpened() == 2)
            textNow.setText(getString(R.string.preorder_accepted));
            // SI LO QUE LLAMA A UNA MODAL ES LA OPCION DE PASA A RECOGER EN LOCAL
        else if (homeFragment.selectedRestaurant.deliveryTypeEnum == Restaurant.DeliveryType.PICK_UP)
            textNow.setText(getString(R.string.pick_up_info));
        else if (homeFragment.selectedRestaurant.getDeliveryTime().contains(
                "horas"))
            textNow.setText(getString(R.string.delivery_time_prefix)
                    + " "
                    + homeFragment.selectedRestaurant.getDeliveryTime()
                    + " "
                    + getString(R.string.delivery_time_suffix));

        Button btnYes = (Button) this.gpsDialog.findViewById(R.id.btn_yes);
        btnYes.setText(getString(R.string.preorder_yes));
        btnYes.setTypeface(robotoRegular);
        // Yes dismisses first, then sets the fragment's isBannerEnabled and asks the fragment to
        // open the same selectedRestaurant the message was built from.
        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gpsDialog.dismiss();
                homeFragment.isBannerEnabled = true;
                homeFragment.openRestaurant(homeFragment.selectedRestaurant,
                        false, null);
            }
        });

        Button btnNo = (Button) this.gpsDialog.findViewById(R.id.btn_no);
        btnNo.setText(getString(R.string.preorder_no));
        btnNo.setTypeface(robotoRegular);

        // No only dismisses; the selection in homeFragment is left unchanged.
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gpsDialog.dismiss();
            }
        });
    }

    /**
     * Builds each managed dialog once per id; the framework caches the result and calls
     * onPrepareDialog before every show. Each branch stores the instance in its field because the
     * listeners read that field at click time to dismiss the right dialog. Unknown ids are passed
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // CityUnsupportedDialog
        if (85 == id) {
            cityDialog = new Dialog(this);
            cityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A color drawable of 0 is fully transparent, so the window's default background
            // disappears and only the layout's own shape shows.
            cityDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // Not cancelable, so Back and outside touches do not close it; only its two buttons
            // do.
            cityDialog.setCancelable(false);
            cityDialog.setContentView(R.layout.choose_ua);
            Button btnCancel = (Button) cityDialog
                    .findViewById(R.id.btn_unsupported_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    cityDialog.dismiss();
                }
            });
            Button btnOk = (Button) cityDialog.findViewById(R.id.btn_unsupported_ok);
            btnOk.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // OK opens an external link in whichever app handles ACTION_VIEW, then
                    // dismisses the dialog.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://app.adjust.io/TRACKER_TOKEN?campaign=MX_Partner_Transition&deep_link=partnerapp%3A%2F%2F%3Fc%3DMX%26s%3Ds")));
                    cityDialog.dismiss();
                }
            });
            dialog = cityDialog;
        }
        // NOT UPDATE APP
        else if (99 == id) {
            errorDialog2 = new Dialog(this);
            errorDialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog2.getWindow().setBackgroundDrawable(
                    new ColorDrawable(0));
            // The update dialog cannot be cancelled with Back. The close image and the dismiss
            // image both only dismiss it, while the store button wired in onPrepareDialog opens
            // the store page.
            errorDialog2.setCancelable(false);
            errorDialog2.setContentView(R.layout.dialog_client_update);
            ImageView closeButton = (ImageView) errorDialog2
                    .findViewById(R.id.update_dialog_close);
            closeButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    errorDialog2.dismiss();
                }
            });
            ImageView playButton = (ImageView) errorDialog2
                    .findViewById(R.id.update_dialog_dismiss);
            playButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    errorDialog2.dismiss();
                }
            });
            dialog = errorDialog2;
        } else if (59 == id) {
            // errorDialog, like lastTaskName, is declared in the superclass rather than in this
            // class.
            errorDialog = new Dialog(this);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.setCancelable(false);
            errorDialog.setContentView(R.layout.dialog_connection_error);
            TextView tErrorTitle = (TextView) errorDialog
                    .findViewById(R.id.error_title);
            tErrorTitle.setTypeface(robotoMedium);
            TextView tErrorDescription = (TextView) errorDialog
                    .findViewById(R.id.error_description);
            tErrorDescription.setTypeface(robotoRegular);
            Button retryButton = (Button) errorDialog
                    .findViewById(R.id.btn_retry);
            retryButton.setTypeface(robotoRegular);
            // Retry reruns the background task named in lastTaskName, using the arguments the
            // fragment saved, so the name must be set before this dialog is shown.
            // addressRequested is set to true before every retry, whatever the task. An unknown
            // name runs nothing but still dismisses the dialog. For example, mTaskRestaurants
            // reloads using the fragment's cityName, filterText and cityName2.
            retryButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    homeFragment.addressRequested = true;
                    if (lastTaskName.equals("mTaskGetMyLocations"))
                        homeFragment.loadSavedAddresses();
                    else if (lastTaskName.equals("mLogTask")) {
                        runLogTask(homeFragment.searchQuery,
                                homeFragment.logQuery);
                    } else if (lastTaskName.equals("mTaskGetCities"))
                        homeFragment.loadCities(homeFragment.cityId);
                    else if (lastTaskName.equals("mTaskRestaurantByLink"))
                        homeFragment.loadRestaurantByLink();
                    else if (lastTaskName.equals("mTaskRestaurantGroups"))
                        homeFragment.loadRestaurantGroups();
                    else if (lastTaskName.equals("mTaskRestaurants"))
                        homeFragment.loadRestaurants(homeFragment.cityName,
                                homeFragment.filterText,
                                homeFragment.cityName2);
                    else if (lastTaskName.equals("googleTask"))
                        homeFragment.locateUser();
                    else if (lastTaskName.equals("mTaskGetMyUpdateFavorite"))
                        homeFragment.setFavorite2(
                                homeFragment.favoriteRestaurant,
                                homeFragment.favoriteActionPending);
                    else if (lastTaskName.equals("invokeAPPInit"))
                        initApplication();
                    errorDialog.dismiss();
                }
            });
            dialog = errorDialog;
        } else if (78 == id) {
            gpsDialog = new Dialog(this);
            // The no-title feature has to be requested before configureInfoDialog calls
            // setContentView, because Android rejects window feature requests after content is
            // set.
            gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            configureInfoDialog(gpsDialog);
            dialog = gpsDialog;
        }
        // SELECT CITY DIALOG
        else if (95 == id) {
            citySelectDialog = new Dialog(this);
            citySelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            citySelectDialog.setCancelable(true);
            citySelectDialog.setContentView(R.layout.salect_address);
            Button btnCurrentLocation = (Button) citySelectDialog
                    .findViewById(R.id.btn_current_location);
            btnCurrentLocation.setTypeface(robotoRegular);
            // Current location first runs the shared back handling, then starts a location search
            // with true, then dismisses the dialog.
            btnCurrentLocation
                    .setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            handleBackPress();
                            searchByMyLocation(true);
                            citySelectDialog.dismiss();
                        }
                    });
            Button btnCantLocate = (Button) citySelectDialog
                    .findViewById(R.id.btn_cant_locate);
            btnCantLocate.setTypeface(robotoRegular);

            // Routing depends on the selected city. With none, it records the cant_locate action
            // in preferences and opens the city picker with byAddress true. With a non-odd city in
            // ve, mx, pa or ec, or in uy but not Montevideo, it calls openSelectCity2(false).
            // Otherwise it searches within the selected city. Because && binds tighter than ||,
            // the Montevideo test applies only to uy, matching the label rules in onPrepareDialog.
            btnCantLocate.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // SELECT COUNTRY
                    if (session.getSelectedCity() == null) {
                        AppPreferences.setActionRequestedWhenNoCountryOrCity(
                                getApplicationContext(),
                                getString(R.string.cant_locate));
                        openSelectCity(true);
                    } else if (!session.getSelectedCity().isOddCity()
                            && (
                            session.returnCountryCode().equals("ve")
                                    || session.returnCountryCode().equals(
                                    "mx")
                                    || session.returnCountryCode().equals(
                                    "pa")
                                    || session.returnCountryCode().equals(
                                    "ec")
                                    || session.returnCountryCode().equals(
                                    "uy")
                                    && !session.getSelectedCity()
                                    .getName().equals("Montevideo"))) {
                        openSelectCity2(false);
                    }
                    // CONTINUE
                    else
                        openSearchByCity(session.getSelectedCity());

                    // Dismiss runs after whichever of the three routes was taken.
                    citySelectDialog.dismiss();
                }
            });

            Button btnGetMyAddress = (Button) citySelectDialog
                    .findViewById(R.id.btn_my_addresses);
            btnGetMyAddress.setTypeface(robotoRegular);
            // This button is visible only when the session has a user hash, as set in
            // onPrepareDialog.
            btnGetMyAddress.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openMyAddresses();
                    citySelectDialog.dismiss();
                }
            });

            Button btnCancel_SelectCity = (Button) citySelectDialog
                    .findViewById(R.id.btn_cancel_select_city);
            btnCancel_SelectCity.setTypeface(robotoRegular);
            btnCancel_SelectCity.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    citySelectDialog.dismiss();
                }
            });

            dialog = citySelectDialog;
        }
        else if (62 == id) {
            infoDialog2 = new Dialog(this);
            infoDialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Reuses the preorder dialog's layout, filled with the logout texts instead.
            infoDialog2.setContentView(R.layout.enable_interno);
            TextView infoTitle2 = (TextView) infoDialog2
                    .findViewById(R.id.dialog_title);
            infoTitle2.setTypeface(robotoMedium);
            infoTitle2
                    .setText(getString(R.string.logout_title));

            TextView infoText22 = (TextView) infoDialog2.findViewById(R.id.dialog_message);
            infoText22.setTypeface(robotoRegular);
            infoText22.setText(getString(R.string.logout_message));

            // Go by the ids, not the local names: btn_no only dismisses, while btn_yes below logs
            // out and then dismisses.
            Button infoBtnYes2 = (Button) infoDialog2.findViewById(R.id.btn_no);
            infoBtnYes2.setTypeface(robotoRegular);
            infoBtnYes2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    infoDialog2.dismiss();
                }
            });

            Button infoBtnNo2 = (Button) infoDialog2
                    .findViewById(R.id.btn_yes);
            infoBtnNo2.setTypeface(robotoRegular);
            infoBtnNo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // CLEAR LOG OUT
                    logout();
                    infoDialog2.dismiss();
                }
            });

            dialog = infoDialog2;

        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    // Others OnClicks
    public void onMoreInfoClick(View v) {
        // Opens the information screen with request code 21, so its result can be told apart from
        // the other screens started here.
        Intent intent = new Intent(this, InformationActivity.class);
        intent.putExtra("extra_session", session);
        startActivityForResult(intent, 21);
    }

    public void onNotifyClick(View v) {
        openReportRestaurant();
    }

    public void onFewRestosClick(View v) {
        openReportRestaurant();
    }

    /**
     * Passes the number of restaurants currently in the fragment's adapter under resto_quantity,
     * or 0 when no adapter exists yet, and starts the screen with request code 22.
     */
    public void openReportRestaurant() {
        Intent intent = new Intent(this, ReportRestaurantActivity.class);
        intent.putExtra("extra_session", session);
        if (homeFragment.restaurantAdapter == null)
            intent.putExtra("resto_quantity", 0);
        else
            intent.putExtra("resto_quantity", homeFragment.restaurantAdapter.getCount());
        startActivityForResult(intent, 22);
    }

    /**
     * Clears focus from the search field, passes the search menu item to q.c, and hides the soft
     * keyboard for the field's window. Any exception, such as one from a null fragment or field,
     * is printed and ignored, so callers can invoke this at any time.
     */
    private void hideKeyboard() {
        try {
            // INPUT METHOD MANAGER
            homeFragment.searchField.clearFocus();
            q.c(homeFragment.searchMenuItem);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(homeFragment.searchField.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrackingFinished() {
        if (!lastTaskName.equals("invokeAPPInit")) {
            if (lastTaskName.equals("mTaskGetMyLocations"))
                homeFragment.loadSavedAddresses();
            else if (lastTaskName.equals("mLogTask")) {
                runLogTask(homeFragment.searchQuery,
                        homeFragment.logQuery);
            } else if (lastTaskName.equals("mTaskGetCities"))
                homeFragment.loadCities(homeFragment.cityId);
            else if (lastTaskName.equals("mTaskRestaurantByLink"))
                homeFragment.loadRestaurantByLink();
            else if (lastTaskName.equals("mTaskRestaurantGroups"))
                homeFragment.loadRestaurantGroups();
            else if (lastTaskName.equals("mTaskRestaurants"))
                homeFragment.loadRestaurants(homeFragment.cityName,
                        homeFragment.filterText, homeFragment.cityName2);
            else if (lastTaskName.equals("googleTask"))
                homeFragment.locateUser();
            else if (lastTaskName.equals("mTaskGetMyUpdateFavorite"))
                homeFragment.setFavorite2(homeFragment.favoriteRestaurant, homeFragment.favoriteActionPending);
            else if (lastTaskName.equals("invokeServerCity"))
                ServerCitiesController.getInstance().search(this, session, String.valueOf(homeFragment.lastLocation.getLatitude()), String.valueOf(homeFragment.lastLocation.getLongitude()),
                        Long.valueOf(0L), "", "server-only", homeFragment);

        } else {
            homeFragment.restaurantGroups = new ArrayList<>();
            progressLayout.setVisibility(View.GONE);
            routeStart();
        }
    }

    /**
     * Slides bannerContainer2 in unless it is already marked visible. The start callback makes it
     * visible, sets isMapVisible and clears isRefreshing, which lets a later slideOutPanel run.
     * Whether or not it animates, a visible floatingButton is pushed down to 160 dp from the top.
     */
    public void slideInPanel() {

        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in2);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bannerContainer2.setVisibility(View.VISIBLE);
                isMapVisible = true;
                isRefreshing = false;
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }
        });
        // isMapVisible is set in the start callback, so calls made after a slide-in has begun do
        // not start it again.
        if (!isMapVisible)
            bannerContainer2.startAnimation(slideIn);

        // DIMENSION DEFINATION OF FLOATING BUTTON
        if (floatingButton.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Margins are in pixels, so dp values are scaled by density: 160 at density 1.5 gives
            // 240 px, and the int cast drops any fraction.
            params.setMargins(0, (int) (160 * displayMetrics.density), 0, 0);
            floatingButton.setLayoutParams(params);
        }
    }

    /**
     * Hides the keyboard, then slides the panel out only if isRefreshing is false, which holds
     * before any slide and after a slide-in has started; handleBackPress runs just before the
     * animation. At the end the panel becomes INVISIBLE rather than GONE, so it keeps its layout
     * space.
     */
    public void slideOutPanel() {
        hideKeyboard2();
        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out2);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isRefreshing = true;
                isMapVisible = false;
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bannerContainer2.setVisibility(View.INVISIBLE);
                animating = false;
            }
        });

        if (!isRefreshing) {
            handleBackPress();
            bannerContainer2.startAnimation(slideOut);
        }

        // DIMENSION DEFINATION OF FLOATING BUTTON
        if (floatingButton.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // Moves the button back up to 20 dp, for example 40 px at density 2.0.
            params.setMargins(0, (int) (20 * displayMetrics.density), 0, 0);
            floatingButton.setLayoutParams(params);
        }
    }

    /**
     * Shows the panel and the list loader, disables search and filter while loading, and clears
     * addressRequested. The loader and menu steps are skipped when homeFragment is null, but the
     * slide, the progress hiding and routeStart always run.
     */
    public void onNewRestosOpenedClick(View v) {
        slideInPanel();
        floatingButton.setVisibility(View.GONE);
        if (homeFragment != null) {
            ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onnewrestosopened");
            homeFragment.filterMenuItem.setEnabled(false);
            homeFragment.searchMenuItem.setEnabled(false);
            homeFragment.addressRequested = false;
            hideKeyboard();
            hideKeyboard2();
        }
        progressLayout.setVisibility(View.GONE);
        routeStart();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other status, such as a missing or
     * outdated service, sets alternateFlow to true and returns false.
     */
    private boolean checkGooglePlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            alternateFlow = false;
            Log.i(logTag, "Google Play Services SUCCESS");
            return true;
        } else {
            alternateFlow = true;
            Log.i(logTag, "Google Play Services MISSING");
            return false;
        }
    }

    /**
     * Waits one second on a Handler bound to the calling thread's looper, then checks gpsOn at
     * that moment rather than at the call. If location is still off, it swaps the list for the top
     * layout with the logo and cart text, disables the nav buttons and refreshes the restaurants
     * with false and true.
     */
    private void showNoGpsState() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception, such as one from a null field, is printed and dropped, leaving
                // the screen as far as the steps had got.
                try {
                    if (!gpsOn) {
                        drawerLayout.a(0);
                        //NO FAVORITE BUTTON,NO SEARCH BUTTON
                        homeFragment.searchMenuItem.setEnabled(false);
                        homeFragment.filterMenuItem.setEnabled(false);
                        homeFragment.addressRequested = true;
                        //LIST VIEW
                        homeFragment.getListView().setVisibility(View.GONE);
                        layoutTop.setVisibility(View.VISIBLE);
                        layoutTop.bringToFront();
                        progressLayout.setVisibility(View.GONE);
                        logoView.setVisibility(View.VISIBLE);
                        logoView.bringToFront();
                        cartText.setVisibility(View.VISIBLE);
                        cartText.bringToFront();
                        setNavButtonsEnabled(false);
                        homeFragment.refreshRestaurants(false, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1 * 1000);

    }

    /**
     * Opens the system location settings with request code 15; the image and the text handlers
     * send the same intent.
     */
    public void onNoGpsClickImage(View v) {
        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 15);
    }

    public void onNoGpsClickText(View v) {
        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 15);
    }

    /**
     * Marks that a city or country choice was requested, hides the list loader and the progress
     * view, and opens the city picker with the session's country and city. From the cant-locate
     * button the city is null and byAddress is true, passed under no_city_matched_from_home.
     */
    public void openSelectCity(boolean byAddress) {
        cityOrCountryChosen = true;
        ListLoadingAnimator.getInstance().hideLoader(this, homeFragment, true, "goToSelectCity");
        progressLayout.setVisibility(View.GONE);
        Intent intent = new Intent(this, SelectCityActivity.class);
        intent.putExtra("extra_session", session);
        // VALORES INICIALES PREESTABLECIDOS DEL INTENT
        intent.putExtra("no_city_matched_from_home", byAddress);
        intent.putExtra("extra_country", session.getSelectedCountry());
        intent.putExtra("extra_city", session.getSelectedCity());
        startActivityForResult(intent, 14);
    }

    /**
     * Enables or disables search and filter together. It does nothing while the fragment or either
     * menu item is null, so it is safe to call before the menu exists.
     */
    private void setNavButtonsEnabled(boolean enabled) {
        if (!enabled) {
            if (homeFragment != null && homeFragment.searchMenuItem != null && homeFragment.filterMenuItem != null) {
                homeFragment.searchMenuItem.setEnabled(false);
                homeFragment.filterMenuItem.setEnabled(false);
            }
        } else {
            if (homeFragment != null && homeFragment.searchMenuItem != null && homeFragment.filterMenuItem != null) {
                homeFragment.searchMenuItem.setEnabled(true);
                homeFragment.filterMenuItem.setEnabled(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onBackPressed() {
        if (drawerOpen) {
            // CLOSE THE DRAWESR
            drawerLayout.a(1);
            drawerLayout.a(0);
        } else if (!handleBackPress()) {
            moveTaskToBack(true);
        }
    }
}
