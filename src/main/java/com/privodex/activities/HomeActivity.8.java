/*
 * Hosts the home screen, whose nested list fragment runs restaurant searches and reports their
 * outcome on views owned by the enclosing activity. Each search ends in one of three service
 * callbacks: by single-restaurant link, by restaurant chain group, or by general search. Each
 * clears the busy flag, resets the pending groups and the restaurant list, and then shows the
 * results or builds the empty state on the activity's progress, overlay and result-count views.
 * The fragment reaches those views by casting getActivity() to HomeActivity, so it must be
 * attached to this activity whenever a callback or posted runnable runs. Banner and
 * featured-product pagers bounce between their ends, and a delayed refresh is scheduled for the
 * soonest reopening of a closed restaurant.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.location.f;
import com.google.android.gms.location.h;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.activities.swipefragments.SwipeFragment2;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.Restaurant;
import com.privodex.model.RestaurantChainResult;
import com.privodex.model.banner.Banner;
import com.privodex.model.banner.FeaturedProduct;
import com.privodex.model.filter.Category;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.countrymanager.GetCitiesResult;
import com.privodex.services.countrymanager.GetRestaurantGroupsResult;
import com.privodex.services.restaurantmanager.GetRestaurantByLinkResult;
import com.privodex.services.restaurantmanager.SearchRestaurantsResult;
import com.privodex.services.usermanager.UpdateFavoriteResult;
import com.privodex.utils.CustomViewPager;
import com.privodex.utils.Pair;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.RestaurantGroups;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import unnamed.R;
import unnamed.BannerDisplayListener;
import unnamed.ServerCallback;
import unnamed.RestaurantFilters;
import unnamed.ListLoadingAnimator;
import unnamed.LocationFinder;
import unnamed.CategoryAdapter;
import unnamed.PaymentMethodAdapter2;
import unnamed.SortingOptionAdapter;
import unnamed.Listeners;
import unnamed.RestaurantListeners;
import unnamed.IndexListeners;
import unnamed.AppboyTracker;
import unnamed.GtmEventTracker;

/**
 * Screen activity whose package-visible views and flags are read and changed directly by
 * RestaurantListFragment, which casts getActivity() to this type rather than going through
 * listener methods.
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity
        implements ScrimInsetsFrameLayout.InsetsListener, Listeners.Listener {

    static boolean bannerPosition = false;

    /**
     * Shared across instances; when set, the fragment's location task skips the location lookup
     * entirely and calls fallbackToLastCity after clearing its locating flag.
     */
    static boolean alternateFlow = false;

    Dialog infoDialog2;

    TextView titleView;

    /**
     * Passed to ListLoadingAnimator.showLoader by every empty-state path, so it must refer to the
     * fragment that is showing the list.
     */
    RestaurantListFragment homeFragment;

    LinearLayout bottomBar;

    Button clearFoodButton;

    public TextView titleView2;

    public TextView cityText;

    Button aboutButton;

    Button chainButton;

    Button countryButton;

    TextView categoryLabel;

    public SwitchCompat deliverySwitch;

    RelativeLayout searchContainer;

    FrameLayout bannerFrame;

    /**
     * Set to GONE (8) whenever a search callback ends with an empty list, so the spinner does not
     * stay over the empty state.
     */
    RelativeLayout progressLayout;

    TextView addressView;

    Button cancelButton;

    Button fallbackButton;

    /**
     * Hidden after a single-restaurant link result is shown.
     */
    Button backButton;

    /**
     * Empty-state layer: the callbacks make it VISIBLE (0) and bring it to the front of its parent
     * so it covers the list.
     */
    private RelativeLayout overlayLayout;

    /**
     * Hidden together with cartText when the fragment's location task runs.
     */
    private ImageView logoView;

    RelativeLayout bannerLayout;

    ListView categoryList;

    Category selectedCategory;

    /**
     * Made visible by showFloatingButton after its bounce animation has been posted.
     */
    Button floatingButton;

    private TextView cartText;

    private DrawerLayout drawerLayout;

    ArrayList<String> userMenuItems = new ArrayList<>();

    boolean favoritesPending = false;

    boolean favoritesLoaded = false;

    /**
     * Set to true once a chain group result with a usable response arrives.
     */
    boolean deepLinkHandled = false;

    /**
     * Raised by the fragment's location task as soon as it runs with an attached activity; nothing
     * in this class clears it.
     */
    boolean gpsOn = false;

    /**
     * This fragment displays available restaurants to user
     */
    public static class RestaurantListFragment extends SwipeFragment2 implements AbsListView.OnScrollListener,
            com.google.android.gms.common.api.c.b, com.google.android.gms.common.api.c.c_2, f,
            BannerDisplayListener, ServerCallback, LocationFinder.LocationCallback,
            RestaurantListeners.RestaurantListener, IndexListeners.IndexListener {
        /**
         * Static, so every fragment instance shares the page count that bounds the featured
         * pager's bounce.
         */
        private static int featuredCount = 0;

        /**
         * Static page count read by BannerPagerAdapter.getCount and by bannerScroller to find the
         * last page; with a count of 3 the pager moves over pages 0 to 2.
         */
        private static int bannerCount = 0;

        /**
         * Milliseconds added to every reopen delay in scheduleRefreshAt, so the refresh fires five
         * minutes after the computed opening moment.
         */
        static long reopenCheckDelay = 300000L;

        ArrayList<FeaturedProduct> featuredProducts;

        ArrayList<Banner> banners;

        /**
         * Passed with favoriteRestaurant to the favorite tracking call; both must be set before
         * the favorite request is sent, because the callback reads them only when the reply
         * arrives.
         */
        boolean favoriteAdded;

        private SortingOptionAdapter featuredAdapter;

        private LocationFinder gpsManager;

        private RelativeLayout bannerLayout;

        private RelativeLayout bannerLayout2;

        private CustomViewPager featuredPager;

        private CustomViewPager bannerPager;

        /**
         * Holds the last general-search reply, assigned before its response code is checked, so it
         * also keeps replies that took the error branch.
         */
        SearchRestaurantsResult searchResult;

        /**
         * Current page of the banner pager; bannerScroller changes it by one per run and pushes it
         * to the pager.
         */
        int bannerIndex;

        int featuredIndex;

        public CategoryAdapter categoryAdapter;

        public PaymentMethodAdapter2 paymentAdapter;

        public PaymentMethodAdapter2 savedSession;

        public ArrayList<Restaurant> restaurants;

        /**
         * Replaced with a new, empty RestaurantGroups at the start of every usable search
         * callback.
         */
        RestaurantGroups pendingResults;

        MenuItem searchMenuItem;

        MenuItem filterMenuItem;

        com.google.android.gms.common.api.c googleApiClient;

        /**
         * Set by the location task from the Location it obtains; later reads see the most recent
         * value.
         */
        Location lastLocation;

        int bannerHeight;

        /**
         * Set to true by every search callback that gets a usable reply.
         */
        public boolean addressRequested = false;

        /**
         * Cleared as the first step of each search callback, before the response is examined, so a
         * failed reply also releases it.
         */
        public boolean isBusy = false;

        /**
         * Set to true on every empty-result path; the shown code never resets it to false.
         */
        public boolean noResults = false;

        boolean isBlocked = false;

        boolean locating = false;

        /**
         * Compared by equals against each available country's id when a cities reply arrives; only
         * matching countries receive the new city list.
         */
        Long countryId = 0L;

        boolean firstLoad = false;

        int retryCount = 0;

        /**
         * Reset to false when a chain or general search ends with no restaurants.
         */
        boolean chainSearchDone = false;

        /**
         * nextHour text of the restaurant whose reopening is currently scheduled;
         * scheduleReopenCheck sets it and cancelReopenCheck empties it.
         */
        String currentHour = "";

        public ArrayList<Pair<TextView, SwitchCompat>> filterChecks = new ArrayList<>();

        Handler uiHandler = new Handler();

        /**
         * Checked first when cities arrive: if set, it is cleared and the city picker is shown
         * instead of starting any search.
         */
        boolean showCitiesOnLoad = false;

        /**
         * Pager adapter for the banners: it builds a new BannerPageFragment for each position it
         * is asked for and takes its size from the static bannerCount.
         */
        private class BannerPagerAdapter extends FragmentStatePagerAdapter {

            public BannerPagerAdapter(FragmentManager manager) {
                super(manager);
            }

            @Override
            public Fragment getItem(int position) {
                return new RestaurantListFragment.BannerPageFragment(position);
            }

            @Override
            public int getCount() {
                return RestaurantListFragment.bannerCount;
            }
        }

        /**
         * Runnable that plays the bounce animation on one button; it is meant to be posted so the
         * animation starts on a later pass of the message loop.
         */
        public class ButtonAnimator implements Runnable {
            private Button button;

            public ButtonAnimator(Button button) {
                this.button = button;
                // The loaded animation goes into the fragment's shared buttonAnimation field, so
                // the animator built last decides the animation that every run starts.
                RestaurantListFragment.this.buttonAnimation = AnimationUtils.loadAnimation(
                        RestaurantListFragment.this.getActivity(), R.anim.button_bounce);
                // The listener reacts to no animation event; it is attached but does nothing when
                // the animation starts, repeats or ends.
                RestaurantListFragment.this.buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {}
                });
            }

            @Override
            public void run() {
                button.startAnimation(RestaurantListFragment.this.buttonAnimation);
            }
        }

        /**
         * Cities reply handler: it writes the city list into the session's countries and then
         * starts at most one follow-up, chosen by the fragment's pending flags.
         */
        private ServiceTaskCallback<GetCitiesResult> citiesCallback = new ServiceTaskCallback() {
            @Override
            public void onSuccess(Object o) {
                handleCities((GetCitiesResult) o);
            }

            public void handleCities(GetCitiesResult result) {
                // A non-null result whose responseCode is 0 takes this branch: it hides the cities
                // error, reports under the key GetCities, and leaves the session's cities
                // untouched.
                if (result != null && result.responseCode == 0) {
                    RestaurantListFragment.this.showCitiesError(false);
                    RestaurantListFragment.this.reportError("GetCities", "");
                } else {
                    // The same list object is given to the selected country and to every available
                    // country whose id matches countryId, so later edits through one are seen
                    // through the others.
                    ArrayList<City> cities = result.getCities();
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).session.getSelectedCountry().setCities(cities);
                    for (int i = 0; i < ((HomeActivity) RestaurantListFragment.this.getActivity()).session.getAvailableCuntries().size(); i++) {
                        if (((Country) ((HomeActivity) RestaurantListFragment.this.getActivity()).session.getAvailableCuntries().get(i)).getId()
                                .equals(RestaurantListFragment.this.countryId)) {
                            // Each city is linked back to the matched country before the list is
                            // stored on it.
                            for (int j = 0; j < cities.size(); j++) {
                                cities.get(j)
                                        .setCountry((Country) ((HomeActivity) RestaurantListFragment.this.getActivity()).session
                                        .getAvailableCuntries().get(i));
                            }
                            ((Country) ((HomeActivity) RestaurantListFragment.this.getActivity()).session.getAvailableCuntries().get(i))
                                    .setCities(cities);
                        }
                    }
                    // Follow-ups are exclusive and run in this priority: city picker, then a new
                    // search, then a refresh. For example, with showCitiesOnLoad and
                    // searchAfterCities both set, only the picker opens and searchAfterCities
                    // stays set for a later reply.
                    if (RestaurantListFragment.this.showCitiesOnLoad) {
                        RestaurantListFragment.this.showCitiesOnLoad = false;
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).showCitySelection(true);
                    } else if (RestaurantListFragment.this.searchAfterCities) {
                        RestaurantListFragment.this.searchAfterCities = false;
                        RestaurantListFragment.this.refreshAfterCities = false;
                        RestaurantListFragment.this.searchRestaurants();
                    } else if (RestaurantListFragment.this.refreshAfterCities) {
                        RestaurantListFragment.this.searchAfterCities = false;
                        // Reached only when searchAfterCities was false; that flag is cleared
                        // again before the refresh starts.
                        RestaurantListFragment.this.refreshRestaurants();
                    }
                }
            }

            // On a failed request the cities error is shown; none of the pending follow-up flags
            // are touched.
            @Override
            public void onFail() {
                RestaurantListFragment.this.showCitiesError(true);
            }

            // Token refresh for this and every other callback here re-creates the session with
            // DialogType.NONE, so nothing is shown to the user.
            @Override
            public void onRefreshToken() {
                ((HomeActivity) RestaurantListFragment.this.getActivity()).refreshSession(JSONClient.DialogType.NONE);
            }
        };

        /**
         * Handles a search that resolves to one restaurant: the result is shown as a single-item
         * list under the default category.
         */
        public ServiceTaskCallback<GetRestaurantByLinkResult> restaurantByLinkCallback = new ServiceTaskCallback() {
            @Override
            public void onSuccess(Object o) {
                handleRestaurantByLink((GetRestaurantByLinkResult) o);
            }

            public void handleRestaurantByLink(GetRestaurantByLinkResult result) {
                RestaurantListFragment.this.isBusy = false;
                // responseCode 0 takes this branch: the error is reported under SearchRestos, the
                // search error is hidden, and resumeNormalSearch continues with the regular
                // search.
                if (result != null && result.responseCode == 0) {
                    RestaurantListFragment.this.reportError("SearchRestos", "");
                    RestaurantListFragment.this.showSearchError(false);
                    RestaurantListFragment.this.resumeNormalSearch();
                } else {
                    // The list is rebuilt from scratch around the one restaurant in the reply
                    // before any view is updated.
                    RestaurantListFragment.this.addressRequested = true;
                    RestaurantListFragment.this.pendingResults = new RestaurantGroups();
                    RestaurantListFragment.this.restaurants = new ArrayList<>();
                    RestaurantListFragment.this.restaurants.add(result.getRestaurant());
                    // Favorites are loaded only for a signed-in user, meaning the session's user
                    // hash is neither null nor empty.
                    if (((HomeActivity) RestaurantListFragment.this.getActivity()).session.getUserHash() != null
                            && !((HomeActivity) RestaurantListFragment.this.getActivity()).session.getUserHash().equals("")) {
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).loadFavorites();
                    }
                    if (RestaurantListFragment.this.restaurants.isEmpty()) {
                        if (RestaurantListFragment.this.filterMenuItem != null) {
                            RestaurantListFragment.this.filterMenuItem.setVisible(false);
                        }
                        if (RestaurantListFragment.this.searchMenuItem != null) {
                            RestaurantListFragment.this.searchMenuItem.setVisible(false);
                        }
                        RestaurantListFragment.this.noResults = true;
                        RestaurantListFragment.this.showEmptyState();
                        RestaurantListFragment.this.getListView().setAdapter(null);
                        RestaurantListFragment.this.getListView().invalidate();
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).progressLayout.setVisibility(8);
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).updateResultCount(0);
                        // The last argument is the caller's own tag passed to the loader; each
                        // empty-state path uses a different one.
                        ListLoadingAnimator.getInstance().showLoader(RestaurantListFragment.this.getActivity(),
                                ((HomeActivity) RestaurantListFragment.this.getActivity()).homeFragment, false,
                                "mCallbackRestaurantByLink");
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.bringToFront();
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).bannerFrame.bringToFront();
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.setVisibility(0);
                    } else {
                        // Filters held back while a search was in flight are applied once, before
                        // the results are drawn, and the flag is cleared first so they are not
                        // applied twice.
                        if (RestaurantListFragment.this.filtersPending) {
                            RestaurantListFragment.this.filtersPending = false;
                            RestaurantListFragment.this.applyPendingFilters();
                        }
                        // Wraps the single restaurant into a full search result using the default
                        // category label and the session's country code, so showResults can treat
                        // it like any other search.
                        SearchRestaurantsResult linkResult = RestaurantFilters.buildSearchResult(result.getRestaurant(),
                                RestaurantListFragment.this.getResources().getString(R.string.defaultCategory),
                                ((HomeActivity) RestaurantListFragment.this.getActivity()).session.returnCountryCode());
                        // The cleared list is the one that held the reply's restaurant; the field
                        // then points at the list from the built result, which is what showResults
                        // and later code use.
                        RestaurantListFragment.this.restaurants.clear();
                        RestaurantListFragment.this.restaurants = linkResult.getRestaurants();
                        RestaurantListFragment.this.showResults(linkResult);
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).backButton.setVisibility(8);
                    }
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).drawerLayout.a(0);
                }
            }

            @Override
            public void onFail() {}

            @Override
            public void onRefreshToken() {
                ((HomeActivity) RestaurantListFragment.this.getActivity()).refreshSession(JSONClient.DialogType.NONE);
            }
        };

        /**
         * Handles a chain (restaurant group) search started from a deep link; only the first chain
         * result in the reply is used.
         */
        public ServiceTaskCallback<GetRestaurantGroupsResult> restaurantGroupsCallback = new ServiceTaskCallback() {
            @Override
            public void onSuccess(Object o) {
                handleRestaurantGroups((GetRestaurantGroupsResult) o);
            }

            public void handleRestaurantGroups(GetRestaurantGroupsResult result) {
                // The busy flag is cleared before the response is checked, so any outcome allows a
                // new search.
                RestaurantListFragment.this.isBusy = false;
                // On responseCode 0 the deep link chain and its S2 criteria flag are cleared, so
                // later location passes do not go back to the chain search, and the normal search
                // resumes.
                if (result != null && result.responseCode == 0) {
                    RestaurantListFragment.this.reportError("SearchRestos", "");
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).session.setDeepLinkChain("");
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).session.setDeepLinkS2criteria(false);
                    RestaurantListFragment.this.showSearchError(false);
                    RestaurantListFragment.this.resumeNormalSearch();
                } else {
                    // Marks the deep link as handled on the activity so the chain reply is not
                    // processed as pending again.
                    RestaurantListFragment.this.addressRequested = true;
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).deepLinkHandled = true;
                    RestaurantListFragment.this.pendingResults = new RestaurantGroups();
                    RestaurantListFragment.this.restaurants = new ArrayList<>();
                    // The fresh list made just above is replaced at once by the first chain's
                    // restaurants; a reply with no chain entries would fail at get(0).
                    RestaurantListFragment.this.restaurants = ((RestaurantChainResult) result.getRestoChainResult().get(0)).getRestaurants();
                    // Search tracking runs only when the user has enabled tracking in
                    // AppPreferences, and a flush is requested right after logging.
                    if (AppPreferences.isTrackingEnabled(RestaurantListFragment.this.getActivity().getApplicationContext())) {
                        AppboyTracker.logSearch(RestaurantListFragment.this.getActivity());
                        AppboyTracker.requestFlush(RestaurantListFragment.this.getActivity());
                    }
                    if (RestaurantListFragment.this.restaurants.isEmpty()) {
                        // With S2 criteria, an empty chain falls back to a plain coordinate search
                        // using the coordinates the location task stored before it started this
                        // chain search.
                        if (((HomeActivity) RestaurantListFragment.this.getActivity()).session.isDeepLinkS2criteria()) {
                            // Coordinates come back as a string pair and are trimmed before use.
                            Pair<String, String> coordinates = AppPreferences.getCoordinates(RestaurantListFragment.this.getActivity());
                            String latitude = coordinates.first().trim();
                            String longitude = coordinates.second().trim();
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).session.setDeepLinkChain("");
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).session.setDeepLinkS2criteria(false);
                            // The deep link fields are cleared just before this call so the
                            // coordinate search is not routed back into the chain path.
                            RestaurantListFragment.this.searchByCoordinates(latitude, longitude, null);
                        } else {
                            // Without S2 criteria an empty chain shows the empty state: menu items
                            // hidden, list adapter removed, result count 0, loader hidden and the
                            // overlay raised.
                            if (RestaurantListFragment.this.filterMenuItem != null) {
                                RestaurantListFragment.this.filterMenuItem.setVisible(false);
                            }
                            if (RestaurantListFragment.this.searchMenuItem != null) {
                                RestaurantListFragment.this.searchMenuItem.setVisible(false);
                            }
                            // Resets the shared static loading flag of SwipeFragment2 as well as
                            // this fragment's chain flag.
                            RestaurantListFragment.this.chainSearchDone = false;
                            SwipeFragment2.isLoading = false;
                            RestaurantListFragment.this.noResults = true;
                            RestaurantListFragment.this.showEmptyState();
                            RestaurantListFragment.this.getListView().setAdapter(null);
                            RestaurantListFragment.this.getListView().invalidate();
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).progressLayout.setVisibility(8);
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).updateResultCount(0);
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.setVisibility(0);
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.bringToFront();
                            ListLoadingAnimator.getInstance().showLoader(RestaurantListFragment.this.getActivity(),
                                    ((HomeActivity) RestaurantListFragment.this.getActivity()).homeFragment, false,
                                    "mCallbackRestaurantGroups");
                        }
                    } else {
                        // A deep link can arrive before any country was chosen; the country is
                        // then taken from the chain's own country id.
                        if (((HomeActivity) RestaurantListFragment.this.getActivity()).session.getSelectedCountry() == null) {
                            Log.v("CHAIN LANDING", "Country is null");
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).countryPending = false;
                            // The chosen country is set in the session and saved in AppPreferences
                            // both as a country and as its id, so it is still selected on the next
                            // launch.
                            Country countryFromId = ((HomeActivity) RestaurantListFragment.this.getActivity()).session
                                    .getCountryFromId(((RestaurantChainResult) result.getRestoChainResult().get(0))
                                    .getCountry().getId());
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).session.setSelectedCountry(countryFromId);
                            AppPreferences.saveSelectedCountry(RestaurantListFragment.this.getContext(), countryFromId);
                            AppPreferences.setCountryId(RestaurantListFragment.this.getContext(), countryFromId.getId());
                        }
                        // Must come after restaurants has been replaced, because it scans that
                        // list for closed restaurants.
                        RestaurantListFragment.this.scheduleReopenCheck();
                        if (RestaurantListFragment.this.filtersPending) {
                            RestaurantListFragment.this.filtersPending = false;
                            RestaurantListFragment.this.applyPendingFilters();
                        }
                        // Copies the restaurants, categories and payment methods of the first
                        // chain into a search result so showResults can draw it.
                        SearchRestaurantsResult chainResult = new SearchRestaurantsResult();
                        chainResult.setRestaurants(((RestaurantChainResult) result.getRestoChainResult().get(0))
                                .getRestaurants());
                        chainResult.setCategoriesList(((RestaurantChainResult) result.getRestoChainResult().get(0))
                                .getCategoriesList());
                        chainResult.setPaymentMethodsList(((RestaurantChainResult) result.getRestoChainResult().get(0))
                                .getPaymentMethodsList());
                        RestaurantListFragment.this.showResults(chainResult);
                        // With S2 criteria and exactly one restaurant, the list is skipped:
                        // position 0 is selected and that restaurant is opened at once.
                        if (((HomeActivity) RestaurantListFragment.this.getActivity()).session.isDeepLinkS2criteria()
                                && RestaurantListFragment.this.restaurants.size() == 1) {
                            RestaurantListFragment.this.selectedPosition = 0;
                            RestaurantListFragment.this.openRestaurant(RestaurantListFragment.this.restaurants.get(0), false, null);
                        }
                    }
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).drawerLayout.a(0);
                }
            }

            @Override
            public void onFail() {}

            @Override
            public void onRefreshToken() {
                ((HomeActivity) RestaurantListFragment.this.getActivity()).refreshSession(JSONClient.DialogType.NONE);
            }
        };

        /**
         * Handles the general restaurant search; a usable reply either fills the list or builds
         * the empty state and hides the banners.
         */
        private ServiceTaskCallback<SearchRestaurantsResult> searchRestaurantsCallback = new ServiceTaskCallback() {
            @Override
            public void onSuccess(Object o) {
                handleSearchResult((SearchRestaurantsResult) o);
            }

            public void handleSearchResult(SearchRestaurantsResult result) {
                RestaurantListFragment.this.isBusy = false;
                // Stored before the response code check, so the field holds the latest reply
                // whatever its outcome.
                RestaurantListFragment.this.searchResult = result;
                if (result != null && result.responseCode == 0) {
                    RestaurantListFragment.this.reportError("SearchRestos", "");
                    RestaurantListFragment.this.showSearchError(false);
                } else {
                    // The came-from-search preference is reset only while the fragment is
                    // attached, since it needs the activity as context.
                    if (RestaurantListFragment.this.getActivity() != null) {
                        AppPreferences.setCameFromSearch(RestaurantListFragment.this.getActivity(), false);
                    }
                    RestaurantListFragment.this.addressRequested = true;
                    RestaurantListFragment.this.pendingResults = new RestaurantGroups();
                    // The list comes straight from the reply; any earlier list is dropped.
                    RestaurantListFragment.this.restaurants = result.getRestaurants();
                    if (AppPreferences.isTrackingEnabled(RestaurantListFragment.this.getActivity().getApplicationContext())) {
                        AppboyTracker.logSearch(RestaurantListFragment.this.getActivity());
                        AppboyTracker.requestFlush(RestaurantListFragment.this.getActivity());
                    }
                    // Empty replies are still tracked, with result counts taken from the list size
                    // and the featured product count (0 when that list is null).
                    if (RestaurantListFragment.this.restaurants.isEmpty()) {
                        // Up to three ids and names of the listed restaurants, for tracking
                        String ids = "[";
                        String names = "[";
                        // Entries are joined by ", " after positions 0 and 1 only, so three
                        // restaurants give a text like "[a, b, c]" with no trailing separator.
                        for (int i = 0; i < 3 && RestaurantListFragment.this.restaurants.size() > i; i++) {
                            ids = ids + RestaurantListFragment.this.restaurants.get(i).getId();
                            names = names + RestaurantListFragment.this.restaurants.get(i).getName();
                            if (i < 2) {
                                ids = ids + ", ";
                                names = names + ", ";
                            }
                        }
                        String idsText = ids + "]";
                        String namesText = names + "]";
                        // Reports the search under the default category label, passing the same
                        // count for both count arguments.
                        GtmEventTracker.getInstance().trackSearchResults(RestaurantListFragment.this.getActivity(),
                                ((HomeActivity) RestaurantListFragment.this.getActivity()).session,
                                new Category(RestaurantListFragment.this.getString(R.string.defaultCategory)), false,
                                RestaurantListFragment.this.restaurants.size(), RestaurantListFragment.this.restaurants.size(),
                                idsText, namesText,
                                RestaurantListFragment.this.featuredProducts != null ? RestaurantListFragment.this.featuredProducts.size() : 0);
                        // Same empty state as the chain path, plus both banner layouts hidden and
                        // both menu items hidden when they exist.
                        RestaurantListFragment.this.chainSearchDone = false;
                        SwipeFragment2.isLoading = false;
                        RestaurantListFragment.this.noResults = true;
                        RestaurantListFragment.this.showEmptyState();
                        RestaurantListFragment.this.getListView().setAdapter(null);
                        RestaurantListFragment.this.getListView().invalidate();
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).progressLayout.setVisibility(8);
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).updateResultCount(0);
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.setVisibility(0);
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.bringToFront();
                        ListLoadingAnimator.getInstance().showLoader(RestaurantListFragment.this.getActivity(),
                                ((HomeActivity) RestaurantListFragment.this.getActivity()).homeFragment, false,
                                "mCallbackSearchRestaurants");
                        if (RestaurantListFragment.this.bannerLayout2 != null) {
                            RestaurantListFragment.this.bannerLayout2.setVisibility(8);
                        }
                        if (RestaurantListFragment.this.bannerLayout != null) {
                            RestaurantListFragment.this.bannerLayout.setVisibility(8);
                        }
                        if (RestaurantListFragment.this.filterMenuItem != null) {
                            RestaurantListFragment.this.filterMenuItem.setVisible(false);
                        }
                        if (RestaurantListFragment.this.searchMenuItem != null) {
                            RestaurantListFragment.this.searchMenuItem.setVisible(false);
                        }
                    } else {
                        // Scheduled from the new list before the results are drawn; the list was
                        // assigned above, so the scan sees this reply's restaurants.
                        RestaurantListFragment.this.scheduleReopenCheck();
                        if (RestaurantListFragment.this.filtersPending) {
                            RestaurantListFragment.this.filtersPending = false;
                            RestaurantListFragment.this.applyPendingFilters();
                        }
                        RestaurantListFragment.this.showResults(result);
                    }
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).drawerLayout.a(0);
                }
            }

            @Override
            public void onFail() {
                // Only a failed request shows the search error; a reply with responseCode 0 hides
                // it instead.
                RestaurantListFragment.this.showSearchError(true);
            }

            @Override
            public void onRefreshToken() {
                ((HomeActivity) RestaurantListFragment.this.getActivity()).refreshSession(JSONClient.DialogType.NONE);
            }
        };

        /**
         * Open states of the filter, sort and search panels.
         */
        boolean filtersOpen = false;

        boolean sortOpen = false;

        boolean searchOpen = false;

        int selectedPosition = 0;

        /**
         * Whether banner and featured content have been loaded.
         */
        boolean bannersLoaded = false;

        boolean featuredLoaded = false;

        /**
         * Direction flag for bannerScroller: false moves forward, true moves back.
         */
        boolean bannerReverse = false;

        Handler bannerHandler = new Handler();

        // Moves the banner pager one page, turning around at either end
        Runnable bannerScroller = new Runnable() {
            @Override
            public void run() {
                boolean reverse = false;
                // Trace with bannerCount 3 from page 0: forward to 1 (reverse stays false),
                // forward to 2 (last page, reverse becomes true), back to 1 (reverse stays true
                // since 1 is neither 0 nor the last page), back to 0 (reverse becomes false), and
                // the cycle starts again.
                if (!RestaurantListFragment.this.bannerReverse) {
                    RestaurantListFragment.this.bannerIndex++;
                    RestaurantListFragment.this.bannerReverse = RestaurantListFragment.bannerCount - 1
                            == RestaurantListFragment.this.bannerIndex ? true : reverse;
                } else {
                    RestaurantListFragment.this.bannerIndex--;
                    // Going backward, the flag drops to false once the index reaches 0, so the
                    // next run moves forward again.
                    RestaurantListFragment.this.bannerReverse = RestaurantListFragment.bannerCount - 1
                            > RestaurantListFragment.this.bannerIndex && RestaurantListFragment.this.bannerIndex != 0 ? true : reverse;
                }
                // The computed index is handed to the pager together with true, and the indicator
                // is updated from the new index.
                RestaurantListFragment.this.bannerPager.a(RestaurantListFragment.this.bannerIndex, true);
                RestaurantListFragment.this.updateBannerIndicator();
            }
        };

        boolean featuredReverse = false;

        Handler featuredHandler = new Handler();

        // Moves the featured products pager one page, turning around at either end
        Runnable featuredScroller = new Runnable() {
            @Override
            public void run() {
                boolean reverse = false;
                // Same bounce as the banner scroller, bounded by the static featuredCount; with a
                // count of 2 the index alternates 0, 1, 0, 1.
                if (!RestaurantListFragment.this.featuredReverse) {
                    RestaurantListFragment.this.featuredIndex++;
                    RestaurantListFragment.this.featuredReverse = RestaurantListFragment.featuredCount - 1
                            == RestaurantListFragment.this.featuredIndex ? true : reverse;
                } else {
                    RestaurantListFragment.this.featuredIndex--;
                    RestaurantListFragment.this.featuredReverse = RestaurantListFragment.featuredCount - 1
                            > RestaurantListFragment.this.featuredIndex && RestaurantListFragment.this.featuredIndex != 0 ? true : reverse;
                }
                // The new index goes to the featured pager, then the featured indicator is
                // redrawn.
                RestaurantListFragment.this.featuredPager.a(RestaurantListFragment.this.featuredIndex, true);
                RestaurantListFragment.this.updateFeaturedIndicator();
            }
        };

        String searchText = "";

        /**
         * City and area name that go with searchText for the current search.
         */
        Long selectedCityId = 0L;

        String selectedAreaName = "";

        /**
         * Set before the cities are fetched; the cities handler clears it and starts
         * searchRestaurants once the cities are stored.
         */
        boolean searchAfterCities = false;

        boolean refreshAfterCities = false;

        /**
         * Set while a search is running to hold back filter changes; every successful non-empty
         * callback clears it and calls applyPendingFilters.
         */
        boolean filtersPending = false;

        Restaurant favoriteRestaurant = null;

        /**
         * Reply handler for adding or removing a favorite; only tracking reacts to the reply.
         */
        private ServiceTaskCallback<UpdateFavoriteResult> updateFavoriteCallback = new ServiceTaskCallback() {
            @Override
            public void onSuccess(Object o) {
                handleFavoriteResult((UpdateFavoriteResult) o);
            }

            public void handleFavoriteResult(UpdateFavoriteResult result) {
                // responseCode 0 is reported under UpdateFavorites; any other reply is logged as a
                // favorite change when tracking is enabled.
                if (result != null && result.responseCode == 0) {
                    RestaurantListFragment.this.reportError("UpdateFavorites", "");
                } else if (AppPreferences.isTrackingEnabled(RestaurantListFragment.this.getContext())) {
                    AppboyTracker.logFavorite((HomeActivity) RestaurantListFragment.this.getActivity(),
                            RestaurantListFragment.this.favoriteAdded, RestaurantListFragment.this.favoriteRestaurant);
                }
            }

            @Override
            public void onFail() {
                // Showing the dialog needs an attached HomeActivity; any exception, such as a null
                // activity after detaching, is caught and printed so the failure does not crash
                // the app.
                try {
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).showDialog(59);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRefreshToken() {
                ((HomeActivity) RestaurantListFragment.this.getActivity()).refreshSession(JSONClient.DialogType.NONE);
            }
        };

        Handler locationHandler = new Handler();

        /**
         * Delayed location step: it reads a Location through the Play services client and decides
         * among a chain search, a regular locate, and the last-city fallback.
         */
        Runnable locationTask = new Runnable() {
            @Override
            public void run() {
                // The task runs after a delay and may fire once the fragment is detached, so
                // nothing is done when there is no activity.
                if ((HomeActivity) RestaurantListFragment.this.getActivity() != null) {
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).gpsOn = true;
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).logoView.setVisibility(8);
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).cartText.setVisibility(8);
                    // The alternate flow skips location entirely and falls back to the last city.
                    if (HomeActivity.alternateFlow) {
                        RestaurantListFragment.this.locating = false;
                        RestaurantListFragment.this.fallbackToLastCity();
                    } else if (RestaurantListFragment.this.googleApiClient.d()) {
                        Location location = h.b.a(RestaurantListFragment.this.googleApiClient);
                        // Updates from the LocationFinder are stopped whether or not a Location
                        // was returned.
                        if (RestaurantListFragment.this.gpsManager != null) {
                            RestaurantListFragment.this.gpsManager.stopUpdates();
                        }
                        // A null Location sends the user to the last city instead of a coordinate
                        // search.
                        if (location != null) {
                            RestaurantListFragment.this.lastLocation = location;
                            Log.i(BaseActivity.logTag,
                                    "Last Know Location" + RestaurantListFragment.this.lastLocation.getLatitude() + " "
                                    + RestaurantListFragment.this.lastLocation.getLongitude());
                            RestaurantListFragment.this.stopLocationUpdates();
                            // A deep link chain with S2 criteria saves the coordinates first,
                            // since restaurantGroupsCallback reads them back to fall back to a
                            // coordinate search when the chain is empty.
                            if (((HomeActivity) RestaurantListFragment.this.getActivity()).session.getDeepLinkChain() != null
                                    && !((HomeActivity) RestaurantListFragment.this.getActivity()).session.getDeepLinkChain().equals("")
                                    && ((HomeActivity) RestaurantListFragment.this.getActivity()).session.isDeepLinkS2criteria()) {
                                AppPreferences.setCoordinates(RestaurantListFragment.this.getActivity(),
                                        String.valueOf(RestaurantListFragment.this.lastLocation.getLatitude()),
                                        String.valueOf(RestaurantListFragment.this.lastLocation.getLongitude()));
                                RestaurantListFragment.this.loadRestaurantGroups();
                            } else {
                                RestaurantListFragment.this.locateUser();
                            }
                        } else {
                            RestaurantListFragment.this.fallbackToLastCity();
                        }
                    }
                }
            }
        };

        private boolean headerAdded = false;

        int scrollState = 0;

        /**
         * The animation is posted on a fresh Handler, so it starts after this method has made the
         * button visible.
         */
        private void showFloatingButton() {
            new Handler().post(new ButtonAnimator(((HomeActivity) getActivity()).floatingButton));
            ((HomeActivity) getActivity()).floatingButton.setVisibility(0);
        }

        // Posts a refresh for the given opening time, measured against today's time of day
        public void scheduleRefreshAt(Date date) {
            // The target keeps the opening date but takes the current hour of day (field 11),
            // minute (12) and second (13). The delay is then the opening moment minus this
            // same-day now: an opening at 20:00 with the clock at 18:30 gives 90 minutes, and the
            // refresh is posted at 95 minutes after adding reopenCheckDelay.
            Calendar target = Calendar.getInstance();
            target.setTime(date);
            Calendar now = Calendar.getInstance();
            target.set(11, now.get(11));
            target.set(12, now.get(12));
            target.set(13, now.get(13));
            Date sameDayNow = target.getTime();
            long delay = date.getTime() - sameDayNow.getTime();
            // The refresh runnable is posted on uiHandler so cancelReopenCheck can remove it from
            // the same handler.
            uiHandler.postDelayed(restaurantCountUpdater, delay + reopenCheckDelay);
        }

        /**
         * Drops the pending reopen refresh and forgets its hour text.
         */
        public void cancelReopenCheck() {
            currentHour = "";
            uiHandler.removeCallbacks(restaurantCountUpdater);
        }

        // Finds the closed restaurant that opens soonest and schedules a refresh for it
        public void scheduleReopenCheck() {
            // now supplies the current time of day; candidate is reused for every restaurant and
            // reset for each opening date.
            Calendar now = Calendar.getInstance();
            Calendar candidate = Calendar.getInstance();
            Date nextDate = null;
            String nextHourText = "";
            // Starting at Long.MAX_VALUE lets the first usable restaurant always win; if none
            // qualifies, nextHourText stays empty and nothing is scheduled.
            long shortestDelay = Long.MAX_VALUE;
            for (int i = 0; i < restaurants.size(); i++) {
                // Only restaurants whose getOpened() returns 2 and that have a non-empty next
                // opening hour are considered.
                if (restaurants.get(i).getOpened() == 2 && !restaurants.get(i).getNextHour().equals("")) {
                    try {
                        // The quoted 'Z' is matched as a literal letter, so the text is read in
                        // the device's default time zone; a parse error is printed and that
                        // restaurant is skipped.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        String nextHour = restaurants.get(i).getNextHour();
                        Date openingDate = format.parse(nextHour);
                        // candidate becomes the opening date at today's time of day, so the
                        // difference below is how far ahead of the current clock time the opening
                        // lies.
                        candidate.setTime(openingDate);
                        candidate.set(11, now.get(11));
                        candidate.set(12, now.get(12));
                        candidate.set(13, now.get(13));
                        long delay;
                        // An opening that is not later than the current time of day, or not sooner
                        // than the best so far, is rejected. The assignments below then restore
                        // the previous best, so the loop keeps its current choice.
                        if (candidate.getTime().getTime() >= openingDate.getTime()
                                || (delay = openingDate.getTime() - candidate.getTime().getTime()) >= shortestDelay) {
                            delay = shortestDelay;
                            nextHour = nextHourText;
                            openingDate = nextDate;
                        }
                        // Keeps the winning restaurant's hour text, date and delay. For example,
                        // with the clock at 18:00, openings at 20:00 and 19:00 give delays of 2 h
                        // and 1 h, and 19:00 wins.
                        nextHourText = nextHour;
                        nextDate = openingDate;
                        shortestDelay = delay;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only a found reopening replaces currentHour and posts a refresh; an earlier pending
            // refresh is not removed here.
            if (!nextHourText.equals("")) {
                currentHour = nextHourText;
                scheduleRefreshAt(nextDate);
            }
        }
    }
}
