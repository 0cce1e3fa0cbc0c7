/*
 * Shows one restaurant's details: the logo, rating, delivery summary, description, payment icons,
 * weekly hours and a map with the restaurant and the user. onCreateView picks the image size and
 * stores the country code, and onActivityCreated takes the restaurant from the host activity's
 * startTracking(). onResume calls reloadData, which starts the logo download and the restaurant
 * request. The request's callback hands the result to showRestaurant, which fills the views,
 * copies fields onto the activity's tracked restaurant and ends with updateOpenStatus, which
 * schedules closing-time toasts through static reminder state shared by all instances. The map is
 * attached only once the fragment becomes visible, and the restaurant marker is drawn by
 * fitMapToMarkers only after both the map and the logo have arrived.
 */
package com.privodex.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.privodex.model.Country;
import com.privodex.model.PaymentMethod;
import com.privodex.model.PaymentMethodOption;
import com.privodex.model.Restaurant;
import com.privodex.model.RestaurantSchedule;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.core.WebClient;
import com.privodex.services.restaurantmanager.GetRestaurantByIDResult;
import com.privodex.services.restaurantmanager.GetRestaurantByIDTask;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.Pair;
import com.privodex.utils.RatingIconProvider;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.AnalyticsTracker;
import unnamed.FabricLogger;
import unnamed.GtmEventTracker;
import unnamed.R;

public class RestaurantInfoFragment extends Fragment {

    /**
     * Static, so it is shared by every instance. onRefreshToken and the expired branch of
     * loadRestaurant set it, and reloadIfNeeded clears it and repeats the request.
     */
    static boolean needsReload = false;

    /**
     * Holds the id of the last request so that reloadIfNeeded can repeat it after the session is
     * reinitialised.
     */
    Long restaurantId;
    private GetRestaurantByIDTask restaurantTask;

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private Marker userMarker;
    private Bitmap logoBitmap;
    /**
     * Set by the delayed runnable in setMenuVisibility, before getMapAsync has delivered the map.
     * showLogo reads it to decide whether to place the restaurant marker.
     */
    private boolean mapReady = false;

    Restaurant restaurant;
    View rootView;
    LinearLayout paymentSection;
    LinearLayout onlineSection;
    LinearLayout onlineOptionsLayout;
    LinearLayout offlineSection;
    LinearLayout offlineIconsLayout;
    ScrollView scrollView;
    ImageView logoView;
    ImageView ratingIcon;
    TextView reviewsText;
    TextView deliveryInfoText;
    TextView descriptionText;
    RelativeLayout contentLayout;
    TextView paymentLabel;
    TextView infoLabel;
    RelativeLayout bottomLayout;
    /**
     * Mirrors the last value passed to setMenuVisibility. onFail shows its error dialog only while
     * this is true, and reloadData requests again only while it is true.
     */
    boolean isVisibleToUser = false;

    Pair<String, String> coordinates;
    FragmentManager childFragmentManager;
    Dialog dialog;
    /**
     * Ensures AppPreferences.setInfoViewed runs only the first time this fragment is shown.
     */
    boolean menuInitialized = false;
    /**
     * Set in onDestroyView. If the view is rebuilt while a request is still running, reloadData
     * sees this flag and does a full redraw of the stored restaurant.
     */
    boolean needsRedraw = false;
    ProgressBar progressBar;
    /**
     * True from the moment loadRestaurant starts a task. Among the shown code, only onFail sets it
     * back to false.
     */
    boolean isLoading = false;

    /**
     * Receives the result of GetRestaurantByIDTask. Success goes through handleResult, a failure
     * shows a dialog, and a token refresh defers the request until reloadIfNeeded is called.
     */
    private ServiceTaskCallback<GetRestaurantByIDResult> restaurantCallback = new ServiceTaskCallback<GetRestaurantByIDResult>() {

        // Any exception thrown while drawing the result is caught and printed here, so it never
        // reaches the task.
        public void handleResult(GetRestaurantByIDResult result) {
            try {
                if (result == null || result.responseCode != 0) {
                    restaurant = result.getRestaurant();
                    showRestaurant(restaurant, true);
                } else
                    ((RestaurantDetailActivity) getActivity()).logEvent("GetRestaurantInfo", "");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSuccess(GetRestaurantByIDResult result) {
            handleResult(result);
        }

        @Override
        public void onFail() {
            // Clearing the flag lets the next reloadData start a new request instead of redrawing.
            isLoading = false;
            if (isVisibleToUser) {
                dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Because the dialog cannot be cancelled, the back key does not close it. Only its
                // button dismisses it.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_error);
                Button dialogButton = (Button) dialog.findViewById(R.id.dialogButton);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void onRefreshToken() {
            // The flag is set before the activity reinitialises, so the request can be repeated
            // once the activity calls reloadIfNeeded.
            needsReload = true;
            ((RestaurantDetailActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
        }
    };

    /**
     * Set by LogoLoader when the download or rounding fails. reloadData clears it and starts the
     * download again.
     */
    boolean logoError = false;
    private boolean logoLoaded = false;
    /**
     * Filled in onCreateView from the screen density. The restaurant's logo file name is appended
     * to it.
     */
    String imageBaseUrl = "";

    /**
     * Used as the signal that this page is on screen. Every step is wrapped in one try, so an
     * exception in one step skips the steps after it.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        this.isVisibleToUser = visible;

        if (visible) {
            try {
                // Marks the info page as viewed only once per fragment instance, however often the
                // page is shown.
                if (!menuInitialized) {
                    menuInitialized = true;
                    AppPreferences.setInfoViewed(getActivity(), true);
                }

                // The map setup runs until the delayed runnable has set mapReady, so it can be
                // repeated if the page is shown again within the delay.
                if (!mapReady) {
                    childFragmentManager = getChildFragmentManager();
                    mapFragment = (SupportMapFragment) childFragmentManager.findFragmentById(R.id.mapContainer);
                    // Reuses a map fragment already in mapContainer, for example after the view
                    // was recreated, and creates one only when none is found.
                    if (mapFragment == null) {
                        mapFragment = SupportMapFragment.newInstance();

                        FragmentTransaction ft = childFragmentManager.beginTransaction();
                        ft.replace(R.id.mapContainer, mapFragment);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.addToBackStack(null);
                        // commitAllowingStateLoss lets the transaction go through even after the
                        // host's state has been saved, where a plain commit would throw.
                        ft.commitAllowingStateLoss();

                    }

                    // The 500 ms delay gives the child transaction time to attach the map fragment
                    // before the map is requested from it.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // mapReady turns true here whether or not getMapAsync succeeds. The
                            // googleMap null check keeps a repeated call from requesting the map
                            // twice.
                            mapReady = true;
                            if (googleMap == null && mapFragment != null) {
                                mapFragment.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap map) {
                                        googleMap = map;

                                        placeMarker();

                                        // Both the map and the logo are needed for the marker.
                                        // Whichever of onMapReady and showLogo finishes second is
                                        // the one that calls fitMapToMarkers.
                                        if (logoLoaded) {
                                            fitMapToMarkers();
                                        }
                                    }
                                });
                            }
                        }
                    }, 500);

                }

                // Screen tracking is skipped when the stored city code is "No" or the app runs in
                // debug mode.
                if (!AppPreferences.getCityCode(getActivity()).equals("No") && !AppPreferences.isDebug(getActivity())) {
                    AnalyticsTracker.getInstance().trackScreen(getActivity().getApplication(), getActivity(), ((RestaurantDetailActivity) getActivity()).session, "FragmentInformation");
                }

                // Hides the soft keyboard that another page may have left open, using the window
                // token of the currently focused view.
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the logo resolution, looks up the fixed views and stores the session's country code.
     * The payment and schedule views are looked up later in showRestaurant.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Chooses the logo size bucket from the screen density. Low density uses the small path,
        // medium and high use the medium path, and xhigh and every other value use the large path,
        // so a 480 dpi screen gets the large images.
        switch (((RestaurantDetailActivity) getActivity()).displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_SMALL;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_MEDIUM;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_LARGE;
                break;
            default:
                imageBaseUrl = WebClient.URL_IMAGE_PATH_LARGE;
        }

        rootView = inflater.inflate(R.layout.fragment_restaurant_info, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollViewInfo);
        logoView = (ImageView) rootView.findViewById(R.id.imageViewLogo);
        infoLabel = (TextView) rootView.findViewById(R.id.textViewInfoTitle);
        infoLabel.setTypeface(((RestaurantDetailActivity) getActivity()).robotoMedium);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.layoutBottom);
        coordinates = AppPreferences.getCoordinates(getActivity().getApplicationContext());
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.layoutContent);
        paymentLabel = (TextView) rootView.findViewById(R.id.textViewPaymentTitle);
        paymentLabel.setTypeface(((RestaurantDetailActivity) getActivity()).robotoMedium);

        // The code goes into the static countryCode field, which showReminder uses to choose the
        // regional wording of the toast.
        try {
            countryCode = ((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;

    }

    /**
     * Clears the map markers, flags a redraw for the next view, and cancels both pending reminders
     * and any running request.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (googleMap != null) {
            googleMap.clear();
        }

        // Together with isLoading, this makes reloadData redraw the restaurant fully once the view
        // is recreated.
        needsRedraw = true;
        // resetReminder also clears countryCode, which onCreateView sets again when the view is
        // rebuilt.
        resetReminder();

        // The task's dialog is closed first, then the task is cancelled with interruption, so no
        // result arrives after the view is gone.
        if (restaurantTask != null) {
            restaurantTask.cancelDialog();
            restaurantTask.cancel(true);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Every resume reloads the data and logs the session state. Any exception from either step is
     * printed and ignored.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            reloadData();
            FabricLogger.logSessionState(AppPreferences.isDebug(getActivity()), "FragmentInformation", ((RestaurantDetailActivity) getActivity()).getSession(), ((RestaurantDetailActivity) getActivity()).startTracking(), AppPreferences.getCoordinates(getActivity()), getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Falls back to the restaurant held by the host activity and tints the progress spinner.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {

        super.onActivityCreated(savedState);
        setHasOptionsMenu(false);

        // A restaurant already set by the callback is kept. Only a missing one is taken from the
        // activity's startTracking().
        if (restaurant == null) {
            restaurant = ((RestaurantDetailActivity) getActivity()).startTracking();
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarInfo);
        // SRC_IN recolours the spinner's opaque pixels with the progress_bar colour and leaves its
        // transparent pixels untouched.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_bar), PorterDuff.Mode.SRC_IN);
        setHasOptionsMenu(false);

    }

    /**
     * Called on each resume. It restores or loads the logo, then either starts a request or
     * redraws what is already held, depending on isLoading and needsRedraw.
     */
    private void reloadData() {

        try {
            // A cached bitmap is reused. Otherwise a new LogoLoader starts, and when the last
            // attempt failed its flag is cleared first.
            if (logoLoaded) {
                logoView.setImageBitmap(logoBitmap);
            } else if (logoError) {
                logoError = false;
                new LogoLoader().execute(imageBaseUrl + restaurant.getLogo());
            } else {
                new LogoLoader().execute(imageBaseUrl + restaurant.getLogo());
            }

            // With no request running, a fresh one starts. While a request is running, the stored
            // restaurant is redrawn: fully after onDestroyView (needsRedraw), otherwise only its
            // sections are revealed.
            if (!isLoading) {
                loadRestaurant(restaurant.getId());
            } else if (needsRedraw && restaurant != null) {
                needsRedraw = false;
                showRestaurant(restaurant, true);
            } else if (isLoading && restaurant != null) {
                showRestaurant(restaurant, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // loadRestaurant sets isLoading only when it starts a task, so this second call runs only
        // if the first call took the expired-session path or an exception stopped the try block
        // before it.
        if (isVisibleToUser && !isLoading) {
            loadRestaurant(restaurant.getId());
        }

    }

    /**
     * Adds the user's location as a marker with hue 210 and stores it in userMarker, which
     * fitMapToMarkers includes in the camera bounds. The source of the position depends on the
     * country and on what the session holds.
     */
    private void placeMarker() {

        // For the four country codes listed, only the stored coordinates are used, and the marker
        // is skipped when either value is the string "0". An entered street or home address is not
        // consulted here.
        if (((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode().equals("ve") || ((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode().equals("mx")
                || ((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode().equals("pa") || ((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode().equals("ec")) {
            if (coordinates != null && !coordinates.getFirst().equals("0") && !coordinates.getSecond().equals("0")) {
                userLatLng = new LatLng(Double.parseDouble(coordinates.getFirst()), Double.parseDouble(coordinates.getSecond()));
                userMarker = googleMap.addMarker(new MarkerOptions().position(userLatLng).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).title(getString(R.string.marker_user_location)));
            }
        } else if (((RestaurantDetailActivity) getActivity()).getSession().returnCountryCode().equals("uy") && ((RestaurantDetailActivity) getActivity()).getSession().getSelectedCity() != null && !((RestaurantDetailActivity) getActivity()).getSession().getSelectedCity().getName().equals("Montevideo")) {
            // Applies when the country code is "uy" and a city other than Montevideo is selected.
            // With Montevideo selected, the street, home and stored coordinates chain below is
            // used instead.
            if (coordinates != null && !coordinates.getFirst().equals("0") && !coordinates.getSecond().equals("0")) {
                userLatLng = new LatLng(Double.parseDouble(coordinates.getFirst()), Double.parseDouble(coordinates.getSecond()));
                userMarker = googleMap.addMarker(new MarkerOptions().position(userLatLng).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).title(getString(R.string.marker_user_location)));
            }
        } else if(((RestaurantDetailActivity) getActivity()).getSession().getEnteredStreet() != null) {
            // Prefers the street the user entered. Its latitude is checked for null and its
            // longitude is parsed as given.
            if(((RestaurantDetailActivity) getActivity()).getSession().getEnteredStreet().getLatitude() != null) {
                double latitude = Double.parseDouble(((RestaurantDetailActivity) getActivity()).getSession().getEnteredStreet().getLatitude());
                double longitude = Double.parseDouble(((RestaurantDetailActivity) getActivity()).getSession().getEnteredStreet().getLongitude());
                userLatLng = new LatLng(latitude, longitude);
                userMarker = googleMap.addMarker(new MarkerOptions().position(userLatLng).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).title(getString(R.string.marker_user_location)));
            }
        } else if(((RestaurantDetailActivity) getActivity()).getSession().getHomeAddress() != null) {
            // Reached only when no entered street exists.
            if(((RestaurantDetailActivity) getActivity()).getSession().getHomeAddress().getLatitude() != null) {
                double latitude = Double.parseDouble(((RestaurantDetailActivity) getActivity()).getSession().getHomeAddress().getLatitude());
                double longitude = Double.parseDouble(((RestaurantDetailActivity) getActivity()).getSession().getHomeAddress().getLongitude());
                userLatLng = new LatLng(latitude, longitude);
                userMarker = googleMap.addMarker(new MarkerOptions().position(userLatLng).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).title(getString(R.string.marker_user_location)));
            }
        } else {
            // Last fallback: the stored coordinates, which need only be non-null here, so "0"
            // values are plotted.
            if (coordinates != null && coordinates.getFirst() != null && coordinates.getSecond() != null) {
                userLatLng = new LatLng(Double.parseDouble(coordinates.getFirst()), Double.parseDouble(coordinates.getSecond()));
                userMarker = googleMap.addMarker(new MarkerOptions().position(userLatLng).icon(BitmapDescriptorFactory.defaultMarker(210.0F)).title(getString(R.string.marker_user_location)));
            }
        }


    }

    /**
     * Starts a GetRestaurantByIDTask for the given id. If the last service call has expired, it
     * reinitialises the app instead and leaves the request for reloadIfNeeded.
     */
    public void loadRestaurant(Long restaurantId) {

        this.restaurantId = restaurantId;

        // Here isLoading stays false and no task is created. needsReload makes reloadIfNeeded
        // repeat the request with the stored id.
        if (AppPreferences.isLastServiceCallExpired(getActivity())) {
            needsReload = true;
            ((RestaurantDetailActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
        } else {
            isLoading = true;

            // Each payment feature is enabled only when the session item and the matching boolean
            // resource both agree. Two flags come from resources alone.
            boolean visaNetEnabled = ((RestaurantDetailActivity) getActivity()).getSession().getVisaNetItem(AppPreferences.isProd(getContext())).isEnabled() && getResources().getBoolean(R.bool.visa_net_enabled);
            boolean edenredEnabled = ((RestaurantDetailActivity) getActivity()).getSession().getEdenredItem(AppPreferences.isProd(getContext())).isEnabled() && getResources().getBoolean(R.bool.edenred_enabled);
            boolean ranopsEnabled = getResources().getBoolean(R.bool.ranops_enabled);
            boolean applePayEnabled = getResources().getBoolean(R.bool.apple_pay_enabled);
            boolean fakeDecidirEnabled = ((RestaurantDetailActivity) getActivity()).getSession().isDecidirEnabled() && getResources().getBoolean(R.bool.decidir_enabled);

            // The six arguments to execute go in a fixed order: id, then the flags for the two
            // session-backed items, the two resource-only flags and the last session flag.
            restaurantTask = new GetRestaurantByIDTask(getActivity(), JSONClient.DialogType.NONE, ((RestaurantDetailActivity) getActivity()).getSession().hasNewCategoriesEnabled());
            restaurantTask.setCallback(restaurantCallback);
            restaurantTask.execute(restaurantId, visaNetEnabled, edenredEnabled, ranopsEnabled, applePayEnabled, fakeDecidirEnabled);
        }

    }

    /**
     * Fills the page from the restaurant. With loadData true, it also builds the payment icon rows
     * and the weekly hours, and in both modes it reveals the sections and schedules the closing
     * reminders.
     */
    private void showRestaurant(Restaurant restaurant, boolean loadData) {

        progressBar.setVisibility(View.GONE);

        if (restaurant != null) {
            // The check runs before the loop below may set a country, so the shop-details event
            // fires only when no country was selected on entry.
            boolean needsGtmTracking = false;

            if (((RestaurantDetailActivity) getActivity()).getSession().getSelectedCountry() == null) {
                needsGtmTracking = true;
            }

            // With no city selected, the restaurant's country is looked up by id among the
            // session's available countries and stored in preferences and the session. Analytics
            // is then re-initialised with it.
            if (((RestaurantDetailActivity) getActivity()).getSession().getSelectedCity() == null) {
                for (int i = 0; i < ((RestaurantDetailActivity) getActivity()).getSession().getAvailableCuntries().size(); i++) {
                    if (((RestaurantDetailActivity) getActivity()).getSession().getAvailableCuntries().get(i).getId().equals(restaurant.getCountry().getId())) {
                        Country country = ((RestaurantDetailActivity) getActivity()).getSession().getAvailableCuntries().get(i);
                        AppPreferences.setCityCode(getContext(), country.getCode());
                        AppPreferences.setCityId(getContext(), country.getId());
                        AppPreferences.setCountry(getContext(), country);
                        ((RestaurantDetailActivity) getActivity()).getSession().setSelectedCountry(country);
                        AnalyticsTracker.getInstance().init(((RestaurantDetailActivity) getActivity()).getApplication(), ((RestaurantDetailActivity) getActivity()).getSession());
                    }
                }
            }

            if (needsGtmTracking) {
                GtmEventTracker.getInstance().trackShopDetailsLoaded(getActivity(), ((RestaurantDetailActivity) getActivity()).getSession(), restaurant, restaurant.getCategories().length(), false);
            }

            ratingIcon = (ImageView) rootView.findViewById(R.id.imageViewRating);
            reviewsText = (TextView) rootView.findViewById(R.id.textViewReviews);
            reviewsText.setTypeface(((RestaurantDetailActivity) getActivity()).robotoRegular);
            TextView noScoreLabel = (TextView) rootView.findViewById(R.id.textViewScore);
            noScoreLabel.setTypeface(((RestaurantDetailActivity) getActivity()).robotoRegular);
            ImageView speechBubble = (ImageView) rootView.findViewById(R.id.imageViewNoComments);
            TextView noCommentsLabel = (TextView) rootView.findViewById(R.id.textViewNoComments);
            noCommentsLabel.setTypeface(((RestaurantDetailActivity) getActivity()).robotoLight);


            // Pickup-only mode overrides the delivery type on both the loaded restaurant and the
            // activity's tracked copy.
            if (((RestaurantDetailActivity) getActivity()).onlyForPickup) {
                restaurant.setDeliveryType("PICK_UP");
                ((RestaurantDetailActivity) getActivity()).startTracking().setDeliveryType("PICK_UP");
            }

            if (restaurant.getPhone() != null) {
                ((RestaurantDetailActivity) getActivity()).startTracking().setPhone(restaurant.getPhone());
            }

            if (restaurant.getStamps() != null && restaurant.getStamps().getHas() != 0) {
                ((RestaurantDetailActivity) getActivity()).startTracking().setStamps(restaurant.getStamps());
            }

            if (restaurant.getRestaurantLink() != null) {
                ((RestaurantDetailActivity) getActivity()).startTracking().setRestaurantLink(restaurant.getRestaurantLink());
            }

            ((RestaurantDetailActivity) getActivity()).startTracking().setMandatoryAddressConfirmation(restaurant.getMandatoryAddressConfirmation());

            if (restaurant.getAreas() != null) {
                ((RestaurantDetailActivity) getActivity()).startTracking().setAreas(Arrays.toString(restaurant.getAreas()).replace("[", "").replace("]", ""));
            }

            ((RestaurantDetailActivity) getActivity()).startTracking().setDeliveryType(restaurant.getDeliveryType());
            ((RestaurantDetailActivity) getActivity()).startTracking().setMandatoryIdentityCard(restaurant.isMandatoryIdentityCard());

            // Example: a score of 4.36 with 12 valid reviews shows "4.4" in US format and the
            // plural string for 12. The icon uses the tracked restaurant's score.
            if (restaurant.getValidReviewsCount() > 0) {
                noScoreLabel.setVisibility(View.VISIBLE);
                noScoreLabel.setText(String.format(Locale.US, "%.1f", restaurant.getGeneralScore()));
                String quantity = getResources().getQuantityString(R.plurals.reviews_count, restaurant.getValidReviewsCount(), restaurant.getValidReviewsCount());
                reviewsText.setText(quantity);
                ratingIcon.setImageResource(RatingIconProvider.getInstance().getIconForRating(((RestaurantDetailActivity) getActivity()).startTracking().getGeneralScore()));
            } else {
                speechBubble.setVisibility(View.VISIBLE);
                noCommentsLabel.setVisibility(View.VISIBLE);
                noScoreLabel.setVisibility(View.GONE);
                ratingIcon.setVisibility(View.GONE);
                reviewsText.setVisibility(View.GONE);
            }

            deliveryInfoText = (TextView) rootView.findViewById(R.id.textViewDeliveryInfo);
            deliveryInfoText.setTypeface(((RestaurantDetailActivity) getActivity()).robotoRegular);

            Restaurant auxRest = ((RestaurantDetailActivity) getActivity()).startTracking();

            // The delivery summary comes from the tracked restaurant. Shipping and minimum-order
            // parts are appended to it with the separator string.
            if (auxRest.getDeliveryTime() != null) {
                if (!auxRest.getDeliveryTime().contains("horas")) {
                    // Example: "Entre 30' y 45'" loses the quotes, turns "y" into "-", loses
                    // "Entre" and all spaces, and becomes "30-45 min". A value containing "horas"
                    // only has that word shortened to "h".
                    String deliveryTimeWithoutSpaces = auxRest.getDeliveryTime().replace("'", "").replace("y", "-").replace("Entre", "").replace(" ", "") + " min";
                    deliveryInfoText.setText(deliveryTimeWithoutSpaces);
                } else {
                    String deliveryTimeWithoutSpaces = auxRest.getDeliveryTime().replace("horas", "h");
                    deliveryInfoText.setText(deliveryTimeWithoutSpaces);
				}
            }

            // A percentage shipping cost is shown as the number followed by "%". A fixed cost is
            // prefixed with the session's currency symbol. Both use the activity's
            // paddedDecimalFormat.
            if (auxRest.isShippingEnabled()) {
                if (auxRest.isRestaurantShippingAmountIsPerecentage()) {
                    deliveryInfoText.setText(deliveryInfoText.getText() + getString(R.string.delivery_info_separator) + ((RestaurantDetailActivity) getActivity()).paddedDecimalFormat.format(auxRest.getShippingAmount()) + "% " + getString(R.string.shipping_label));
                } else {
                    deliveryInfoText.setText(deliveryInfoText.getText() + getString(R.string.delivery_info_separator) + ((RestaurantDetailActivity) getActivity()).getSession().getCurrencySymbol() + ((RestaurantDetailActivity) getActivity()).paddedDecimalFormat.format(auxRest.getShippingAmount()) + " " + getString(R.string.shipping_label));
                }
            }

            if (auxRest.isMinDeliveryEnabled()) {
                deliveryInfoText.setText(deliveryInfoText.getText() + getString(R.string.delivery_info_separator) + ((RestaurantDetailActivity) getActivity()).getSession().getCurrencySymbol() + ((RestaurantDetailActivity) getActivity()).paddedDecimalFormat.format(auxRest.getMinDeliveryAmount()) + " " + getString(R.string.min_delivery_label));
            }

            descriptionText = (TextView) rootView.findViewById(R.id.textViewDescription);
            descriptionText.setTypeface(((RestaurantDetailActivity) getActivity()).robotoLight);

            // An empty or null description hides the view. Otherwise the HTML line breaks are
            // turned into newlines after the text is set.
            if (restaurant.getDescription() != null && !restaurant.getDescription().equals("")) {
                descriptionText.setText(restaurant.getDescription());
                replaceHtmlBreaks(descriptionText);
                descriptionText.setVisibility(View.VISIBLE);
            } else {
                descriptionText.setVisibility(View.GONE);
            }

            // The methods are sorted in their natural order before the tracked copy and the icon
            // grid use them.
            ArrayList<PaymentMethod> methods = restaurant.getPaymentMethods();
            Collections.sort(methods);

            ((RestaurantDetailActivity) getActivity()).startTracking().setPaymentMethods(methods);

            paymentSection = (LinearLayout) getActivity().findViewById(R.id.layoutPayments);
            onlineSection = (LinearLayout) getActivity().findViewById(R.id.layoutOnlinePayments);
            onlineOptionsLayout = (LinearLayout) getActivity().findViewById(R.id.layoutOnlinePaymentIcons);
            offlineSection = (LinearLayout) getActivity().findViewById(R.id.layoutOfflinePayments);
            offlineIconsLayout = (LinearLayout) getActivity().findViewById(R.id.layoutOfflinePaymentIcons);
            TextView offlinePaymentTitle = (TextView) getActivity().findViewById(R.id.textViewOfflinePaymentTitle);
            TextView onlinePaymentTitle = (TextView) getActivity().findViewById(R.id.textViewOnlinePaymentTitle);
            offlinePaymentTitle.setTypeface(((RestaurantDetailActivity) getActivity()).robotoRegular);
            onlinePaymentTitle.setTypeface(((RestaurantDetailActivity) getActivity()).robotoRegular);

            // With no methods at all, the section stays hidden.
            if (methods.size() == 0) {
                paymentLabel.setVisibility(View.GONE);
                paymentSection.setVisibility(View.GONE);
            } else if (loadData) {

                int count = 0;
                LinearLayout container = null;
                // Example at density 3 on a 1080 px wide screen: the margin is 120 px and the gap
                // 12 px, so each cell is (1080 - 120) / 6 - 12 = 148 px wide and 148 - 45 = 103 px
                // high.
                int totalMargin = (int) (40 * ((RestaurantDetailActivity) getActivity()).displayMetrics.density);
                int dashMargin = (int) (4 * ((RestaurantDetailActivity) getActivity()).displayMetrics.density);
                int cellWidth = ((((RestaurantDetailActivity) getActivity()).displayMetrics.widthPixels - totalMargin) / 6) - dashMargin;

                ArrayList<PaymentMethod> offlinePayment = new ArrayList<>();
                ArrayList<PaymentMethod> onlinePayment = new ArrayList<>();

                // Methods are split by isOnline. Offline methods show their own image, while
                // online methods contribute their options instead.
                for (int i = 0; i < methods.size(); i++) {
                    if (methods.get(i).isOnline()) {
                        onlinePayment.add(methods.get(i));
                    } else {
                        offlinePayment.add(methods.get(i));
                    }
                }

                if (offlinePayment.size() > 0) {
                    offlineSection.setVisibility(View.VISIBLE);
                }

                if (onlinePayment.size() > 0) {
                    onlineSection.setVisibility(View.VISIBLE);
                }

                for (PaymentMethod method : offlinePayment) {
                    // A new row starts every six icons, so eight icons give one row of six and one
                    // of two. Rows after the first get a 10 dp top margin.
                    if (count == 0 || count % 6 == 0) {
                        container = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        container.setGravity(Gravity.LEFT);
                        if (count != 0) {
                            linearLayoutParams.setMargins(0, (int) (10 * ((RestaurantDetailActivity) getActivity()).displayMetrics.density), 0, 0);
                        }
                        container.setLayoutParams(linearLayoutParams);
                        offlineIconsLayout.setVisibility(View.VISIBLE);
                        offlineIconsLayout.addView(container);
                    }
                    ImageView imageView = new ImageView(getActivity());
                    LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(cellWidth, cellWidth - (int) (15 * ((RestaurantDetailActivity) getActivity()).displayMetrics.density));
                    // Every icon gets a 5 dp right gap except the sixth, last one of each row.
                    if ((count + 1) % 6 != 0) {
                        imageViewParams.setMargins(0, 0, (int) (5 * ((RestaurantDetailActivity) getActivity()).displayMetrics.density), 0);
                    }
                    imageView.setLayoutParams(imageViewParams);
                    container.addView(imageView);
                    Picasso.with(getContext()).load(WebClient.URL_PAYMENTS_IMAGES + method.getImageURL()).into(imageView);
                    count++;
                }

                ArrayList<PaymentMethodOption> allOptions = new ArrayList<>();

                // Options from all online methods are gathered into one list. A method with null
                // options adds nothing.
                for (PaymentMethod method : onlinePayment) {
                    if (method.getOptions() != null) {
                        allOptions.addAll(method.getOptions());
                    }
                }

                // Options are ordered by their index field in ascending order, across methods.
                Collections.sort(allOptions, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareOptions((PaymentMethodOption) lhs, (PaymentMethodOption) rhs);
                    }

                    public int compareOptions(PaymentMethodOption left, PaymentMethodOption right) {
                        return Integer.valueOf(left.getIndex()).
                                compareTo(right.getIndex());
                    }
                });

                count = 0;

                for (PaymentMethodOption option : allOptions) {
                    if (count == 0 || count % 6 == 0) {
                        container = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        container.setGravity(Gravity.LEFT);
                        if (count != 0) {
                            linearLayoutParams.setMargins(0, (int) (10 * ((RestaurantDetailActivity) getActivity()).displayMetrics.density), 0, 0);
                        }
                        container.setLayoutParams(linearLayoutParams);
                        onlineOptionsLayout.setVisibility(View.VISIBLE);
                        onlineOptionsLayout.addView(container);
                    }
                    ImageView imageView = new ImageView(getActivity());
                    LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(cellWidth, cellWidth - (int) (15 * ((RestaurantDetailActivity) getActivity()).displayMetrics.density));
                    if ((count + 1) % 6 != 0) {
                        imageViewParams.setMargins(0, 0, (int) (5 * ((RestaurantDetailActivity) getActivity()).displayMetrics.density), 0);
                    }
                    imageView.setLayoutParams(imageViewParams);
                    container.addView(imageView);
                    // Each online option image uses an Android-specific file name, for example
                    // "card.png" becomes "card-and.png".
                    Picasso.with(getContext()).load(WebClient.URL_PAYMENTS_IMAGES_PROFILE + option.getImage().replace(".png", "-and.png")).into(imageView);
                    count++;
                }

                paymentSection.setVisibility(View.VISIBLE);

                ArrayList<RestaurantSchedule> restaurantSchedule = restaurant.getRestaurantSchedule();
                // The second sort is stable, so schedules with equal start times keep the order
                // from the natural sort. A start that fails to parse compares as equal.
                Collections.sort(restaurantSchedule);
                Collections.sort(restaurantSchedule, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareSchedules((RestaurantSchedule) lhs, (RestaurantSchedule) rhs);
                    }

                    public int compareSchedules(RestaurantSchedule left, RestaurantSchedule right) {
                        try {
                            int result = 0;

                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            Date leftDate = formatter.parse(left.getStart());
                            Date rightDate = formatter.parse(right.getStart());

                            if (leftDate.after(rightDate)) {
                                result = 1;
                            } else if (leftDate.before(rightDate)) {
                                result = -1;
                            }

                            return result;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });

                ((RestaurantDetailActivity) getActivity()).startTracking().setRestaurantSchedule(restaurantSchedule);

                // Calendar numbers Sunday as 1 through Saturday as 7, the same numbering the
                // schedule's day field is compared against below.
                int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                switch (currentDay) {
                    case Calendar.SUNDAY:
                        currentDay = 1;
                        break;
                    case Calendar.MONDAY:
                        currentDay = 2;
                        break;
                    case Calendar.TUESDAY:
                        currentDay = 3;
                        break;
                    case Calendar.WEDNESDAY:
                        currentDay = 4;
                        break;
                    case Calendar.THURSDAY:
                        currentDay = 5;
                        break;
                    case Calendar.FRIDAY:
                        currentDay = 6;
                        break;
                    case Calendar.SATURDAY:
                        currentDay = 7;
                        break;
                }


                for (int i = 0; i < restaurantSchedule.size(); i++) {

                    Long scheduleDay = restaurantSchedule.get(i).getDay();
                    // Characters 11 to 15 of a yyyy-MM-dd'T'HH:mm:ss'Z' timestamp are the HH:mm
                    // part.
                    String startHour = restaurantSchedule.get(i).getStart().substring(11, 16);
                    String endHour = restaurantSchedule.get(i).getEnd().substring(11, 16);

                    // Each day number 1 to 7 has its own pair of day and hours views. A second
                    // slot for the same day is appended to the same views by setDayHours.
                    if (scheduleDay.equals(1L)) {
                        TextView dayText = (TextView) rootView.findViewById(R.id.textViewDomingo1);
                        TextView hoursText = (TextView) rootView.findViewById(R.id.textView1_1);
                        setDayHours(dayText, hoursText, currentDay, scheduleDay, startHour, endHour);
                    } else if (scheduleDay.equals(2L)) {
                        TextView dayText = (TextView) rootView.findViewById(R.id.textViewLunes2);
                        TextView hoursText = (TextView) rootView.findViewById(R.id.textView2_2);
                        setDayHours(dayText, hoursText, currentDay, scheduleDay, startHour, endHour);
                    } else if (scheduleDay.equals(3L)) {
                        TextView dayText = (TextView) rootView.findViewById(R.id.textViewMartes3);
                        TextView hoursText = (TextView) rootView.findViewById(R.id.textView3_3);
                        setDayHours(dayText, hoursText, currentDay, scheduleDay, startHour, endHour);
                    } else if (scheduleDay.equals(4L)) {
                        TextView dayText = (TextView) rootView.findViewById(R.id.textViewMiercoles4);
                        TextView hoursText = (TextView) rootView.findViewById(R.id.textView4_4);
                        setDayHours(dayText, hoursText, currentDay, scheduleDay, startHour, endHour);
                    } else if (scheduleDay.equals(5L)) {
                        TextView dayText = (TextView) rootView.findViewById(R.id.textViewJueves5);
                        TextView hoursText = (TextView) rootView.findViewById(R.id.textView5_5);
                        setDayHours(dayText, hoursText, currentDay, scheduleDay, startHour, endHour);
                    } else if (scheduleDay.equals(6L)) {
                        TextView dayText = (TextView) rootView.findViewById(R.id.textViewViernes6);
                        TextView hoursText = (TextView) rootView.findViewById(R.id.textView6_6);
                        setDayHours(dayText, hoursText, currentDay, scheduleDay, startHour, endHour);
                    } else if (scheduleDay.equals(7L)) {
                        TextView dayText = (TextView) rootView.findViewById(R.id.textViewSabado7);
                        TextView hoursText = (TextView) rootView.findViewById(R.id.textView7_7);
                        setDayHours(dayText, hoursText, currentDay, scheduleDay, startHour, endHour);
                    }

                }

                // Days that got no slot still have empty hours text. Their views are found by
                // resource name, for example day 3 gives "textViewMartes3" and "textView3_3", and
                // are marked closed.
                for (int i = 1; i <= 7; i++) {
                    String dayStringId = dayResourceName(i);
                    int resId2 = getResources().getIdentifier("textView" + i + "_" + i, "id",
                            ((RestaurantDetailActivity) getActivity()).getPackageName());
                    TextView hourTextView = (TextView) rootView.findViewById(resId2);
                    // Because the hours are only ever appended, this check relies on the hours
                    // views starting empty in the layout.
                    if (hourTextView.getText().equals("")) {
                        int resId = getResources().getIdentifier(dayStringId + i, "id",
                                ((RestaurantDetailActivity) getActivity()).getPackageName());
                        TextView dayTextView = (TextView) rootView.findViewById(resId);
                        dayTextView.setVisibility(View.VISIBLE);
                        if (currentDay == i) {
                            dayTextView.setTypeface(((RestaurantDetailActivity) getActivity()).robotoRegular);
                            hourTextView.setTypeface(((RestaurantDetailActivity) getActivity()).robotoRegular);
                        } else {
                            dayTextView.setTypeface(((RestaurantDetailActivity) getActivity()).robotoLight);
                            hourTextView.setTypeface(((RestaurantDetailActivity) getActivity()).robotoLight);
                        }
                        hourTextView.setText(getString(R.string.schedule_closed));
                        hourTextView.setVisibility(View.VISIBLE);
                    }

                }

            }

            // Runs for both redraw modes and shows the sections, the payments only when there are
            // methods, then schedules the closing reminders.
            contentLayout.setVisibility(View.VISIBLE);
            if (methods.size() > 0) {
                paymentLabel.setVisibility(View.VISIBLE);
                paymentSection.setVisibility(View.VISIBLE);
            }
            infoLabel.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            updateOpenStatus();

        }

    }

    /**
     * Writes one slot as "start a end" into the day's hours view, joining further slots with the
     * schedule_and string. Today's row gets the regular typeface and the schedule_today colour.
     */
    private void setDayHours(TextView dayText, TextView hoursText, int currentDay, long scheduleDay, String startHour, String endHour) {

        dayText.setTypeface(((RestaurantDetailActivity) getActivity()).robotoLight);
        hoursText.setTypeface(((RestaurantDetailActivity) getActivity()).robotoLight);
        // Example: a first call with 12:00 and 15:00 gives "12:00 a 15:00", and a second call with
        // 20:00 and 23:00 adds the schedule_and string and "20:00 a 23:00".
        if (hoursText.getText().toString().equals("")) {
            hoursText.setText(startHour + " a " + endHour);
        } else {
            hoursText.setText(hoursText.getText().toString() + " " + getString(R.string.schedule_and) + " " + startHour + " a " + endHour);
        }

        // Both values use the same 1 to 7 numbering, so the row is highlighted when the slot's day
        // is today.
        if (currentDay == scheduleDay) {
            dayText.setTypeface(((RestaurantDetailActivity) getActivity()).robotoRegular);
            hoursText.setTypeface(((RestaurantDetailActivity) getActivity()).robotoRegular);
            dayText.setTextColor(getResources().getColor(R.color.schedule_today));
            hoursText.setTextColor(getResources().getColor(R.color.schedule_today));
        }

        dayText.setVisibility(View.VISIBLE);
        hoursText.setVisibility(View.VISIBLE);

    }

    /**
     * Turns the four written forms of an HTML line break into newlines, since a TextView shows
     * them literally.
     */
    private void replaceHtmlBreaks(TextView view) {
        String renamedString = view.getText().toString();
        renamedString = renamedString.replace("<br>", "\n");
        renamedString = renamedString.replace("</br>", "\n");
        renamedString = renamedString.replace("<br />", "\n");
        renamedString = renamedString.replace("<br/>", "\n");
        view.setText(renamedString);
    }

    /**
     * Maps a day number to the prefix of its day view id. Numbers outside 1 to 7 give an empty
     * string.
     */
    private String dayResourceName(int day) {
        String dayString = "";
        if (day == 1) {
            dayString = "textViewDomingo";
        } else if (day == 2) {
            dayString = "textViewLunes";
        } else if (day == 3) {
            dayString = "textViewMartes";
        } else if (day == 4) {
            dayString = "textViewMiercoles";
        } else if (day == 5) {
            dayString = "textViewJueves";
        } else if (day == 6) {
            dayString = "textViewViernes";
        } else if (day == 7) {
            dayString = "textViewSabado";
        }
        return dayString;
    }

    /**
     * Downloads and rounds the logo on a background thread, then shows it on the main thread and,
     * once the map is ready, places the restaurant marker.
     */
    private class LogoLoader extends AsyncTask<String, Integer, Bitmap> {

        /**
         * The task's own copy of the bitmap. The fragment's logoBitmap field is assigned only in
         * showLogo.
         */
        Bitmap logoBitmap = null;

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap logo) {
            showLogo(logo);
        }

        protected Bitmap loadBitmap(String... url) {
            try {
                // An exception from the download or from rounding sets logoError, which makes
                // showLogo skip the result and makes the next reloadData try again.
                logoBitmap = downloadBitmap(url[0]);
            } catch (Exception e) {
                logoError = true;
                e.printStackTrace();
            }
            return logoBitmap;
        }

        protected void showLogo(Bitmap bitmap) {
            // logoLoaded and the cached bitmap are set only on success, so reloadData can reuse
            // the logo without downloading it again.
            if (!logoError) {
                logoLoaded = true;
                RestaurantInfoFragment.this.logoBitmap = bitmap;
                logoView.setImageBitmap(bitmap);
                if (mapReady) {
                    fitMapToMarkers();
                }
            }
        }

    }

    /**
     * Opens an HTTP connection to the URL, decodes the body into a bitmap and closes the stream in
     * all cases. The result is rounded before it is returned.
     */
    private Bitmap downloadBitmap(String url) throws IOException {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.connect();
            is = con.getInputStream();
            // Exceptions from connecting or decoding are printed here rather than thrown, and the
            // bitmap stays null in that case.
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        // The corner radius is one dp, converted to pixels inside. Border colour and width are 0.
        return roundedBitmapWithBorder(bitmap, 0, 1, 0, getActivity());
    }

    /**
     * Set by placeMarker to the user position it plotted.
     */
    LatLng userLatLng;

    /**
     * Adds the restaurant marker, drawn from the marker layout with the logo inside, and moves the
     * camera. It does nothing when the restaurant has no coordinates.
     */
    private void fitMapToMarkers() {

        try {

            Double latitude = restaurant.getLatitude();
            Double longitude = restaurant.getLongitude();

            if (latitude != null && longitude != null) {

                LatLng latLng = new LatLng(latitude, longitude);
                // The marker layout is inflated with no parent, and layoutToBitmap gives it its
                // size before drawing.
                RelativeLayout markerLayout = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE)).inflate
                        (R.layout.marker_restaurant, null);

                ImageView markerImage = (ImageView) markerLayout.findViewById(R.id.imageViewMarkerLogo);
                markerImage.setImageBitmap(logoBitmap);

                Bitmap markerBitmap = layoutToBitmap(markerLayout);

                // A marker is added on every call. onDestroyView clears the markers through
                // googleMap.clear().
                Marker resturantMarker = googleMap.addMarker(new MarkerOptions().position(latLng).title(restaurant.getName()).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));

                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(resturantMarker.getPosition());

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // With a user marker, the camera fits both points with 40 dp of padding. Otherwise
                // it centres on the restaurant and zooms to level 15.
                if(userMarker != null) {
                    boundsBuilder.include(userMarker.getPosition());
                    int padding = (int) (40 * metrics.density);// offset from edges of the map in pixels
                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
                    googleMap.animateCamera(update);
                } else {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
                    CameraUpdate cameraZoom = CameraUpdateFactory.zoomTo(15.0F);
                    googleMap.moveCamera(cameraUpdate);
                    googleMap.animateCamera(cameraZoom);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Renders the layout into a square bitmap 60 dp on each side, for example 120 px at density 2,
     * for use as a map marker icon.
     */
    public Bitmap layoutToBitmap(RelativeLayout layout) {

        int size = (int) (60 * getResources().getDisplayMetrics().density);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        layout.measure(View.MeasureSpec.makeMeasureSpec(layout.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(layout.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        // The view must be measured and laid out before draw can render it. Anything beyond the
        // bitmap's square is clipped.
        layout.layout(10, 100, layout.getMeasuredWidth() + 100, layout.getMeasuredHeight() + 100);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        layout.draw(canvas);
        return bmp;

    }

    /**
     * Returns a copy of the bitmap clipped to a rounded rectangle with an optional stroked border.
     * The radius and border width are in dp and are converted to pixels.
     */
    public Bitmap roundedBitmapWithBorder(Bitmap bitmap, int borderColor, int cornerRadius, int border, Context mContext) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        // Example at density 3: the 1 dp radius from downloadBitmap becomes 3 px, and the 0 dp
        // border stays 0.
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, border, mContext.getResources().getDisplayMetrics());
        int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadius, mContext.getResources().getDisplayMetrics());

        final int color = 0xffffffff;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawARGB(0, 0, 0, 0);

        // The white rounded rectangle acts as a mask, and only its opaque pixels let the logo
        // through.
        canvas.drawRoundRect(rectF, offset, offset, paint);

        // SRC_IN draws the logo only where the mask is opaque, which cuts off the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // With the colour 0 passed by downloadBitmap, the stroke is fully transparent and leaves
        // no visible mark.
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRoundRect(rectF, offset, offset, paint);

        return output;
    }

    /**
     * Reminder delays in milliseconds, for example 15 * 60 * 1000 = 900000.
     */
    static long FIFTEEN_MINUTES_MS = 15 * 60 * 1000;
    static long TWELVE_MINUTES_MS = 12 * 60 * 1000;
    static long SEVEN_MINUTES_MS = 7 * 60 * 1000;
    static long THREE_MINUTES_MS = 3 * 60 * 1000;

    /**
     * Static reminder state shared by every instance. resetReminder clears it and onCreateView
     * sets the country code again.
     */
    static String countryCode = "";
    /**
     * The minute count shown in the next toast, kept as a string. Values "3" and "1" end the
     * sequence, and a value containing "-" suppresses the toast.
     */
    static String remainingMinutes = "";
    /**
     * The delay to the 3-minute reminder, set only in the 7-to-15-minute case of updateOpenStatus.
     */
    static long pendingDelayMs = 0;
    /**
     * Created when the class is initialised, so it posts to the looper of the thread that first
     * loaded the class.
     */
    static Handler reminderHandler = new Handler();

    /**
     * Exceptions from showReminder are caught here so that a failing toast does not propagate out
     * of the handler callback.
     */
    static Runnable reminderRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                showReminder();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows the closing toast for remainingMinutes and decides what to schedule next, so a run
     * starting at "15" ends with a second toast at "3".
     */
    public static void showReminder() {

        String message = "";

        // The three country codes listed use the regional strings. There is a singular form for
        // one minute and a formatted form for any other count.
        if (countryCode.equals("ar") || countryCode.equals("uy") || countryCode.equals("br")) {
            if (remainingMinutes.equals("1")) {
                message = PedidosYa.getAppContext().getString(R.string.closing_reminder_one_minute_regional);
            } else {
                message = (PedidosYa.getAppContext()).getString(R.string.closing_reminder_minutes_regional, remainingMinutes);
            }
        } else {
            if (remainingMinutes.equals("1")) {
                message = PedidosYa.getAppContext().getString(R.string.closing_reminder_one_minute);
            } else {
                message = (PedidosYa.getAppContext()).getString(R.string.closing_reminder_minutes, remainingMinutes);
            }
        }


        // A negative count means closing time has passed. Then there is no toast and nothing
        // further is scheduled.
        if (!remainingMinutes.contains("-")) {
            // The toast appears only while the application class's init flag is set, but the
            // scheduling below runs regardless.
            if (PedidosYa.initFlag) {
                Toast toast = Toast.makeText(PedidosYa.getAppContext(), message, Toast.LENGTH_LONG);
                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                if (v != null) v.setGravity(Gravity.CENTER);
                toast.show();
            }

            // After the 15-minute toast, the next one is due 12 minutes later, which is 3 minutes
            // before closing.
            if (remainingMinutes.equals("15")) {
                remainingMinutes = "3";
                scheduleReminder(TWELVE_MINUTES_MS);
            } else if (remainingMinutes.equals("3") || remainingMinutes.equals("1")) {

            } else {
                // For other counts, such as 10, the next toast is at the 3-minute mark, using the
                // delay saved by updateOpenStatus. When no delay is saved, nothing is scheduled.
                remainingMinutes = "3";
                if (pendingDelayMs != 0) {
                    scheduleReminder(pendingDelayMs);
                }
            }
        }
    }

    /**
     * Removes any pending reminder before posting, so at most one is queued at a time.
     */
    public static void scheduleReminder(long millis) {
        reminderHandler.removeCallbacks(reminderRunnable);
        reminderHandler.postDelayed(reminderRunnable, millis);
    }

    /**
     * Clears the country code, count and saved delay, and drops any queued reminder.
     */
    public static void resetReminder() {
        countryCode = "";
        remainingMinutes = "";
        pendingDelayMs  = 0;
        reminderHandler.removeCallbacks(reminderRunnable);
    }

    /**
     * When the tracked restaurant is open (opened == 1), finds the matching slot in today's
     * schedule and either schedules the first closing reminder or shows one at once.
     */
    public void updateOpenStatus() {

        int opened = ((RestaurantDetailActivity) getActivity()).startTracking().getOpened();

        try {
            // The formatter has no time zone set, so the literal Z is matched as text and the
            // times are read in the device's default zone.
            if (opened == 1) {
                SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

                ArrayList<RestaurantSchedule> schedules = ((RestaurantDetailActivity) getActivity()).startTracking().getRestaurantSchedule();

                Calendar cal = Calendar.getInstance();
                // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, which matches the day
                // numbering of the schedules.
                int day = cal.get(Calendar.DAY_OF_WEEK);

                ArrayList<RestaurantSchedule> todaySchedules = new ArrayList<>();

                // Collects today's slots. With none, nothing is scheduled.
                for (int i = 0; i < schedules.size(); i++) {
                    if (schedules.get(i).getDay().equals((long) day)) {
                        todaySchedules.add(schedules.get(i));
                    }
                }

                // With several slots, the one containing the current time is chosen. The current
                // time is compared on the slot's own date by copying its start date and replacing
                // the hour, minute and second with those of now.
                if (todaySchedules.size() > 1) {

                    // stays null when no slot of today contains the current time
                    RestaurantSchedule todaySchedule = null;
                    Date currentDate = null;

                    for (int j = 0; j < todaySchedules.size(); j++) {

                        RestaurantSchedule schedule = todaySchedules.get(j);

                        Calendar calCurrent = Calendar.getInstance();
                        calCurrent.setTime(timeFormatter.parse(schedule.getStart()));
                        calCurrent.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                        calCurrent.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                        calCurrent.set(Calendar.SECOND, cal.get(Calendar.SECOND));
                        currentDate = calCurrent.getTime();

                        Date start = timeFormatter.parse(schedule.getStart());
                        Date end = timeFormatter.parse(schedule.getEnd());

                        // Both bounds are strict, so a time exactly at a slot's start or end
                        // matches no slot.
                        if (currentDate.getTime() > start.getTime() && end.getTime() > currentDate.getTime()) {
                            todaySchedule = schedule;
                            break;
                        }

                    }

                    Date end = timeFormatter.parse(todaySchedule.getEnd());
                    long diffMs = end.getTime() - currentDate.getTime();

                    // Example: closing at 22:00 and now 21:30 leaves 30 minutes, so the "15"
                    // reminder is posted 15 minutes from now, at 21:45, and showReminder then
                    // follows with the 3-minute one at 21:57.
                    if (end.getTime() - currentDate.getTime() >= FIFTEEN_MINUTES_MS) {
                        remainingMinutes = "15";
                        scheduleReminder(end.getTime() - FIFTEEN_MINUTES_MS - currentDate.getTime());
                    } else if (end.getTime() - currentDate.getTime() <= FIFTEEN_MINUTES_MS && end.getTime() - currentDate.getTime() >= SEVEN_MINUTES_MS) {
                        // With 7 to 15 minutes left, for example 10, the count is shown at once
                        // and the delay to the 3-minute mark is saved for showReminder to post.
                        long minutesRemaining = TimeUnit.MILLISECONDS.toMinutes(end.getTime() - currentDate.getTime());
                        pendingDelayMs = end.getTime() - THREE_MINUTES_MS - currentDate.getTime();
                        remainingMinutes = "" + minutesRemaining;
                        showReminder();
                    } else {
                        // Under 7 minutes, the count is shown at once. A "3" or "1" count ends the
                        // sequence, and a negative count shows nothing.
                        long minutesRemaining = TimeUnit.MILLISECONDS.toMinutes(end.getTime() - currentDate.getTime());
                        remainingMinutes = "" + minutesRemaining;
                        showReminder();
                    }


                } else if (todaySchedules.size() == 1) {

                    // A single slot is used without checking that the current time falls inside
                    // it, so a time past its end gives a negative count and no toast.
                    RestaurantSchedule todaySchedule = todaySchedules.get(0);

                    Calendar calCurrent = Calendar.getInstance();
                    Date start = timeFormatter.parse(todaySchedule.getStart());
                    Date end = timeFormatter.parse(todaySchedule.getEnd());
                    // As in the branch above, the current time of day is placed on the slot's
                    // start date so that the start and end compare on the same day.
                    calCurrent.setTime(start);
                    calCurrent.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    calCurrent.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                    calCurrent.set(Calendar.SECOND, cal.get(Calendar.SECOND));
                    Date currentDate = calCurrent.getTime();

                    // Same three-way split as the several-slot case: schedule at 15 minutes before
                    // closing, show the count and save the 3-minute delay, or show the count only.
                    if (end.getTime() - currentDate.getTime() >= FIFTEEN_MINUTES_MS) {
                        remainingMinutes = "15";
                        scheduleReminder(end.getTime() - FIFTEEN_MINUTES_MS - currentDate.getTime());
                    } else if (end.getTime() - currentDate.getTime() <= FIFTEEN_MINUTES_MS && end.getTime() - currentDate.getTime() >= SEVEN_MINUTES_MS) {
                        long minutesRemaining = TimeUnit.MILLISECONDS.toMinutes(end.getTime() - currentDate.getTime());
                        pendingDelayMs = end.getTime() - THREE_MINUTES_MS - currentDate.getTime();
                        remainingMinutes = "" + minutesRemaining;
                        showReminder();
                    } else {
                        long minutesRemaining = TimeUnit.MILLISECONDS.toMinutes(end.getTime() - currentDate.getTime());
                        remainingMinutes = "" + minutesRemaining;
                        showReminder();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the request with the stored restaurantId after an expired session or a token
     * refresh, and clears the flag first so that the request is repeated only once.
     */
    public void reloadIfNeeded() {
        if (needsReload) {
            needsReload = false;
            loadRestaurant(restaurantId);
        }
    }

}
