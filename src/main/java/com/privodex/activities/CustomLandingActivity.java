/*
 * Shows a time-limited custom landing page that lists the restaurants tied to one landing and
 * country, located by the device's position. After app initialisation, onTrackingFinished fetches
 * the landing. onCustomLandingLoaded then checks its start and end dates, copies its data into
 * activity fields and starts locating through the fused location API or the LocationFinder
 * fallback. A location fix, or a one-second timeout with no fix, leads to searchRestaurants, whose
 * callback either shows a full-screen empty layout or builds a list of delivery restaurants, a
 * pickup-only label row and pickup restaurants. The nested fragment reads all landing data and
 * session state from the activity by casting getActivity(). The activity field lastTaskName lets
 * onTrackingFinished replay a search or favorite update after an expired session forces
 * re-initialisation.
 */
package com.privodex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.SpecialTag;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.core.WebClient;
import com.privodex.services.landings.GetCustomLandingByLinkResult;
import com.privodex.services.restaurantmanager.SearchRestaurantsResult;
import com.privodex.services.restaurantmanager.SearchRestaurantsTask;
import com.privodex.services.usermanager.UpdateFavoriteResult;
import com.privodex.services.usermanager.UpdateFavoriteTask;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.RestaurantGroups;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;

import unnamed.R;
import unnamed.AppboyTracker;
import unnamed.EventTracker;
import unnamed.ListLoadingAnimator;
import unnamed.LocationFinder;
import unnamed.RestaurantListAdapter2;
import unnamed.RestaurantListeners;

/**
 * Holds the landing data that the nested fragment reads back through casts of getActivity(), so
 * the fragment only works while attached to this activity. It also owns the location-settings and
 * permission flow and the restaurant dialog with id 78.
 */
public class CustomLandingActivity extends BaseActivity {

    RelativeLayout emptyLayout;
    ImageView backgroundImage;
    ProgressBar progressBar;
    TextView messageText;
    RelativeLayout messageLayout;
    LandingListFragment landingFragment;
    Display display;
    FragmentManager fragmentManager;
    /**
     * Set when onCreate receives a saved bundle; it decides whether a new fragment is added or the
     * one the fragment manager restored is looked up.
     */
    boolean restoredFromState = false;
    /**
     * Written from startTracking in every onCreate. It is static, so all instances share the last
     * result.
     */
    static boolean playServicesAvailable = false;
    /**
     * Always the inverse of playServicesAvailable after startTracking. When true, location comes
     * from the LocationFinder fallback instead of the fused API.
     */
    static boolean playServicesMissing = false;
    /**
     * Set by both location callbacks; the delayed runnable in scheduleLocationTimeout searches
     * without coordinates only while this is still false.
     */
    boolean locationReceived = false;
    /**
     * Stays 0 until a landing inside its date window is loaded, and loadRestaurantsByLocation
     * refuses to search while it is 0.
     */
    private long countryId;
    private String landingId;
    /**
     * countryCode and backgroundFileName are joined into the background image URL; landingName
     * goes into the no-restaurants message.
     */
    String countryCode = "";
    String backgroundFileName = "";
    String landingName = "";
    private String landingLink;
    /**
     * Cleared by the location timeout. populateList then shows the location-disabled text and the
     * settings button label, which onGoHome recognises by its text.
     */
    boolean showLocationSettings = true;
    /**
     * Limits the permission prompt to one request per activity instance. onConnected also skips
     * the last-known-location timer while a prompt has been requested.
     */
    public boolean permissionRequested = false;
    ImageView headerImage;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_custom_landing);
        // Must run before onCustomLandingLoaded, which picks the fused or fallback locating path
        // from the two static flags.
        playServicesAvailable = startTracking();

        Intent intent = getIntent();

        // The saved bundle wins over the launching intent. A session missing from both would make
        // the next line throw.
        if (state != null) {
            session = (Session) state.getSerializable("extra_session");
            restoredFromState = true;
        } else {
            session = (Session) intent.getSerializableExtra("extra_session");
        }

        // Marks the session while this screen is active; applyLoginResult clears the mark before
        // handing the session to the home screen.
        session.setCameFromCustomLanding(true);
        headerImage = (ImageView) findViewById(R.id.header_image);
        headerImage.setImageResource(R.drawable.landing_header_image);

        emptyLayout = (RelativeLayout) findViewById(R.id.empty_layout);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), android.graphics.PorterDuff.Mode.SRC_IN);
        messageText = (TextView) findViewById(R.id.message_text);
        messageLayout = (RelativeLayout) findViewById(R.id.message_layout);
        messageText.setTypeface(robotoLight);
        // Fills the inherited displayMetrics, whose density populateList reads later.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        display = getWindowManager().getDefaultDisplay();
        fragmentManager = getSupportFragmentManager();

        // A new fragment is added only on a fresh start. After a restore the fragment manager has
        // already re-added it, so it is looked up in the container instead of being added twice.
        if (fragmentManager.findFragmentById(android.R.id.content) == null && !restoredFromState) {
            landingFragment = new LandingListFragment();
            fragmentManager.beginTransaction().add(R.id.fragment_container, landingFragment).commit();
        } else {
            landingFragment = (LandingListFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        }

        // Starts initialisation with an empty URL and no dialog; the landing itself is requested
        // later from onTrackingFinished.
        super.initApplicationForUrl("", JSONClient.DialogType.NONE);
    }

    /**
     * Chooses what to run once initialisation finishes, keyed by lastTaskName. searchRestaurants
     * and updateFavorite set that name before they may call initApplication for an expired call.
     * For example, a search started with the expired flag set re-initialises, and this method then
     * repeats the search with the latitude and longitude the fragment stored. Any other name means
     * a first start, so the landing is fetched.
     */
    @Override
    public void onTrackingFinished() {

        if (lastTaskName.equals("mTaskRestaurants")) {
            landingFragment.searchRestaurants(landingFragment.latitude, landingFragment.longitude);
        } else if (lastTaskName.equals("mTaskGetMyUpdateFavorite")) {
            landingFragment.updateFavorite(landingFragment.favoriteRestaurant, landingFragment.favoriteValue);
        } else {
            super.fetchCustomLanding();
        }

    }

    /**
     * A response with responseCode 0 is only logged. Any other response is used as the landing:
     * inside its date window its data is copied and locating starts, and outside it the user is
     * sent home.
     */
    @Override
    public void onCustomLandingLoaded(GetCustomLandingByLinkResult response) {

        if(response != null && response.responseCode == 0)
            logEvent("customLanding", "");
        else {
            // Both date checks return true for a null, empty or unparsable date, so a landing
            // without dates counts as active.
            if (isStarted(response.getStartingDate()) && isNotExpired(response.getEndDate())){

                landingName = response.getName();
                countryCode = response.getCountry().getCode();
                backgroundFileName = response.getBackgroundMobile();
                countryId = response.getCountry().getId();
                landingId = response.getId();
                landingLink = response.getLink();
                // locationAvailable is false until a fused connection or fallback fix succeeds.
                // Because the two static flags are inverses, exactly one of the inner branches
                // runs: fused locating when Play Services is present, or the fallback finder with
                // the configured timeout when it is missing.
                if (!landingFragment.locationAvailable) {
                    if (playServicesAvailable) {
                        landingFragment.startLocating();
                    } else if (playServicesMissing) {
                        landingFragment.startFallbackLocation(ApiConfig.timeoutMillis);
                    }
                } else {
                    landingFragment.startLocating();
                }
            } else {
                // An out-of-window landing leaves for the home screen and finishes this activity.
                applyLoginResult();
            }
        }

    }

    /**
     * Runs the locating and search flow and renders the list. It receives fused-API connection and
     * location callbacks, LocationFinder fixes and favorite toggles from the adapter. Every path
     * ends in searchRestaurants, either with coordinates or, after the timeout, with nulls.
     */
    public static class LandingListFragment extends ListFragment implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationFinder.LocationCallback, RestaurantListeners.RestaurantListener {

        private RestaurantListAdapter2 adapter;
        /**
         * The flattened rows handed to the adapter, label rows included. Row index i is list
         * position i + 1 because of the header view.
         */
        private ArrayList<Restaurant> visibleRestaurants;
        private SearchRestaurantsTask searchTask;
        private UpdateFavoriteTask favoriteTask;
        View headerView;
        GoogleApiClient apiClient;
        LocationRequest locationRequest;
        Location lastLocation;
        /**
         * Blocks a second tap from opening another detail screen; the activity's onResume clears
         * it.
         */
        boolean navigationPending = false;
        boolean resultsLoaded = false;
        /**
         * True once the fused client connected with a provider enabled, or once a fallback fix
         * arrived.
         */
        boolean locationAvailable = false;
        /**
         * Lets only the first LocationFinder fix start a search; later fixes just cancel the
         * pending timer.
         */
        private boolean gpsLocated = false;
        /**
         * Created with the fragment on the thread that builds it, and used to delay
         * lastLocationTask by the configured timeout.
         */
        Handler handler = new Handler();
        private LocationFinder locationFallback;

        /**
         * The restaurant last tapped in the list; configureDialog builds dialog 78 from it.
         */
        Restaurant selectedRestaurant;

        /**
         * Rebuilt for every search result, and holds the delivery rows, the pickup label row and
         * the pickup rows in that order.
         */
        RestaurantGroups restaurantList;
        ArrayList<Restaurant> restaurants;
        /**
         * Fallback used when no live update arrives within the timeout: it takes the fused API's
         * last known location and searches with it. It does nothing if the client is disconnected
         * or no last location exists, so the loader stays up in that case.
         */
        Runnable lastLocationTask = new Runnable() {

            @Override
            public void run() {
                if (apiClient.isConnected()) {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);

                    if (location != null) {
                        lastLocation = location;
                        Log.i(BaseActivity.logTag, "Last Know Location" + lastLocation.getLatitude() + " "
                                + lastLocation.getLongitude());
                        stopLocationUpdates();
                        loadRestaurantsByLocation();
                    }
                }
            }
        };

        /**
         * Coordinates of the last search, kept so onTrackingFinished can repeat it; an empty or
         * null value means a search without a position.
         */
        String latitude = "";
        String longitude = "";

        private ServiceTaskCallback<SearchRestaurantsResult> searchCallback = new ServiceTaskCallback<SearchRestaurantsResult>() {

            @Override
            public void onSuccess(SearchRestaurantsResult response) {
                handleSearchResult(response);
            }

            @Override
            public void onFail() {
                // Hides the loader before showing dialog 59. Any exception from showing the dialog
                // is printed, not thrown.
                ListLoadingAnimator.getInstance().hideLoader(getActivity(), ((CustomLandingActivity) getActivity()).landingFragment, false, "custom");
                try {
                    getActivity().showDialog(59);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A responseCode of 0 hides the loader and logs an event. All other responses are treated as the
            // result list and rendered. With no restaurants, the full-screen empty layout with the
            // landing background replaces the list. Otherwise the list is built.
            public void handleSearchResult(SearchRestaurantsResult response) {

                if(response != null && response.responseCode == 0) {
                    ListLoadingAnimator.getInstance().hideLoader(getActivity(), ((CustomLandingActivity) getActivity()).landingFragment, false, "custom");
                    ((CustomLandingActivity)getActivity()).logEvent("SearchRestos", "");
                } else {
                    resultsLoaded = true;
                    restaurantList = new RestaurantGroups();
                    // The response list is expected to be non-null here, since isEmpty is called
                    // on it next.
                    restaurants = response.getRestaurants();

                    if(AppPreferences.isUsesAppboy(getActivity().getApplicationContext())) {
                        AppboyTracker.logSearchCity(getActivity());
                        AppboyTracker.logSearchCountry(getActivity());
                    }

                    // An empty result detaches the adapter and hides the list, so only the empty
                    // layout, its background and its message are shown.
                    if (restaurants.isEmpty()) {
                        clearRestaurants();
                        getListView().setVisibility(View.GONE);
                        getListView().setAdapter(null);
                        getListView().invalidate();
                        ((CustomLandingActivity) getActivity()).emptyLayout.setVisibility(View.VISIBLE);

                        // The URL is the landings image base plus country code, a slash and the
                        // file name. For example, code AR and file bg.jpg give the base followed
                        // by AR/bg.jpg.
                        String url = WebClient.URL_LANDINGS_IMAGES + ((CustomLandingActivity) getActivity()).countryCode + "/"
                                + ((CustomLandingActivity) getActivity()).backgroundFileName;
                        ((CustomLandingActivity) getActivity()).progressBar.setVisibility(View.VISIBLE);

                        // The spinner is hidden only after a successful load; on error it stays
                        // visible over the empty background.
                        Picasso.with(getContext()).load(url).into(((CustomLandingActivity) getActivity()).backgroundImage, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                ((CustomLandingActivity) getActivity()).progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                            }
                        });

                        ((CustomLandingActivity) getActivity()).messageLayout.setVisibility(View.VISIBLE);
                        ((CustomLandingActivity) getActivity()).messageText.setText(getString(R.string.no_restaurants_prefix) + "\n"
                                + ((CustomLandingActivity) getActivity()).landingName + " " + getString(R.string.no_restaurants_suffix));

                        ListLoadingAnimator.getInstance().hideLoader(getActivity(), ((CustomLandingActivity) getActivity()).landingFragment, false, "custom");

                    } else {
                        // A non-empty result is split into delivery and pickup sections by
                        // populateList.
                        populateList();
                    }
                }
            }

            // Re-initialises the app; because lastTaskName is still the search name,
            // onTrackingFinished then repeats this search.
            @Override
            public void onRefreshToken() {
                ((CustomLandingActivity) getActivity()).initApplication();
            }
        };


        @Override
        public void onStart() {
            super.onStart();
        }

        /**
         * Removing updates here stops the fused API from delivering fixes to a stopped fragment.
         */
        @Override
        public void onStop() {
            stopLocationUpdates();
            super.onStop();
        }

        /**
         * Cancels both network tasks and their dialogs, disconnects the fused client and stops the
         * fallback finder, so no callback reaches a fragment whose view is gone.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();

            if (searchTask != null) {
                searchTask.cancelDialog();
                searchTask.cancel(true);
            }

            if (favoriteTask != null) {
                favoriteTask.cancelDialog();
                favoriteTask.cancel(true);
            }

            if (apiClient != null) {
                apiClient.disconnect();
            }

            if (locationFallback != null) {
                locationFallback.stopUpdates();
            }
        }

        /**
         * Builds the API client and location request before anything can call startLocating. The
         * LocationFinder is created last, and startFallbackLocation needs it to exist.
         */
        @Override
        public void onActivityCreated(Bundle state) {
            super.onActivityCreated(state);
            registerForContextMenu(getListView());

            buildApiClient();
            createLocationRequest();

            getListView().setStackFromBottom(false);
            // The loader stays visible until a search result, the empty layout or a permission
            // prompt hides it.
            ListLoadingAnimator.getInstance().showLoader(getActivity(), ((CustomLandingActivity) getActivity()).landingFragment, ((CustomLandingActivity) getActivity()).robotoRegular, "custom");
            setHasOptionsMenu(true);
            AppPreferences.setOnActivityCreatedHome(getActivity(), true);

            getListView().setDividerHeight(0);
            getListView().setDivider(getActivity().getResources().getDrawable(R.color.list_divider));
            getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_selector));
            getListView().setCacheColorHint(getActivity().getResources().getColor(R.color.list_divider));
            getListView().setBackgroundColor(getActivity().getResources().getColor(R.color.list_background));

            getListView().setScrollingCacheEnabled(false);
            getListView().setVerticalScrollBarEnabled(false);
            getListView().setHorizontalScrollBarEnabled(false);

            // setOverScrollMode only exists from Gingerbread on, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);

            getListView().setVerticalFadingEdgeEnabled(false);
            getListView().setSmoothScrollbarEnabled(true);
            getListView().bringToFront();

            locationFallback = new LocationFinder(getActivity(), this);

        }

        /**
         * Searches with lastLocation, which must be set by the caller. The countryId check keeps
         * it from searching before a landing has been accepted.
         */
        private void loadRestaurantsByLocation() {

            if ((CustomLandingActivity) getActivity() != null
                    && ((CustomLandingActivity) getActivity()).countryId != 0) {
                visibleRestaurants = new ArrayList<Restaurant>();
                searchRestaurants(String.valueOf(lastLocation.getLatitude()),
                        String.valueOf(lastLocation.getLongitude()));

            }

        }

        /**
         * Handles three client states: a disconnected, idle client is connected and onConnected
         * continues the flow, a connected client checks providers here, and a connecting client
         * needs nothing because onConnected will follow.
         */
        public void startLocating() {
            Log.i(BaseActivity.logTag, "GPS STARTED");
            if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                locationAvailable = false;
                apiClient.connect();
            } else if (!apiClient.isConnecting()) {

                LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = true;

                // A null LocationManager is treated as providers enabled, so updates are requested
                // anyway.
                if (lm != null) {
                    gps_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }

                // With network and GPS providers both off, the list is hidden and the one-second
                // timeout searches without coordinates, which shows the location-disabled header.
                if (!gps_enabled) {

                    getListView().setVisibility(View.GONE);
                    ((CustomLandingActivity) getActivity()).scheduleLocationTimeout();

                } else {
                    requestLocationUpdates();
                }

            }

        }

        /**
         * Registers this fragment for both connection callbacks; it must run before startLocating
         * or stopLocationUpdates touch apiClient.
         */
        protected synchronized void buildApiClient() {

            apiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .addApi(LocationServices.API)
                    .build();

        }

        /**
         * Asks for high-accuracy fixes every 10 seconds, accepting them as often as every 5
         * seconds. The first fix stops updates anyway, so only one is used.
         */
        protected void createLocationRequest() {

            locationRequest = new LocationRequest();
            locationRequest.setInterval(10000L);
            locationRequest.setFastestInterval(5000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        }

        /**
         * Without fine-location permission it prompts once with request code 200, which
         * onRequestPermissionsResult handles, and hides the loader while the prompt is up. If the
         * prompt was already made and permission is still missing, nothing is requested. With
         * permission, fused updates flow to onLocationChanged.
         */
        protected void requestLocationUpdates() {

            // checkSelfPermission returns PERMISSION_GRANTED, which is 0, when access is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != 0) {

                if (!((CustomLandingActivity) getActivity()).permissionRequested) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)) {

                        ((CustomLandingActivity) getActivity()).permissionRequested = true;
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                200);

                    } else {

                        ((CustomLandingActivity) getActivity()).permissionRequested = true;
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                200);
                    }

                    ListLoadingAnimator.getInstance().hideLoader(getActivity(),
                            ((CustomLandingActivity) getActivity()).landingFragment, true, "custom");

                }

            } else {

                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);

            }

        }

        /**
         * Removing updates needs a connected client, so a disconnected client is left alone.
         */
        protected void stopLocationUpdates() {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
        }

        /**
         * Runs after apiClient.connect() in startLocating. It shows the loader again, then either
         * schedules the no-location timeout when providers are off, or requests updates and arms
         * the last-known-location timer.
         */
        @Override
        public void onConnected(Bundle connectionHint) {

            try {

                ListLoadingAnimator.getInstance().showLoader(getActivity(), ((CustomLandingActivity) getActivity()).landingFragment, ((CustomLandingActivity) getActivity()).robotoRegular, "custom");
                getListView().bringToFront();

                boolean gps_enabled = false;
                LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                gps_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // Providers off: the timeout will search without coordinates, and
                // visibleRestaurants is reset so populateList starts from an empty list.
                if (!gps_enabled) {

                    ((CustomLandingActivity) getActivity()).scheduleLocationTimeout();
                    visibleRestaurants = new ArrayList<Restaurant>();

                } else {

                    // Set before requesting updates, so a later landing load calls startLocating
                    // directly instead of reconnecting.
                    locationAvailable = true;
                    requestLocationUpdates();

                    // While a permission prompt is pending no timer is armed, so a granted
                    // permission leads only through live updates.
                    if (!((CustomLandingActivity) getActivity()).permissionRequested) {
                        handler.postDelayed(lastLocationTask, ApiConfig.timeoutMillis);
                    }

                }

            } catch (Exception e) {
                // On any failure during setup, updates that might have been registered are
                // removed.
                e.printStackTrace();
                stopLocationIfConnected();
            }

        }

        private void stopLocationIfConnected() {

            try {
                if (apiClient.isConnected())
                    stopLocationUpdates();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onConnectionSuspended(int cause) {

        }

        /**
         * The first live fix wins: it cancels the pending last-known-location timer so the same
         * search is not started twice, stops further updates and searches. A null fix falls back
         * to the last known location.
         */
        @Override
        public void onLocationChanged(Location location) {

            try {

                ((CustomLandingActivity) getActivity()).locationReceived = true;
                handler.removeCallbacks(lastLocationTask);

                if (location != null) {
                    lastLocation = location;
                } else {
                    lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                }

                if (apiClient.isConnected()) {
                    stopLocationUpdates();
                }

                Log.i(BaseActivity.logTag, "Location" + location.getLatitude() + " "
                        + location.getLongitude());

                stopLocationUpdates();
                loadRestaurantsByLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
        }

        /**
         * Callback from the LocationFinder fallback. Only the first fix stops the finder, cancels
         * the timer and searches; duplicate fixes only cancel the timer again.
         */
        @Override
        public void onLocationFound(Location location) {
            ((CustomLandingActivity) getActivity()).locationReceived = true;
            if (!gpsLocated) {
                locationAvailable = true;
                gpsLocated = true;
                locationFallback.stopUpdates();
                handler.removeCallbacks(lastLocationTask);
                lastLocation = location;
                Log.i(BaseActivity.logTag, "Location GPS Support" + location.getLatitude() + " "
                        + location.getLongitude());
                loadRestaurantsByLocation();
            } else {

                handler.removeCallbacks(lastLocationTask);

            }
        }

        /**
         * Takes whatever location the finder returns immediately and arms the timer. If the finder
         * is not listening, for example because no provider is available, the timer is cancelled
         * and the one-second timeout searches without coordinates instead.
         */
        public void startFallbackLocation(int timeout) {

            lastLocation = locationFallback.requestLocation();

            handler.postDelayed(lastLocationTask, timeout);

            if (!locationFallback.isListening()) {

                handler.removeCallbacks(lastLocationTask);
                ((CustomLandingActivity) getActivity()).scheduleLocationTimeout();
                visibleRestaurants = new ArrayList<Restaurant>();

            }

        }

        /**
         * Passing true hides the loader and false shows it; the activity passes false before
         * retrying location after the settings screen.
         */
        public void refreshTracking(boolean restore) {

            if (restore) {
                ListLoadingAnimator.getInstance().hideLoader(getActivity(), ((CustomLandingActivity) getActivity()).landingFragment, false, "custom");
            } else {
                ListLoadingAnimator.getInstance().showLoader(getActivity(), ((CustomLandingActivity) getActivity()).landingFragment, ((CustomLandingActivity) getActivity()).robotoRegular, "custom");
            }

        }

        /**
         * Records the task name and coordinates first so a re-initialisation can repeat the call.
         * If the last service call has expired, it initialises instead of searching. Otherwise any
         * running search is cancelled and a new one starts. Null coordinates, as sent by the
         * timeout, search by landing and country only; otherwise both are trimmed, so " -34.6 "
         * becomes "-34.6".
         */
        public void searchRestaurants(String latitude, String longitude) {

            ((CustomLandingActivity) getActivity()).lastTaskName = "mTaskRestaurants";
            this.latitude = latitude;
            this.longitude = longitude;

            if (AppPreferences.isLastServiceCallExpired(getActivity())) {
                ((CustomLandingActivity) getActivity()).initApplication();
            } else {
                if (searchTask != null)
                    searchTask.cancel(true);

                String lat = null;
                String lng = null;
                if (latitude != null && longitude != null) {
                    lat = latitude.trim();
                    lng = longitude.trim();
                }

                // Each payment flag needs both the session setting and the matching boolean
                // resource to be true.
                final boolean newCategoriesEnabled = ((CustomLandingActivity) getActivity()).session.hasNewCategoriesEnabled();
                final boolean supportsVisaCheckout = ((CustomLandingActivity) getActivity()).session
                        .getVisaNetItem(AppPreferences.isProd(getContext())).isEnabled() && getResources().getBoolean(R.bool.visa_net_enabled);
                final boolean supportsEdenred = ((CustomLandingActivity) getActivity()).session
                        .getEdenredItem(AppPreferences.isProd(getContext())).isEnabled() && getResources().getBoolean(R.bool.edenred_enabled);
                final boolean isSiteHiddenInApp = getResources().getBoolean(R.bool.site_hidden_in_app);
                final boolean isPaysInApp = getResources().getBoolean(R.bool.pays_in_app);
                final boolean supportsDecidir = ((CustomLandingActivity) getActivity()).session.isDecidirEnabled() && getResources().getBoolean(R.bool.decidir_enabled);
                searchTask = new SearchRestaurantsTask(getActivity(), newCategoriesEnabled);
                searchTask.setCallback(searchCallback);
                // The task takes its arguments by position: coordinates, country id, two nulls,
                // landing id, then the feature flags, so the order must match what the task reads.
                searchTask.execute(lat, lng, Long.valueOf(((CustomLandingActivity) getActivity()).countryId), null, null, ((CustomLandingActivity) getActivity()).landingId,
                        supportsVisaCheckout, supportsEdenred, ((CustomLandingActivity) getActivity()).session.isFeaturedProductsEnabled(),
                        isSiteHiddenInApp, isPaysInApp, supportsDecidir);
            }

        }

        /**
         * Empties the existing adapter in place; a null adapter means nothing has been shown yet.
         */
        public void clearRestaurants() {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }

        }

        /**
         * Orders rows as delivery restaurants, then a synthetic label row, then pickup-only
         * restaurants, keeping response order within each group. For example, A delivers, B is
         * pickup-only and C delivers gives A, C, the label, B. It also rebuilds the header, marks
         * stamp rows and attaches or refreshes the adapter.
         */
        @SuppressLint("DefaultLocale")
        private void populateList() {

            ArrayList<Restaurant> deliveryRestaurants = new ArrayList<Restaurant>();
            ArrayList<Restaurant> onlyPickup = new ArrayList<Restaurant>();

            for (Restaurant restaurant : restaurants) {
                if (restaurant.isDeliversToCoordinates()) {
                    deliveryRestaurants.add(restaurant);
                }
            }
            for (Restaurant restaurant : restaurants) {
                if (!restaurant.isDeliversToCoordinates()) {
                    onlyPickup.add(restaurant);
                }
            }


            // The previous header is removed first, so repeated searches do not stack headers
            // above the list.
            if (headerView != null) {
                getListView().removeHeaderView(headerView);
            }

            headerView = getActivity().getLayoutInflater().inflate(R.layout.custom_landing_header, getListView(), false);

            if (headerView != null) {
                getListView().addHeaderView(headerView);
            }

            ImageView background = (ImageView) headerView.findViewById(R.id.header_background);
            final ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.header_progress_bar);
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), PorterDuff.Mode.SRC_IN);
            TextView messageLbl = (TextView) headerView.findViewById(R.id.header_message_text);
            Button retryBtn = (Button) headerView.findViewById(R.id.header_button);
            RelativeLayout messageLlayout = (RelativeLayout) headerView.findViewById(R.id.header_message_layout);

            String url = WebClient.URL_LANDINGS_IMAGES + ((CustomLandingActivity) getActivity()).countryCode + "/"
                    + ((CustomLandingActivity) getActivity()).backgroundFileName;
            progressBar.setVisibility(View.VISIBLE);

            Picasso.with(getContext()).load(url).into(background, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                }
            });

            // With no delivery restaurants the header carries a message. After the location
            // timeout it is the location-disabled text with the settings label that onGoHome acts
            // on; otherwise it is the no-restaurants text with the landing name.
            if (deliveryRestaurants.isEmpty()) {
                if (!((CustomLandingActivity) getActivity()).showLocationSettings) {

                    messageLlayout.setVisibility(View.VISIBLE);
                    messageLbl.setText(getString(R.string.location_disabled));
                    retryBtn.setText(getString(R.string.location_settings_button));

                } else {

                    messageLlayout.setVisibility(View.VISIBLE);
                    messageLbl.setText(getString(R.string.no_restaurants_prefix) + "\n"
                            + ((CustomLandingActivity) getActivity()).landingName + " " + getString(R.string.no_restaurants_suffix));

                }
            } else {
                restaurantList.getRestaurants().addAll(deliveryRestaurants);
            }

            if (!onlyPickup.isEmpty()) {

                // The label row is a blank Restaurant whose landing header is set; later code
                // recognises label rows by a non-null landing header.
                Restaurant onlyPickupLabel = new Restaurant();
                onlyPickupLabel.setLandingHeader(getString(R.string.pickup_only_header));
                restaurantList.getRestaurants().add(onlyPickupLabel);
                restaurantList.getRestaurants().addAll(onlyPickup);

            }

            // The same list instance is cleared and refilled when it already exists.
            if (visibleRestaurants == null) {
                visibleRestaurants = new ArrayList<Restaurant>();
            } else {
                visibleRestaurants.clear();
            }

            boolean addedStamps = false;
            // A real row gets a stamp mark when stamps are enabled for the session and the
            // restaurant has stamps, unless its state is ABANDONED with an average of 0 or less.
            // For example, ABANDONED with average 2 is marked, ABANDONED with 0 is not, and any
            // other state is marked.
            for (Restaurant restaurant : restaurantList.getRestaurants()) {
                if (restaurant.getLandingHeader() == null && ((CustomLandingActivity) getActivity()).session.stampsEnabled() && restaurant.getStamps() != null) {
                    if (!restaurant.getStamps().getState().equals("ABANDONED")
                            || (restaurant.getStamps().getState().equals("ABANDONED")
                            && restaurant.getStamps().getAverage() > 0)) {
                        if (restaurant.getMarks() == null) {
                            ArrayList<String> marksList = new ArrayList<>();
                            marksList.add("##stamp");
                            restaurant.setMarks(marksList);
                            addedStamps = true;
                        } else {
                            restaurant.getMarks().add("##stamp");
                            addedStamps = true;
                        }
                    }

                }
                visibleRestaurants.add(restaurant);
            }

            // When any row was marked, a stamp tag is added to the selected country's tag list,
            // unless an equal tag is already there, so the adapter can render the mark. The
            // loyalty texts are filled only when the session has loyalty data.
            if (addedStamps) {
                ArrayList<SpecialTag> tagsList = ((CustomLandingActivity) getActivity()).session.getTagsDictionary().get(
                        ((CustomLandingActivity) getActivity()).session.getSelectedCountry().getCode());

                SpecialTag specialTag = new SpecialTag();

                if (((CustomLandingActivity) getActivity()).session.getLoyalty() != null) {
                    specialTag.setName(getString(R.string.stamps_tag_name));
                    specialTag.setHasStampsTag(getString(R.string.stamps_tag_has_stamps, "@@"));
                    specialTag.setNoStampsTag(getString(R.string.stamps_tag_no_stamps));
                }
                specialTag.setTag("stamp");
                specialTag.setActive(true);

                if (!tagsList.contains(specialTag)) {
                    tagsList.add(specialTag);
                    ((CustomLandingActivity) getActivity()).session.getTagsDictionary().put(((CustomLandingActivity) getActivity()).session.getSelectedCountry().getCode(), tagsList);
                }

            }

            // The adapter is built once with the session, country and fonts, and later searches
            // only swap in the data, currency symbol and logged-in flag.
            if (adapter == null) {

                adapter = new RestaurantListAdapter2(getActivity(), visibleRestaurants,
                        ((CustomLandingActivity) getActivity()).selectedCountry.getCurrency(), this,
                        ((CustomLandingActivity) getActivity()).session.getUserHash() == null ? false : true,
                        ((CustomLandingActivity) getActivity()).selectedCountry.getCode(),
                        ((CustomLandingActivity) getActivity()).session.getSpecialTag(),
                        ((CustomLandingActivity) getActivity()).robotoLight, ((CustomLandingActivity) getActivity()).robotoRegular, ((CustomLandingActivity) getActivity()).robotoMedium);

            } else {

                adapter.updateData(visibleRestaurants, ((CustomLandingActivity) getActivity()).session.getCurrencySymbol(),
                        ((CustomLandingActivity) getActivity()).session.getUserHash() == null ? false : true);
            }

            getListView().setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (AppPreferences.isAmplitudeEnabled(getActivity())) {
                EventTracker.getInstance().trackInitialPage(((CustomLandingActivity)getActivity()).session,
                        "Custom Landing",
                        ((CustomLandingActivity)getActivity()).landingLink,
                        getActivity().getApplicationContext());
            }

            // An empty list stays hidden and, unlike the other branch, this branch does not hide
            // the loader.
            if (restaurantList.getRestaurants().size() == 0) {
                getListView().setVisibility(View.GONE);
            } else {

                if (restaurantList.getRestaurants().size() <= 3) {

                    float returnValue = ((CustomLandingActivity) getActivity()).display.getHeight()
                            - (((CustomLandingActivity) getActivity()).displayMetrics.density * 125.0F);

                    FrameLayout.LayoutParams indetermidenateParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                    indetermidenateParams.setMargins(0, (int) returnValue, 0, 0);

                }
                // Shows the list and removes the loader once rows exist.
                getListView().setVisibility(View.VISIBLE);
                ListLoadingAnimator.getInstance().hideLoader(getActivity(), ((CustomLandingActivity) getActivity()).landingFragment, false, "custom");

            }
        }

        private ServiceTaskCallback<UpdateFavoriteResult> favoriteCallback = new ServiceTaskCallback<UpdateFavoriteResult>() {

            @Override
            public void onSuccess(UpdateFavoriteResult response) {
                handleFavoriteResult(response);
            }

            // A failed favorite update shows dialog 59 without hiding any loader; exceptions from
            // showing it are printed.
            @Override
            public void onFail() {
                try {
                    getActivity().showDialog(59);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Re-initialisation is followed by a replay of the favorite update, because
            // lastTaskName was set to the favorite task name.
            @Override
            public void onRefreshToken() {
                ((CustomLandingActivity) getActivity()).initApplication();
            }
        };

        /**
         * The restaurant and checked state of the last toggle, kept for the replay in
         * onTrackingFinished and for tracking the result.
         */
        Restaurant favoriteRestaurant = null;
        boolean favoriteValue = false;

        /**
         * A responseCode of 0 is only logged; any other response counts as success and is tracked
         * with the stored restaurant and value when Appboy is in use.
         */
        public void handleFavoriteResult(UpdateFavoriteResult response) {

            if(response != null && response.responseCode == 0)
                ((CustomLandingActivity)getActivity()).logEvent("UpdateFavorites", "");
            else {
                if(AppPreferences.isUsesAppboy(getContext()))
                    AppboyTracker.logRestaurantFavorite((CustomLandingActivity) getActivity(), favoriteValue, favoriteRestaurant);
            }

        }

        /**
         * Called by the adapter when a favorite toggle changes.
         */
        @Override
        public void onRestaurantChecked(Restaurant restaurant, boolean isChecked) {
            updateFavorite(restaurant, isChecked);

        }

        /**
         * Records the task name and toggle first so a re-initialisation can repeat it, then either
         * re-initialises for an expired call or sends the update for this restaurant.
         */
        private void updateFavorite(Restaurant restaurant, boolean isChecked) {

            ((CustomLandingActivity) getActivity()).lastTaskName = "mTaskGetMyUpdateFavorite";
            favoriteRestaurant = restaurant;
            favoriteValue = isChecked;

            if (AppPreferences.isLastServiceCallExpired(getActivity())) {
                ((CustomLandingActivity) getActivity()).initApplication();
            } else {
                favoriteTask = new UpdateFavoriteTask(getActivity(), isChecked);
                favoriteTask.setCallback(favoriteCallback);
                favoriteTask.execute(favoriteRestaurant.getId());
            }

        }

        /**
         * Position 0 is the header view, so a tap at position p maps to adapter row p − 1, and
         * header taps are ignored. Label rows have a non-empty landing header and are ignored too.
         * A restaurant opens directly only when it is not closed (opened value 2), not pickup-only
         * and its delivery time does not mention "horas"; otherwise dialog 78 explains why and
         * offers to open it anyway.
         */
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {

            RestaurantListAdapter2 adapter = this.adapter;
            int mPosition = position;

            if (mPosition != 0) {

                selectedRestaurant = adapter.getRestaurant(mPosition - 1);

                if (!navigationPending) {
                    if (selectedRestaurant.getLandingHeader() == null
                            || selectedRestaurant.getLandingHeader().equals("")) {
                        if (selectedRestaurant.getOpened() != 2 && selectedRestaurant.deliveryTypeEnum != Restaurant.DeliveryType.PICK_UP && !selectedRestaurant.getDeliveryTime().contains("horas")) {
                            navigationPending = true;
                            openRestaurant(selectedRestaurant);
                        } else {
                            ((CustomLandingActivity) getActivity()).showDialog(78);
                        }

                    }
                }
            }
        }

        /**
         * Starts the detail screen with the session, the restaurant, an arrival label and whether
         * it is pickup-only here, using request code 8.
         */
        public void openRestaurant(Restaurant restaurant) {

            if (AppPreferences.isUsesAppboy(getActivity().getApplicationContext())) {
                AppboyTracker.getInstance();
                AppboyTracker.logRestaurantViewed(getActivity(), restaurant);
            }

            Intent intent = new Intent(getActivity(), RestaurantDetailActivity.class);

            intent.putExtra("extra_session", ((CustomLandingActivity) getActivity()).session);
            intent.putExtra("extra_restaurant", restaurant);
            intent.putExtra("restaurant_arrival", "Listing Link");

            intent.putExtra("is_only_for_pickup", !restaurant.isDeliversToCoordinates());

            startActivityForResult(intent, 8);

        }

    }

    /**
     * Back always leaves for the home screen instead of returning to the previous activity.
     */
    @Override
    public void onBackPressed() {
        applyLoginResult();
    }

    /**
     * Click handler for the header and message button. Its text decides what happens: the
     * location-settings label opens the system location settings with request code 15, and any
     * other text goes home.
     */
    public void onGoHome(View v) {

        Button theButton = ((Button) v);

        if (theButton.getText().equals(getString(R.string.location_settings_button))) {
            Intent enableGPSIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(enableGPSIntent, 15);
        } else {
            applyLoginResult();
        }

    }

    /**
     * Clears the landing mark on the session, passes it to the home screen and finishes this
     * activity so back does not return here.
     */
    public void applyLoginResult() {
        AppPreferences.setLanguage(this, getString(R.string.language));
        Intent intent = new Intent(this, HomeActivity.class);

        session.setCameFromCustomLanding(false);

        intent.putExtra("extra_session", session);
        startActivity(intent);

        finish();
    }

    /**
     * Returns true only when Play Services reports SUCCESS, and keeps playServicesMissing as its
     * inverse for the locating paths.
     */
    private boolean startTracking() {

        boolean result = true;

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            playServicesMissing = true;
            result = false;
            Log.i(BaseActivity.logTag, "Google Play Services MISSING");
        } else {
            playServicesMissing = false;
            Log.i(BaseActivity.logTag, "Google Play Services SUCCESS");
        }

        return result;

    }

    /**
     * After 1000 ms, if no fix arrived, it marks location as unavailable and searches without
     * coordinates. With no coordinates, populateList shows the location-disabled header and
     * settings button. Exceptions in the delayed run are printed.
     */
    private void scheduleLocationTimeout() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                try {
                    if (!locationReceived) {
                        showLocationSettings = false;
                        landingFragment.searchRestaurants(null, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 1000);

    }

    /**
     * Empty or null dates count as started, and so does a parse failure, because the default stays
     * true. Otherwise the landing has started when the parsed time is before now.
     */
    private boolean isStarted(String startingDate) {

        boolean isStarted = true;

        try {
            if (startingDate != null && !startingDate.equals("")) {

                Calendar currentCalendar = Calendar.getInstance();

                Calendar startingCalendar = parseDate(startingDate);
                isStarted = startingCalendar.before(currentCalendar);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isStarted;

    }

    /**
     * Same defaults as isStarted: missing or unparsable dates never expire, and a parsed date must
     * lie after now.
     */
    private boolean isNotExpired(String endDate) {

        boolean isNotExpired = true;

        try {

            if (endDate != null && !endDate.equals("")) {

                Calendar currentCalendar = Calendar.getInstance();

                Calendar endCalendar = parseDate(endDate);
                isNotExpired = endCalendar.after(currentCalendar);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isNotExpired;

    }

    /**
     * Expects a date, a T and a time, in that order. A trailing Z is removed and the values are
     * read in the device's default time zone. The month is shifted to Calendar's zero-based index,
     * so 03 becomes 2. Milliseconds keep their current value. Input without a T or with fewer than
     * three parts throws, and both callers catch that.
     */
    public Calendar parseDate(String date) {

        Calendar schedule = Calendar.getInstance();

        date = date.replace("Z", "");

        String[] dateTime = date.split("T");
        String[] datePortion = dateTime[0].split("-");
        String[] timePortion = dateTime[1].split(":");

        int year = Integer.parseInt(datePortion[0]);
        int month = Integer.parseInt(datePortion[1]) - 1;
        int day = Integer.parseInt(datePortion[2]);

        int hour = Integer.parseInt(timePortion[0]);
        int minutes = Integer.parseInt(timePortion[1]);
        int int_seconds = Integer.parseInt(timePortion[2]);

        schedule.set(Calendar.YEAR, year);
        schedule.set(Calendar.MONTH, month);
        schedule.set(Calendar.DAY_OF_MONTH, day);
        schedule.set(Calendar.HOUR_OF_DAY, hour);
        schedule.set(Calendar.MINUTE, minutes);
        schedule.set(Calendar.SECOND, int_seconds);

        return schedule;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the location settings screen opened by onGoHome comes back as a cancelled
        // result, so this branch retries locating when location now appears usable.
        if (15 == requestCode && resultCode == Activity.RESULT_CANCELED) {

            if (Build.VERSION.SDK_INT < 19) {

                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // Before API 19 a retry happens only when the network provider is on and GPS is
                // off; any other combination leaves the screen as it is.
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    showLocationSettings = true;
                    landingFragment.refreshTracking(false);

                    if (playServicesMissing) {
                        landingFragment.startFallbackLocation(ApiConfig.timeoutMillis);
                    } else {
                        // A connected client gets a new update request and a new fallback timer;
                        // otherwise any updates are removed and nothing is retried.
                        if (landingFragment.apiClient.isConnected() && !landingFragment.apiClient.isConnecting()) {
                            landingFragment.requestLocationUpdates();
                            landingFragment.handler.postDelayed(landingFragment.lastLocationTask, ApiConfig.timeoutMillis);
                        } else {
                            landingFragment.stopLocationUpdates();
                        }
                    }
                }

            } else {

                // Stays 0 if the setting is missing. LOCATION_MODE_OFF is also 0, so neither case
                // matches any branch and nothing is retried.
                int locationMode = 0;
                try {
                    locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }

                switch (locationMode) {
                    // All three enabled modes retry in the same way: show the loader, then use the
                    // fallback finder or the fused path depending on Play Services.
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:

                        showLocationSettings = true;
                        landingFragment.refreshTracking(false);

                        if (playServicesMissing) {
                            landingFragment.startFallbackLocation(ApiConfig.timeoutMillis);
                        } else {
                            landingFragment.startLocating();
                        }
                        break;
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:

                        showLocationSettings = true;
                        landingFragment.refreshTracking(false);

                        if (playServicesMissing) {
                            landingFragment.startFallbackLocation(ApiConfig.timeoutMillis);
                        } else {
                            landingFragment.startLocating();
                        }
                        break;
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:

                        showLocationSettings = true;
                        landingFragment.refreshTracking(false);

                        if (playServicesMissing) {
                            landingFragment.startFallbackLocation(ApiConfig.timeoutMillis);
                        } else {
                            landingFragment.startLocating();
                        }
                        break;
                }

            }

        } else {
            // Every other result is expected to carry an updated "extra_session", such as the
            // return from RestaurantDetailActivity, request 8.
            if (data != null && data.hasExtra("extra_session")) {
                session = (Session) data.getSerializableExtra("extra_session");
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    ///////////////////////////
    // Custom Landing Dialog //
    ///////////////////////////

    Dialog promoDialog;

    /**
     * The framework reuses the dialog built in onCreateDialog, so it is configured again for each
     * showing to reflect the currently selected restaurant.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 78:

                promoDialog = dialog;
                configureDialog(dialog);

                break;

        }

    }

    /**
     * Fills dialog 78 from selectedRestaurant, which must be set by a list tap first. The message
     * is the first match among: closed without pre-order, closed with pre-order, pickup-only, and
     * a delivery time mentioning "horas". If none match, the layout's own text stays. Yes opens
     * the restaurant anyway; No only dismisses.
     */
    public void configureDialog(Dialog dialog) {

        promoDialog = dialog;
        promoDialog.setCancelable(true);
        promoDialog.setContentView(R.layout.dialog_custom_landing);

        TextView title = (TextView) promoDialog.findViewById(R.id.dialog_title);
        title.setText(getString(R.string.restaurant_dialog_title));
        title.setTypeface(robotoMedium);

        TextView subtitle = (TextView) promoDialog.findViewById(R.id.dialog_message);
        subtitle.setTypeface(robotoRegular);

        if (!landingFragment.selectedRestaurant.isAcceptsPreOrder() && landingFragment.selectedRestaurant.getOpened() == 2) {
            subtitle.setText(getString(R.string.restaurant_closed));
        } else if (landingFragment.selectedRestaurant.isAcceptsPreOrder() && landingFragment.selectedRestaurant.getOpened() == 2) {
            subtitle.setText(getString(R.string.restaurant_preorder));
        } else if (landingFragment.selectedRestaurant.deliveryTypeEnum == Restaurant.DeliveryType.PICK_UP) {
            subtitle.setText(getString(R.string.restaurant_pickup_only));
        } else if (landingFragment.selectedRestaurant.getDeliveryTime().contains("horas")) {
            subtitle.setText(getString(R.string.delivery_time_prefix) + " "
                    + landingFragment.selectedRestaurant.getDeliveryTime() + " " + getString(R.string.delivery_time_suffix));
        }

        final Button buttonYes = (Button) promoDialog.findViewById(R.id.button_yes);
        buttonYes.setText(getString(R.string.dialog_yes));
        buttonYes.setTypeface(robotoRegular);
        buttonYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                promoDialog.dismiss();

                // Set here as well, because the dialog path skips the flag set in onListItemClick.
                landingFragment.navigationPending = true;
                landingFragment.openRestaurant(landingFragment.selectedRestaurant);
            }

        });

        final Button buttonNo = (Button) promoDialog.findViewById(R.id.button_no);
        buttonNo.setText(getString(R.string.dialog_no));
        buttonNo.setTypeface(robotoRegular);
        buttonNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                promoDialog.dismiss();
            }

        });

    }

    /**
     * Only id 78 is built here, as a dialog without a title bar; every other id goes to the base
     * activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        if (78 == id) {
            promoDialog = new Dialog(this);
            promoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            configureDialog(promoDialog);
            dialog = promoDialog;

        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;

    }

    @Override
    protected void onStart() {

        super.onStart();

    }

    @Override
    public void onResume() {

        super.onResume();
        // Re-enables list taps when the user comes back, for example from the detail screen.
        landingFragment.navigationPending = false;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handles the prompt made with request code 200 in requestLocationUpdates. When permission is
     * granted, it shows the loader and requests fused updates directly; the next fix starts the
     * search. When it is denied or cancelled, it leaves for the home screen and shows a short
     * message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 200: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ListLoadingAnimator.getInstance().showLoader(this, landingFragment,
                            robotoRegular, "customlanding");

                    LocationServices.FusedLocationApi.requestLocationUpdates(landingFragment.apiClient,
                            landingFragment.locationRequest, landingFragment);

                } else {

                    onBackPressed();
                    Toast.makeText(this, getString(R.string.location_permission_denied), Toast.LENGTH_SHORT).show();

                }
            }
        }
    }
}
