/*
 * Drives the home screen: a nested list fragment works out the user's country and city from the
 * last known location, loads restaurants for it, and fills two horizontal pagers with banners and
 * featured products. locateUser picks one of two paths from the session mode: a reverse-geocoding
 * task whose address components go to CityResolver, or a server city search. Server searches
 * answer through handleServerResult, keyed by the token string passed to the search. Both paths
 * end in loadSelectedCity, loadCities, loadRestaurants or a city or address picker on the
 * activity. setupBanners must run before loadFeaturedProducts, which ends by showing the
 * restaurant list. The fragment reaches the shared session and the activity's views by casting
 * getActivity() to HomeActivity, so it must be attached when these callbacks run.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.activities.swipefragments.SwipeFragment2;
import com.privodex.model.Address;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.banner.Banner;
import com.privodex.model.banner.FeaturedProduct;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.googlemaps.AddressComponent;
import com.privodex.services.googlemaps.GoogleFindCountryTask;
import com.privodex.services.googlemaps.GoogleFindLocationResult;
import com.privodex.services.googlemaps.GoogleResult;
import com.privodex.utils.CustomViewPager;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.FlagPair;
import com.privodex.utils.CityResolver;
import com.privodex.utils.Pair;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.RestaurantGroups;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import unnamed.R;
import unnamed.BannerDisplayListener;
import unnamed.ServerCallback;
import unnamed.ListLoadingAnimator;
import unnamed.ServerCitiesController;
import unnamed.LocationFinder;
import unnamed.CategoryAdapter;
import unnamed.PaymentMethodAdapter2;
import unnamed.Listeners;
import unnamed.RestaurantListeners;
import unnamed.IndexListeners;
import unnamed.AnalyticsTracker;

/**
 * Activity that owns the home screen views; the nested fragment reads and changes its private
 * fields (overlayLayout, progressLayout, cancelButton, logoView, drawerLayout, session) directly,
 * because a nested class can reach the private members of its enclosing class.
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, Listeners.ItemCallback {


    private ImageView logoView;

    private RelativeLayout overlayLayout;
    public TextView cityText;
    Button searchAddressButton;
    Button selectcityButton;
    Button applyButton;
    Button cancelButton;
    Button deliverItHereButton;
    Button deliverItHereButton2;

    Button clearFoodButton;
    TextView addressView;
    TextView titleText;
    TextView subtitleText;
    TextView messageText;
    TextView hintText;
    static boolean bannerPosition = false;
    /**
     * Static, so it is shared by every instance; the geocoding failure handler sets it to true
     * before it asks for a new location.
     */
    static boolean alternateFlow = false;

    /**
     * Passed as the callback to every ServerCitiesController search started here, so server
     * answers come back into its handleServerResult.
     */
    RestaurantListFragment homeFragment;
    /**
     * Both pager adapters are built on this manager, so it must be set before setupBanners or
     * loadFeaturedProducts runs.
     */
    FragmentManager fragmentManager;
    private DrawerLayout drawerLayout;
    int actionBarHeight = 0;

    public SwitchCompat discountSwitch;
    public SwitchCompat deliverySwitch;
    boolean isDrawerOpen = false;
    /**
     * Set back to false in both the success and the failure handler of the country task, whatever
     * their outcome.
     */
    boolean gpsOn = false;

    public RelativeLayout headerLayout;
    RelativeLayout contentLayout;
    RelativeLayout footerLayout;
    FrameLayout bannerFrame;
    RelativeLayout progressLayout;

    boolean hasCity;

    /**
     * Home list fragment that takes location, server, banner and list callbacks. Its flags record
     * how far the country and city resolution has gone, and the callbacks read them.
     */
    public static class RestaurantListFragment extends SwipeFragment2 implements AbsListView.OnScrollListener,
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
            BannerDisplayListener, ServerCallback, LocationFinder.LocationCallback,
            RestaurantListeners.RestaurantListener, IndexListeners.IndexListener {
        /**
         * Static adapters and counts are shared by all instances of the fragment; the adapters'
         * getCount reads the counts, so each count must be written before its adapter is notified.
         */
        private static PagerAdapter featuredAdapter2;
        private static PagerAdapter bannerAdapter;
        private static int featuredCount = 0;
        private static int bannerCount = 0;

        public int selectedIndex = 0;

    	public boolean isBlocked = false;
    	
        String lastSearch = "";
        boolean citiesLoaded = false;
        boolean countryLoaded = false;
        /**
         * Set to true whenever a reverse-geocoding task or a server-only city search is started.
         */
        boolean cityRequested = false;
        /**
         * Counts reverse-geocoding failures while no restaurants are shown; at three the failure
         * handler stops retrying and opens a saved address or the city picker.
         */
        int retryCount = 0;
        boolean chainSearchDone = false;

        ArrayList<Banner> banners;
        ArrayList<FeaturedProduct> featuredProducts;
        String cityName;
        ArrayList<Restaurant> nearbyRestaurants = new ArrayList<>();
        public boolean gpsEnabled = false;
        public ArrayList<Pair<TextView, SwitchCompat>> filterChecks = new ArrayList<>();

        private CustomViewPager featuredPager;
        private GoogleFindCountryTask countryTask;
        /**
         * Set to true when the server answers with the "log" token.
         */
        boolean isFilterDirty = false;

        private RelativeLayout bannerLayout;
        private RelativeLayout bannerLayout2;
        /**
         * Each end flag is reset to false, together with its index, just before its rotation is
         * scheduled again.
         */
        boolean bannerAtEnd = false;
        Handler bannerHandler = new Handler();
        boolean featuredAtEnd = false;
        Handler featuredHandler = new Handler();
        private CustomViewPager bannerPager;
        /**
         * The failure handler reads its restaurant count to decide whether to show the cancel
         * button.
         */
        RestaurantGroups pendingResults;

        /**
         * Cleared at the start of each geocoding result, then filled from the long name of the
         * country component; the server-only path sets it from the selected city's country.
         */
        String countryName = "";
        /**
         * Holds the city name the list is filtered by: the second value from CityResolver, or the
         * selected city's name in loadSelectedCity.
         */
        String cityNameFilter = "";
        boolean isCountryResolved = false;

        /**
         * True when the country matched but no city did; loadSelectedCity then shows the city list
         * when no nearby address is found.
         */
        boolean isCityMissing = false;
        boolean countryChanged = false;

        Handler locationHandler = new Handler();

        /**
         * Reset to false at the start of each locateUser call.
         */
        private boolean isDialogShown = false;

        /**
         * Reset to 0 before banner rotation is scheduled; pageIndex does the same for the featured
         * pager.
         */
        int bannerIndex;
        int pageIndex;

        public CategoryAdapter CategoryAdapter;
        public PaymentMethodAdapter2 paymentAdapter;
        public PaymentMethodAdapter2 savedAdapter;
        public ArrayList<Restaurant> restaurants;
        MenuItem searchMenuItem;
        MenuItem filterMenuItem;
        /**
         * locateUser sends its coordinates and may move it, so it must be set before locateUser
         * runs.
         */
        Location lastLocation;

        /**
         * One page per banner, with the count read from the static bannerCount, so the pager shows
         * whatever count setupBanners wrote last.
         */
        private class BannerPagerAdapter extends FragmentStatePagerAdapter {
            public BannerPagerAdapter(FragmentManager fm) { super(fm); }

            @Override
            public Fragment getItem(int position) {
                // The adapter may destroy off-screen pages and ask for them again, so a fresh page
                // fragment is built for each request and picks its banner from the position.
                return new BannerPageFragment(position);
            }

            @Override
            public int getCount() {
                return bannerCount;
            }
        }

        /**
         * Pager adapter for featured products; its page count comes from the static featuredCount
         * that loadFeaturedProducts sets.
         */
        private class BannerPagerAdapter2 extends FragmentStatePagerAdapter {
            public BannerPagerAdapter2(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                return new FeaturedProductPageFragment(position);
            }

            @Override
            public int getCount() {
                return featuredCount;
            }

            @Override
            public float getPageWidth(int position) {
                // With three products each page takes 85% of the pager width, so part of the next
                // page shows at the edge; with one product the page takes 97%.
                return featuredCount > 1 ? 0.85f : 0.97f;
            }
        }

        /**
         * A Runnable that replays a button animation, so it can be posted to a handler and run
         * later.
         */
        public class ButtonAnimator implements Runnable {
            private Button button;

            @SuppressWarnings ("deprecation")
            public ButtonAnimator(Button button) {
                this.button = button;
                // The loaded animation goes into the enclosing fragment's buttonAnimation field,
                // so building a new animator replaces the animation built by any earlier one.
                buttonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_animation);
                buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @SuppressWarnings ("unused")
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @SuppressWarnings ("unused")
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @SuppressWarnings ("unused")
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
            }

            @Override
            public void run() {
                // Starts the animation stored in the fragment's field on the button this animator
                // holds.
                button.startAnimation(buttonAnimation);
            }
        }

        /**
         * Resets the resolution flags, then takes one of two paths. The geocoding path parses the
         * location into place names and lets CityResolver decide between a country fallback, a
         * city fallback and a full match. The server path asks the city service directly. Any
         * exception is printed and the call ends.
         */
        private void locateUser() {
            try {
               isDialogShown = false;
               countryLoaded = false;

               isCountryResolved = false;
               isCityMissing = false;

                // The geocoding path runs for client-only, client-server, fallback mode, or when
                // no cities mapper mode is set; only a server-only session takes the server path,
                // and any other mode does nothing.
                if (((HomeActivity)getActivity()).session.isClientOnly() || ((HomeActivity)getActivity()).session.isClientServer() || ((HomeActivity)getActivity()).session.isFallbackMechaniscmActivated() || ((HomeActivity)getActivity()).session.getCitiesMapperMode() == null || ((HomeActivity)getActivity()).session.getCitiesMapperMode().equals("")) {
                    ((HomeActivity)getActivity()).lastTaskName = "googleTask";

                    // When the last service call has expired, the app is initialised again and no
                    // geocoding is done in this call.
                    if (AppPreferences.isLastServiceCallExpired(getContext())) {
                        ((HomeActivity)getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
                    } else {
                        // The task runs with no dialog and gets latitude and longitude as strings.
                        countryTask = new GoogleFindCountryTask(getActivity(), JSONClient.DialogType.NONE);
                        countryTask.execute(String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
                        cityRequested = true;
                        countryTask.setCallback(new ServiceTaskCallback() {
                            // A token refresh request starts the app initialisation again instead
                            // of handling a result.
                            @Override
                            public void onRefreshToken()
                            {
                                ((HomeActivity)getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
                            }

                            @Override
                            public void onSuccess(Object result)
                            {
                                applyGoogleResult((GoogleFindLocationResult)result);
                            }

                            // Walks every address component of every result and collects place
                            // names, moves the location off water if needed, then uses the two
                            // flags from CityResolver to pick the next step.
                            public void applyGoogleResult(GoogleFindLocationResult result)
                            {
                                try {
                                    Log.i(BaseActivity.logTag, "OnSuccess de Google");

                                    ((HomeActivity)getActivity()).gpsOn = false;
                                    countryName = "";

                                    // Local variable that hides the fragment field of the same
                                    // name; the field is left as it was.
                                    String cityName = "";
                                    String neighbourhood = "";
                                    String suburb = "";
                                    String state = "";
                                    String municipality = "";
                                    String nearestStreet = "";

                                    // Only the "Candiles" match sets this, so after it later
                                    // locality components are ignored. Any other locality
                                    // overwrites cityName, so the last one wins: localities "A"
                                    // then "B" give cityName "B" and politicalCities [A, B].
                                    boolean cityLoaded = false;
                                    ArrayList<String> politicalCities = new ArrayList<>();

                                    for (GoogleResult aux2 : result.getResults()) {
                                        for (AddressComponent aux3 : aux2.getAddress_components()) {
                                            ArrayList<String> typeArray = aux3.getTypes();
                                            // A nearest-ground value is kept only when the result
                                            // is flagged as water; it is later split on '#' into
                                            // latitude and longitude.
                                            if (typeArray.contains("route")) {
                                                if (result.isWater()) {
                                                    nearestStreet = result.getNearestGroundCoordinates();
                                                }
                                            }

                                            if (typeArray.contains("locality") && typeArray.contains("political") && !cityLoaded) {
                                                if (aux3.getShort_name().equals("Candiles")) {
                                                    cityName = "Candiles";
                                                    cityLoaded = true;
                                                } else if (aux3.getShort_name().equals("CCS")) {
                                                    // "CCS" becomes "Caracas" but, unlike the general
                                                    // case, is not added to politicalCities.
                                                    cityName = "Caracas";
                                                } else {
                                                    cityName = aux3.getShort_name();
                                                    politicalCities.add(aux3.getShort_name());
                                                }
                                            }

                                            // These checks overwrite on every match, so the last
                                            // component of each type across all results is kept;
                                            // state, municipality and country take the long name,
                                            // the others the short name.
                                            if (typeArray.contains("neighborhood") && typeArray.contains("political")) {
                                                neighbourhood = aux3.getShort_name();
                                            }

                                            if (typeArray.contains("sublocality") && typeArray.contains("political")) {
                                                suburb = aux3.getShort_name();
                                            }

                                            if (typeArray.contains("country") && typeArray.contains("political")) {
                                                countryName = aux3.getLong_name();
                                            }

                                            if (typeArray.contains("administrative_area_level_1") && typeArray.contains("political")) {
                                                state = aux3.getLong_name();
                                            }

                                            if (typeArray.contains("administrative_area_level_2") && typeArray.contains("political")) {
                                                municipality = aux3.getLong_name();
                                            }
                                        }
                                    }

                                    // The result is passed to CityResolver as its third argument.
                                    String finalLocality = resolveCityName(politicalCities);
                                    // Both "United States" and "Mexico" are replaced by "México"
                                    // before the country is matched against the session's
                                    // countries.
                                    if (countryName.equals("United States") || countryName.equals("Mexico")) {
                                        countryName = "México";
                                    }

                                    // CityResolver gets the names as a list by position: country,
                                    // city, neighbourhood, suburb, state, municipality, so this
                                    // order must be kept.
                                    ArrayList<String> localities = new ArrayList<>();
                                    localities.add(countryName);
                                    localities.add(cityName);
                                    localities.add(neighbourhood);
                                    localities.add(suburb);
                                    localities.add(state);
                                    localities.add(municipality);

                                    Pair<FlagPair, String> resolved = CityResolver.resolveCity(localities, ((HomeActivity)getActivity()).session.getAvailableCuntries(), finalLocality);
                                    // The point lies on water: move it to the nearest ground coordinates ("lat#lng")
                                    if (result.isWater()) {
                                        // If either part is missing or not a number, parsing
                                        // throws, the catch below prints it, and no further step
                                        // runs for this result.
                                        String[] aux = nearestStreet.split("#");
                                        lastLocation.setLatitude(Double.parseDouble(aux[0]));
                                        lastLocation.setLongitude(Double.parseDouble(aux[1]));
                                    }

                                    // First flag false: save the location, then ask the server
                                    // with the "no_country" token in client-server mode, or open
                                    // the city picker.
                                    if (!resolved.getFirst().getFirstFlag()) {
                                        AppPreferences.saveLocation(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
                                        if (((HomeActivity)getActivity()).session.isClientServer()) {
                                            ServerCitiesController.getInstance().search((HomeActivity)getActivity(), ((HomeActivity)getActivity()).session, String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()), 0L, "", "no_country", ((HomeActivity)getActivity()).homeFragment);
                                        } else {
                                            ((HomeActivity)getActivity()).openSelectCity(true);
                                        }
                                    } else {
                                        // Second flag false: the city is missing. Client-server
                                        // mode asks the server with "no_city", Brazil ("br") opens
                                        // the address search, and other countries load their city
                                        // list.
                                        if (!resolved.getFirst().getSecondFlag()) {
                                            isCityMissing = true;
                                            AppPreferences.saveLocation(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
                                            if (((HomeActivity)getActivity()).session.isClientServer()) {
                                                ServerCitiesController.getInstance().search((HomeActivity)getActivity(), ((HomeActivity)getActivity()).session, String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()), 0L, "", "no_city", ((HomeActivity)getActivity()).homeFragment);
                                            } else if (((HomeActivity)getActivity()).session.getSelectedCountry().getCode().equals("br")) {
                                                ((HomeActivity)getActivity()).openSearchByAddressAux(null, ((HomeActivity)getActivity()).session.getSelectedCountry(), false);
                                            } else {
                                                loadCities(((HomeActivity)getActivity()).session.getSelectedCountry().getId());
                                            }
                                        } else {
                                            // Both flags set: the country is resolved and the
                                            // resolver's name becomes the city filter. The default
                                            // country loads its city list; any other country
                                            // clears the selected city and opens the city picker.
                                            isCountryResolved = true;
                                            cityNameFilter = resolved.getSecond();
                                            AppPreferences.setCityResolved((HomeActivity)getActivity(), true);
                                            if (((HomeActivity)getActivity()).session.getSelectedCountry() != null) {
                                                String defaultCountryCode = getString(R.string.default_country_code);
                                                if (((HomeActivity)getActivity()).session.getSelectedCountry().getCode().equals(defaultCountryCode)) {
                                                    loadCities(((HomeActivity)getActivity()).session.getSelectedCountry().getId());
                                                } else {
                                                    AppPreferences.saveLocation(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
                                                    ((HomeActivity)getActivity()).session.setSelectedCity(null);
                                                    ((HomeActivity)getActivity()).openSelectCity(true);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Errors are only printed, so the screen stays as it was.
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFail() {
                                try
                                {
                                    ((HomeActivity)getActivity()).gpsOn = false;
                                    if (((HomeActivity)getActivity()).overlayLayout.getVisibility() != View.VISIBLE) {
                                        if (restaurants != null && restaurants.size() > 0) {
                                            ((HomeActivity)getActivity()).progressLayout.setVisibility(View.VISIBLE);
                                            // The cancel button is shown only when the pending
                                            // results hold three restaurants or fewer.
                                            if (pendingResults.getRestaurants().size() <= 3) { ((HomeActivity)getActivity()).cancelButton.setVisibility(View.VISIBLE); ((HomeActivity)getActivity()).cancelButton.bringToFront(); }
                                            ((HomeActivity)getActivity()).setNavButtonsEnabled(true);

                                            // While the logo is visible, search and filter are
                                            // disabled and progress is hidden; otherwise both menu
                                            // items are enabled.
                                            if (((HomeActivity)getActivity()).logoView.getVisibility() == View.VISIBLE) {
                                                searchMenuItem.setEnabled(false); filterMenuItem.setEnabled(false);
                                                ((HomeActivity)getActivity()).progressLayout.setVisibility(View.GONE); ((HomeActivity)getActivity()).setNavButtonsEnabled(false);
                                            } else { filterMenuItem.setEnabled(true); searchMenuItem.setEnabled(true); }

                                            ((HomeActivity)getActivity()).showDialog(59);
                                            ((HomeActivity)getActivity()).drawerLayout.a(0);
                                            refreshRestaurants(true, false);
                                        } else {
                                            // Example: on the first and second failures the count
                                            // becomes 1 and then 2, so the loader shows and a new
                                            // location is requested within the configured timeout.
                                            // On the third failure it opens the saved address if
                                            // there is one, otherwise the city picker.
                                            retryCount++;
                                            if (retryCount >= 3) {
                                                if (AppPreferences.getSavedAddress(getActivity()) != null) {
                                                    ((HomeActivity)getActivity()).openSearchByAddressAux(AppPreferences.getSavedAddress(getActivity()), null, false);
                                                } else {
                                                    ((HomeActivity)getActivity()).openSelectCity(true);
                                                }
                                            } else {
                                                ListLoadingAnimator.getInstance().showLoader(getActivity(), ((HomeActivity)getActivity()).homeFragment, ((HomeActivity) getActivity()).robotoRegular, "callgoogleservice");
                                                HomeActivity.alternateFlow = true;
                                                requestLocation(ApiConfig.timeoutMillis);
                                                filterMenuItem.setEnabled(false);
                                                searchMenuItem.setEnabled(false);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }});
                    }
                } else {
                    // The location is saved before the search because the server result handlers
                    // later read it back from preferences.
                    if (((HomeActivity)getActivity()).session.isServerOnly()) {
                        AppPreferences.saveLocation(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
                        cityRequested = true;
                        ((HomeActivity)getActivity()).lastTaskName = "invokeServerCity";
                        ServerCitiesController.getInstance().search((HomeActivity)getActivity(), ((HomeActivity)getActivity()).session, String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()), 0L, "", "server-only", ((HomeActivity)getActivity()).homeFragment);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Handles server answers by token. "no_country", "no_city" and "server-only" match the
         * tokens passed by locateUser's searches. The two "city_country" tokens load restaurants
         * at once, and "error" and "invalid_token" fall back to the city picker or app
         * initialisation.
         */
        @Override
        public void handleServerResult(String token, Session session, boolean success) {
            // On success the returned session replaces the activity's session and the selected
            // city is loaded; on failure the city picker opens.
            if (token.equals("no_country")) {
                if (success) {
                    ((HomeActivity)getActivity()).session = session;
                    loadSelectedCity();
                } else {
                    ((HomeActivity)getActivity()).openSelectCity(true);
                }
            } else if (token.equals("no_city")) {
                // Success clears the missing-city flag so loadSelectedCity loads restaurants
                // instead of the city list.
                if (success) {
                    isCityMissing = false;
                    ((HomeActivity)getActivity()).session = session;
                    loadSelectedCity();
                } else {
                    isCityMissing = true;
                    if (((HomeActivity)getActivity()).session.getSelectedCountry().getCode().equals("br")) {
                        ((HomeActivity)getActivity()).openSearchByAddressAux(null, ((HomeActivity)getActivity()).session.getSelectedCountry(), false);
                    } else if (((HomeActivity)getActivity()).session.getSelectedCountry() != null) {
                        loadCities(((HomeActivity)getActivity()).session.getSelectedCountry().getId());
                    }
                }
            } else if (token.equals("city_country_address")) {
                // Loads restaurants at the nearest saved address, using its zip code.
                Address address = findNearestAddress();
                loadRestaurants(address.getLatitude(), address.getLongitude(), address.getZipCode());
            } else if (token.equals("city_country")) {
                // Loads restaurants at the location saved in preferences, with no zip code.
                Pair<String, String> aux = AppPreferences.getLocation(getActivity());
                loadRestaurants(aux.getFirst(), aux.getSecond(), null);
            } else if (token.equals("server-only")) {
                if (success) {
                    ((HomeActivity)getActivity()).session = session;
                    countryName = session.getSelectedCity().getCountry().getName();
                    // The old country code is read before the new one is saved, so the comparison
                    // below sees the previous country.
                    String savedCountryCode = AppPreferences.getCountryCode(getContext());
                    AppPreferences.saveCountry(getActivity(), session.getSelectedCity().getCountry());
                    AppPreferences.saveCountryCode(getActivity(), session.returnCountryCode());
                    AppPreferences.saveCountryId(getActivity(), session.returnCountryId());
                    AppPreferences.saveCity(getActivity(), session.getSelectedCity());
                    AnalyticsTracker.getInstance().init(getActivity().getApplication(), ((HomeActivity)getActivity()).session);
                    // Saved locations belong to the previous country
                    if (!savedCountryCode.equals("No") && !savedCountryCode.equals(session.returnCountryCode())) {
                        if (((HomeActivity)getActivity()).session.getUserHash() != null && !((HomeActivity)getActivity()).session.getUserHash().equals("")) {
                            ((HomeActivity)getActivity()).session.getMyLocations().clear();
                            loadSavedAddresses();
                        }
                    }
                    loadSelectedCity();
                } else {
                    ((HomeActivity)getActivity()).session.setFallbackMechaniscmActivated(true);
                    locateUser();
                }
            } else if (token.equals("log")) {
                isFilterDirty = true;
                logEvent("ServerCities", "");
            } else if (token.equals("error")) {
                ((HomeActivity)getActivity()).openSelectCity(true);
            } else if (token.equals("invalid_token")) {
                ((HomeActivity)getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
            }
        }

        /**
         * Replaces the banners from the session, clears the featured products and builds a new
         * banner adapter each time. The static count is set before the adapter, so getCount
         * reports the new size.
         */
        @Override
        public void setupBanners(String token, Session session, boolean success) {
            banners = session.getBanner();
            featuredProducts = null;
            ((HomeActivity) getActivity()).session = session;
            bannerCount = banners != null ? banners.size() : 0;
            bannerPager = (CustomViewPager) getListView().findViewById(R.id.banner_pager);
            bannerAdapter = new BannerPagerAdapter(((HomeActivity)getActivity()).fragmentManager);
            bannerPager.setAdapter(bannerAdapter);
            bannerPager.setScrollFactor(1.0);
            // With no banners both the container and the pager are hidden.
            if (bannerCount == 0) {
                bannerLayout.setVisibility(View.GONE);
                bannerPager.setVisibility(View.GONE);
            } else {
                // A deep-link category, discount or chain hides only the banner container; the
                // pager itself is still made visible below.
                if (((HomeActivity)getActivity()).session.getDeepLinkCategory() != null && !((HomeActivity)getActivity()).session.getDeepLinkCategory().equals("")) {
                    bannerLayout.setVisibility(View.GONE);
                } else if (((HomeActivity)getActivity()).session.isDeepLinkDiscount()) {
                    bannerLayout.setVisibility(View.GONE);
                } else if (((HomeActivity)getActivity()).session.getDeepLinkChain() != null && !((HomeActivity)getActivity()).session.getDeepLinkChain().equals("")) {
                    bannerLayout.setVisibility(View.GONE);
                } else {
                    bannerLayout.setVisibility(View.VISIBLE);
                }
                bannerPager.setVisibility(View.VISIBLE);
                setBannerPageListener();
                // Rotation runs only when it is enabled and there are at least two banners;
                // pending callbacks are removed first so an earlier schedule does not advance the
                // pager twice.
                if (((HomeActivity)getActivity()).session.isHomeBannersAutoRotation() && bannerCount > 1) {
                    bannerHandler.removeCallbacks(bannerAdvanceTask);
                    bannerAtEnd = false;
                    bannerIndex = 0;
                    scheduleBannerRotation();
                }
            }
            bannerAdapter.notifyDataSetChanged();
            // Featured products are loaded only after the banners are set up, and that step then
            // shows the restaurant list.
            loadFeaturedProducts();
        }

        /**
         * Needs a selected city in the session. It loads restaurants at the nearest saved address
         * if there is one. Otherwise it loads the city list when the city is missing, or
         * restaurants at the saved location.
         */
        private void loadSelectedCity() {
            cityNameFilter = ((HomeActivity)getActivity()).session.getSelectedCity().getName();
            AppPreferences.setCityResolved(getActivity(), true);
            Address address = findNearestAddress();
            if (address != null) {
                isCountryResolved = true;
                loadRestaurants(address.getLatitude(), address.getLongitude(), address.getZipCode());
            } else {
                if (isCityMissing) {
                    loadCities(((HomeActivity)getActivity()).session.getSelectedCountry().getId());
                } else {
                    isCountryResolved = true;
                    Pair<String, String> aux = AppPreferences.getLocation(getActivity());
                    loadRestaurants(aux.getFirst(), aux.getSecond(), null);
                }
            }
        }

        /**
         * Runs only when featured products are enabled and no deep-link chain is set; in both
         * cases it ends by showing the restaurant list.
         */
        public void loadFeaturedProducts() {
            if (((HomeActivity) getActivity()).session.isFeaturedProductsEnabled() && (((HomeActivity)getActivity()).session.getDeepLinkChain() == null  || ((HomeActivity)getActivity()).session.getDeepLinkChain().equals(""))) {
                ((HomeActivity) getActivity()).applyLoginResult();
                // A non-empty saved filter sets up the list adapter again before the products are
                // read.
                if (!AppPreferences.getSavedFilter(getActivity()).equals("")) {
                    ((HomeActivity)getActivity()).setupListAdapter();
                }
                featuredProducts = ((HomeActivity) getActivity()).session.getFeaturedProduct();
                if (featuredProducts != null && featuredProducts.size() > 0) {
                    // Seeding with the current nanosecond time gives a different order on each
                    // load of the list the session returns.
                    long seed = System.nanoTime();
                    Collections.shuffle(featuredProducts, new Random(seed));
                    featuredCount = featuredProducts.size();
                } else {
                    featuredCount = 0;
                }

                featuredPager = (CustomViewPager) getListView().findViewById(R.id.top_banner_pager);
                featuredAdapter2 = new BannerPagerAdapter2(((HomeActivity)getActivity()).fragmentManager);
                featuredPager.setAdapter(featuredAdapter2);
                featuredPager.setScrollFactor(1.0);
                // Same visibility rules as the banners: none hides both views, and a deep-link
                // category, discount or chain hides only the container.
                if (featuredCount == 0) {
                    bannerLayout2.setVisibility(View.GONE);
                    featuredPager.setVisibility(View.GONE);
                } else {
                    if (((HomeActivity)getActivity()).session.getDeepLinkCategory() != null && !((HomeActivity)getActivity()).session.getDeepLinkCategory().equals("")) {
                        bannerLayout2.setVisibility(View.GONE);
                    } else if (((HomeActivity)getActivity()).session.isDeepLinkDiscount()) {
                        bannerLayout2.setVisibility(View.GONE);
                    } else if (((HomeActivity)getActivity()).session.getDeepLinkChain() != null && !((HomeActivity)getActivity()).session.getDeepLinkChain().equals("")) {
                        bannerLayout2.setVisibility(View.GONE);
                    } else {
                        bannerLayout2.setVisibility(View.VISIBLE);
                    }
                    featuredPager.setVisibility(View.VISIBLE);
                    setFeaturedPageListener();
                    // Rotation needs the featured auto-rotation setting and at least two products;
                    // pending advance tasks are removed before the index is reset.
                    if (((HomeActivity)getActivity()).session.isHomeFPAutoRotation() && featuredCount > 1) {
                        featuredHandler.removeCallbacks(topAdvanceTask);
                        featuredAtEnd = false;
                        pageIndex = 0;
                        scheduleFeaturedRotation();
                    }
                }
                featuredAdapter2.notifyDataSetChanged();
            } else {
                // When featured products are off only the container is hidden; the pager and its
                // count are not changed.
                bannerLayout2.setVisibility(View.GONE);
            }
            // Runs in both branches, so the list is shown after the banner and featured pager
            // setup.
            showRestaurantList();
        }
    }
}
