/*
 * Holds the home screen activity's shared fields and a nested restaurant-list fragment that loads
 * restaurants through three async tasks: a restaurant search, a lookup of a deep-linked
 * restaurant, and a load of restaurant groups for a deep-linked chain. Each loader records its
 * task name on the activity and checks that the last service call has not expired; if it has, the
 * activity reinitialises the app instead. Otherwise the loader cancels earlier tasks and runs a
 * new one with payment flags taken from the session and boolean resources. Search results pass
 * through onSearchResults, which gathers marks, sorts categories, builds category and payment
 * adapters and hands the accumulated groups on. The fragment reaches activity state by casting
 * getActivity() to HomeActivity, so it only works while attached to that activity.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.aa;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.location.f;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.activities.swipefragments.SwipeFragment2;
import com.privodex.model.Address;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.FilterConfiguration;
import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.filter.Category;
import com.privodex.services.core.JSONClient;
import com.privodex.services.countrymanager.GetRestaurantGroupsTask;
import com.privodex.services.restaurantmanager.GetRestaurantByLinkTask;
import com.privodex.services.restaurantmanager.SearchRestaurantsResult;
import com.privodex.services.restaurantmanager.SearchRestaurantsTask;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.Pair;
import com.privodex.utils.RestaurantGroups;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import unnamed.R;
import unnamed.BannerDisplayListener;
import unnamed.CategoryAdapter;
import unnamed.GtmEventTracker;
import unnamed.IndexListeners;
import unnamed.ListLoadingAnimator;
import unnamed.Listeners;
import unnamed.LocationFinder;
import unnamed.PaymentMethodAdapter2;
import unnamed.RestaurantListeners;
import unnamed.ServerCallback;

/**
 * Activity that owns the drawer, the category and payment lists, the progress panel and the
 * restaurant list fragment. Many of its fields are package-private or public, and the nested
 * fragment reads and writes them directly, so changing a field's meaning or visibility also
 * changes the fragment's behaviour.
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, Listeners.Listener {

	/**
	 * Private, but the nested fragment can still reach it; refreshRestaurantList calls it first,
	 * before touching any list.
	 */
	private DrawerLayout drawerLayout;

    /**
     * Passed to the list loading animator when restaurant groups start loading.
     */
    RestaurantListFragment homeFragment;
    FragmentManager fragmentManager;

    public FilterConfiguration filterConfiguration;
    /**
     * Drawer list that shows the payment method adapter built in setupPaymentAdapters.
     */
    ListView drawerList;

    /**
     * While this overlay is visible, refreshRestaurantList skips re-attaching the category adapter
     * and the button and menu updates.
     */
    private RelativeLayout overlayLayout;

    /**
     * Shows categoryAdapter after a search; a refresh swaps in cachedCategoryAdapter instead.
     */
    ListView categoryList;
	boolean isDrawerOpen = false;

    public RelativeLayout bannerContainer;
    TextView titleView;

    /**
     * Together with a pick-up delivery type, this makes loadRestaurants search by country only,
     * with "0.0" for both coordinates.
     */
    public boolean autoSelectCity = false;
    
    /**
     * Hidden when groups start loading and shown again by a refresh that finds restaurants.
     */
    RelativeLayout progressLayout;
    View overlayView;
    /**
     * Made visible and brought to the front by a refresh when the pending results hold three or
     * fewer restaurants.
     */
    Button cancelButton;
    
    Dialog cityDialog;
    boolean isBusy = false;
    Dialog gpsDialog;
    
    
    /**
     * Restaurant list page that also acts as the callback target for scrolling, location, banners,
     * server calls and list indexes. Its public flags and adapters are filled in by
     * onSearchResults and read elsewhere, and it keeps the current tasks so each new load can
     * cancel the ones still running.
     */
    public static class RestaurantListFragment extends SwipeFragment2 implements AbsListView.OnScrollListener,
            com.google.android.gms.common.api.c.b, com.google.android.gms.common.api.c.c, f,
            BannerDisplayListener, ServerCallback, LocationFinder.LocationCallback,
            RestaurantListeners.RestaurantListener, IndexListeners.IndexListener {

        private static aa bannerAdapter;
        /**
         * 300000 ms is five minutes. The field is static but not final, so every instance sees the
         * same value and it can be changed at runtime.
         */
        static long REFRESH_INTERVAL_MS = 300000L;

        /**
         * onSearchResults walks this list to collect marks and flags, and refreshRestaurantList
         * checks whether it is non-empty to decide the button and menu state.
         */
        public ArrayList<Restaurant> restaurants;
        /**
         * Built from the same category list as categoryAdapter, with the same selection applied,
         * so a refresh can restore the list without rebuilding it.
         */
        public CategoryAdapter cachedCategoryAdapter;
        /**
         * The three running tasks are kept so the next load can cancel them before starting
         * another.
         */
        private SearchRestaurantsTask searchTask;
        private GetRestaurantByLinkTask deepLinkTask;
        private GetRestaurantGroupsTask groupsTask;

        View emptyView;

        /**
         * Cleared every time search results arrive.
         */
        public String lastSearchText = "";
        public int selectedIndex = 0;
        /**
         * Set by loadRestaurants to its lat, lng and city arguments, in that order.
         */
        String cityName, filterText, cityName2;
        int pageIndex;
        boolean countryChanged = false;
        public boolean addressRequested = false;
        public boolean isBusyFlag = false;

        public boolean isBlocked = false;
        boolean countryLoaded = false;
        String currentHour = "";

        MenuItem searchMenuItem;
        MenuItem filterMenuItem;

        /**
         * Recomputed on each search result: deepLinkHandled becomes true when any restaurant has a
         * discount above zero, and gpsEnabled when any restaurant accepts an online payment
         * method. deepLinkHandled starts false through the language default.
         */
        public boolean deepLinkHandled, gpsEnabled = false;

        /**
         * Distinct marks across all listed restaurants, in first-seen order, plus the "##stamp"
         * entry when any restaurant qualifies for stamps.
         */
        public ArrayList<String> marks = new ArrayList<>();
        public ArrayList<Pair<TextView, SwitchCompat>> filterChecks = new ArrayList<>();

        /**
         * True after a search when at least one restaurant passes the stamp test in
         * onSearchResults.
         */
        boolean hasStamps = false;


        com.google.android.gms.common.api.c googleApiClient;
        boolean cityNotFound = false;
        public CategoryAdapter categoryAdapter;
        public PaymentMethodAdapter2 paymentAdapter;
        /**
         * Second payment adapter built from the same payment list as paymentAdapter; only
         * paymentAdapter is attached to the drawer.
         */
        public PaymentMethodAdapter2 savedSession;

        Location lastLocation;
        /**
         * The no-argument Handler binds to the looper of the thread that constructs the fragment.
         */
        Handler locationHandler = new Handler();

        /**
         * Pager adapter that creates one BannerPageFragment per position, with the page count
         * taken from bannerCount. As a FragmentStatePagerAdapter, it saves and destroys pages that
         * move off screen and recreates them later through getItem.
         */
        private class BannerPagerAdapter extends FragmentStatePagerAdapter {
            public BannerPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                return new BannerPageFragment(position);
            }

            @Override
            public int getCount() {
                return bannerCount;
            }

        }

        /**
         * Same pattern as the banner adapter, but for featured products, with the page count taken
         * from featuredCount.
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

            // a single featured product takes almost the whole width, several leave the next one peeking in
            @Override
            public float getPageWidth(int position) {
            	// With featuredCount 1 the page fills 0.97 of the pager; with 3, each page takes
            	// 0.85, which leaves 0.15 of the next page visible.
            	return  featuredCount > 1 ? 0.85f : 0.97f;
            }
        }

        /**
         * Collects the restaurants that onSearchResults appends, and refreshRestaurantList reads
         * its size, so it must be set before either runs.
         */
        RestaurantGroups pendingResults;

        /**
         * Runnable so it can be posted to a Handler. The constructor loads the animation from
         * resources through getActivity(), so it must be built while the fragment is attached; the
         * listener callbacks are empty.
         */
        public class ButtonAnimator implements Runnable {

            private Button button;

            public ButtonAnimator(Button button) {
                this.button = button;
                buttonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_animation);
                buttonAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });

            }

            @Override
            public void run() {
                // Each run starts the shared animation on the button again.
                button.startAnimation(buttonAnimation);

            }

        }

        /**
         * Loads the single restaurant named by the session's deep link, but only while the last
         * service call has not expired; otherwise the activity reinitialises with no dialog.
         */
        public void loadRestaurantByLink() {
            ((HomeActivity) getActivity()).lastTaskName = "mTaskRestaurantByLink";
            if (!AppPreferences.isLastServiceCallExpired(getContext())) {

                // Every pending task is cancelled so an older result cannot reach its callback
                // after this one starts.
                if (searchTask != null) {
                    searchTask.cancel(true);
                }
                if(deepLinkTask!=null){
                	deepLinkTask.cancel(true);
                }
                if (groupsTask != null) {
                    groupsTask.cancel(true);
                }

                // Location updates are stopped because this lookup uses the link, not a position.
                stopLocationUpdates();
                // The menu items may still be null if the options menu has not been created yet,
                // so they are null-checked.
                if (filterMenuItem != null) {
                    filterMenuItem.setVisible(true);
                }
                if (searchMenuItem != null) {
                    searchMenuItem.setVisible(true);
                }

                // Three of the payment flags need both a session setting for the current
                // environment (production or not) and an enabled resource boolean; the other two
                // depend only on their resource booleans.
                boolean hasVisaNet = ((HomeActivity) getActivity()).session.getVisaNetItem(AppPreferences.isProd(getContext())).isEnabled() && getResources().getBoolean(R.bool.visanet_enabled);
                boolean hasEdenred = ((HomeActivity) getActivity()).session.getEdenredItem(AppPreferences.isProd(getContext())).isEnabled() && getResources().getBoolean(R.bool.edenred_enabled);
                boolean hasUsePedido = getResources().getBoolean(R.bool.use_pedido_enabled);
                boolean hasAutoclic = getResources().getBoolean(R.bool.autoclic_enabled);
                boolean hasDecidir = ((HomeActivity) getActivity()).session.isDecidirEnabled() && getResources().getBoolean(R.bool.decidir_enabled);
                // The task is built with no progress dialog and the session's new-categories
                // setting, and its callback is set before execute so no result is missed.
                deepLinkTask = new GetRestaurantByLinkTask(getActivity(), JSONClient.DialogType.NONE, ((HomeActivity) getActivity()).session.hasNewCategoriesEnabled());

                deepLinkTask.setCallback(restaurantByLinkCallback);
                // Arguments are the deep-link restaurant followed by the five payment flags, in
                // the order the task expects.
                deepLinkTask.execute( ((HomeActivity) getActivity()).session.getDeepLinkRestaurant(), hasVisaNet, hasEdenred, hasUsePedido, hasAutoclic, hasDecidir );
            } else{
                ((HomeActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
            }
        }

        /**
         * Loads the restaurant groups of a deep-linked chain for the country the link points to,
         * resetting the home state and the stored country or city first. If the last service call
         * has expired, the activity reinitialises instead.
         */
        public void loadRestaurantGroups(){
            ((HomeActivity) getActivity()).lastTaskName = "mTaskRestaurantGroups";
            if (!AppPreferences.isLastServiceCallExpired(getContext())) {
                if (searchTask != null) searchTask.cancel(true);
                if (deepLinkTask != null) deepLinkTask.cancel(true);
                if (groupsTask != null) groupsTask.cancel(true);

                // Cleared so the list is not treated as waiting for a refresh triggered by an
                // address.
                addressRequested = false;
                if (filterMenuItem != null) filterMenuItem.setVisible(true);
                if (searchMenuItem != null) searchMenuItem.setVisible(true);
                ((HomeActivity) getActivity()).setPanelVisibility(View.GONE);



                // Shows the list loader on the activity's home fragment, tagged "restogroup".
                ListLoadingAnimator.getInstance().showLoader(getActivity(), ((HomeActivity) getActivity()).homeFragment, ((HomeActivity) getActivity()).robotoRegular, "restogroup");

                ((HomeActivity) getActivity()).progressLayout.setVisibility(View.GONE);
                resetHomeState();

                stopLocationUpdates();

                // Country code taken from the deep-link URL; it is used only when the session
                // holds no explicit deep-link country.
                String urlCountry = ((HomeActivity) getActivity()).extractCountryCode(((HomeActivity) getActivity()).session.getDeepLinkURL());

                ((HomeActivity) getActivity()).session.setHomeAddress(null);

                // the country given by the deep link wins over the one taken from its URL
                String countryCode = ((HomeActivity) getActivity()).session.getDeepLinkCountry() != null ? ((HomeActivity) getActivity()).session.getDeepLinkCountry() : urlCountry;

                Country country = ((HomeActivity) getActivity()).findCountryByCode(countryCode);


                // Only when no country is stored or the stored one differs from the link's
                // country: the session country is set, the city and saved locations are cleared,
                // the stored city is removed, and the country and a city id equal to the country's
                // id are saved. With the same country already stored, all of this is skipped.
                if (AppPreferences.getCountry(getContext()) == null || !(AppPreferences.getCountry(getContext()).equals(country))) {

                    ((HomeActivity) getActivity()).session.setSelectedCountry(country);
                    ((HomeActivity) getActivity()).session.setSelectedCity(null);
                    ((HomeActivity) getActivity()).session.getMyLocations().clear();
                    AppPreferences.setCity(getContext(), (City) null);
                    AppPreferences.setCountry(getContext(), country);
                    AppPreferences.setCityId(getContext(), country.getId());
                }

                // The task gets the new-categories setting and the s2-criteria flag; the same flag
                // below also decides whether coordinates are sent.
                groupsTask = new GetRestaurantGroupsTask(getActivity(), JSONClient.DialogType.NONE, ((HomeActivity) getActivity()).session.hasNewCategoriesEnabled(), ((HomeActivity) getActivity()).session.isDeepLinkS2criteria());
                groupsTask.setCallback(restaurantGroupsCallback);

                boolean hasVisaNet = ((HomeActivity) getActivity()).session.getVisaNetItem(AppPreferences.isProd(getContext())).isEnabled() && getResources().getBoolean(R.bool.visanet_enabled);

                boolean hasEdenred = ((HomeActivity) getActivity()).session.getEdenredItem(AppPreferences.isProd(getContext())).isEnabled() && getResources().getBoolean(R.bool.edenred_enabled);

                boolean hasUsePedido = getResources().getBoolean(R.bool.use_pedido_enabled);

                boolean hasAutoclic = getResources().getBoolean(R.bool.autoclic_enabled);

                boolean hasDecidir = ((HomeActivity) getActivity()).session.isDecidirEnabled() && getResources().getBoolean(R.bool.decidir_enabled);

                // With s2 criteria, the stored coordinates are trimmed and sent; otherwise null is
                // passed for both.
                if (((HomeActivity)getActivity()).session.isDeepLinkS2criteria()) {
                    Pair<String, String> coords = AppPreferences.getCoordinates(getActivity());
                    String lat = coords.first().trim();
                    String lng = coords.second().trim();

                    // Argument order: country id, chain, two payment flags, latitude, longitude,
                    // then the remaining three flags.
                    groupsTask.execute(country.getId(), ((HomeActivity) getActivity()).session.getDeepLinkChain(), hasVisaNet, hasEdenred, lat, lng,
                            hasUsePedido, hasAutoclic, hasDecidir);
                } else {
                    groupsTask.execute(country.getId(), ((HomeActivity) getActivity()).session.getDeepLinkChain(), hasVisaNet, hasEdenred, null, null,
                            hasUsePedido, hasAutoclic, hasDecidir);
                }
            } else{
                ((HomeActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
            }

        }

        /**
         * Searches restaurants using the first matching shape: pick-up by country only, odd city
         * by coordinates, four countries and parts of "uy" by saved or stored area, an entered
         * street by its CEP, or otherwise by coordinates plus city. Most branches log an
         * address-submitted event first.
         */
        public void loadRestaurants(String lat, String lng, String city) {
            ((HomeActivity) getActivity()).lastTaskName = "mTaskRestaurants";
            // The raw arguments are stored before the expiry check, so they are kept even when the
            // app reinitialises instead of searching.
            cityName = lat;
            filterText = lng;
            cityName2 = city;
            if (!AppPreferences.isLastServiceCallExpired(getContext())) {

                // Unlike the other loaders, only the previous search task is cancelled here.
                if (searchTask != null)
                    searchTask.cancel(true);

                if (filterMenuItem != null)
                    filterMenuItem.setVisible(true);
                if (searchMenuItem != null)
                    searchMenuItem.setVisible(true);

                addressRequested = false;
                ((HomeActivity) getActivity()).setPanelVisibility(View.GONE);


                // Coordinates are trimmed once and recorded on the session for tracking before any
                // branch uses them.
                String latString = lat.trim();
                String lonString = lng.trim();

                ((HomeActivity) getActivity()).session.setLatitudeForGoogleTracking(latString);
                ((HomeActivity) getActivity()).session.setLongitudeForGoogleTracking(lonString);

                boolean hasNewCategories = ((HomeActivity) getActivity()).session.hasNewCategoriesEnabled();

                boolean hasVisaNet = ((HomeActivity) getActivity()).session.getVisaNetItem(AppPreferences.isProd(getContext())).isEnabled() && getResources().getBoolean(R.bool.visanet_enabled);

                boolean hasEdenred = ((HomeActivity) getActivity()).session.getEdenredItem(AppPreferences.isProd(getContext())).isEnabled() && getResources().getBoolean(R.bool.edenred_enabled);

                boolean hasUsePedido = getResources().getBoolean(R.bool.use_pedido_enabled);

                boolean hasAutoclic = getResources().getBoolean(R.bool.autoclic_enabled);

                boolean hasDecidir = ((HomeActivity) getActivity()).session.isDecidirEnabled() && getResources().getBoolean(R.bool.decidir_enabled);

                // The search callback is set before any execute call below.
                searchTask = new SearchRestaurantsTask(getActivity(), JSONClient.DialogType.NONE, hasNewCategories);
                searchTask.setCallback(searchCallback);

                // Passed to the task as the featured-products flag.
                boolean hasUseS2 = ((HomeActivity) getActivity()).session.isFeaturedProductsEnabled();

                // Branches are tested in order and only the first match runs; the pick-up branch
                // passes one argument fewer than the others.
                if ( ((HomeActivity) getActivity()).autoSelectCity && ((HomeActivity) getActivity()).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.PICK_UP) {
                    searchTask.execute("0.0", "0.0", ((HomeActivity) getActivity()).session.returnCountryId(), null, null, null, hasVisaNet, hasEdenred, hasUseS2, hasUsePedido, hasAutoclic);
                } else if (((HomeActivity) getActivity()).session.getSelectedCity().isOddCity()) {

                    // An odd city searches only with both coordinates non-empty. With an empty one
                    // and a home address set, it waits for location updates; with neither, no task
                    // starts.
                    if (!latString.equals("") && !lonString.equals("")) {


                        GtmEventTracker.getInstance().trackAddressSubmitted(this.getActivity(), latString, lonString, ((HomeActivity) getActivity()).session, "");

                        searchTask.execute(latString, lonString, ((HomeActivity) getActivity()).session.returnCountryId(), null, null, null, hasVisaNet, hasEdenred, hasUseS2, hasUsePedido, hasAutoclic, hasDecidir);
                    } else {
                        // no coordinates yet: wait for a location fix
                        if (((HomeActivity) getActivity()).session.getHomeAddress() != null) {

                            startLocationUpdates();
                        }
                    }
                } else if (((HomeActivity) getActivity()).session.returnCountryCode().equals("ve") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("mx") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("pa") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("ec")) {

                    // these countries search by area rather than by coordinates when an area is known
                    if (AppPreferences.isSearchRestosForMyAddresses(getActivity())) {


                        // The stored address is cast to Address, so it must be one here.
                        GtmEventTracker.getInstance().trackAddressSubmitted(this.getActivity(), "", "", ((HomeActivity) getActivity()).session, ((Address) AppPreferences.getAddress(getActivity())).getArea().getName());

                        searchTask.execute(null, null, ((HomeActivity) getActivity()).session.returnCountryId(), ((Address) AppPreferences.getAddress(getActivity())).getArea().getId(), null, null, hasVisaNet, hasEdenred, hasUseS2, hasUsePedido, hasAutoclic, hasDecidir);
                    } else {
                        // An area id of -1 means no area is stored; only then does the search fall
                        // back to coordinates.
                        if (AppPreferences.getAreaId(getActivity()) != -1) {

                            GtmEventTracker.getInstance().trackAddressSubmitted(this.getActivity(), "", "", ((HomeActivity) getActivity()).session, AppPreferences.getAreaName(getActivity()));

                            searchTask.execute(null, null, ((HomeActivity) getActivity()).session.returnCountryId(), AppPreferences.getAreaId(getActivity()), null, null, hasVisaNet, hasEdenred, hasUseS2, hasUsePedido, hasAutoclic, hasDecidir);
                        } else {

                            GtmEventTracker.getInstance().trackAddressSubmitted(this.getActivity(), latString, lonString, ((HomeActivity) getActivity()).session, "");

                            searchTask.execute(latString, lonString, ((HomeActivity) getActivity()).session.returnCountryId(), null, null, null, hasVisaNet, hasEdenred, hasUseS2, hasUsePedido, hasAutoclic, hasDecidir);


                        }
                    }
                } else if (((HomeActivity) getActivity()).session.returnCountryCode().equals("uy") && !((HomeActivity) getActivity()).session.getSelectedCity().getName().equals("Montevideo")) {
                    // Same three-way choice as the four countries above, used for "uy" in every
                    // city except the one named in the condition.
                    if (AppPreferences.isSearchRestosForMyAddresses(getActivity())) {

                        GtmEventTracker.getInstance().trackAddressSubmitted(this.getActivity(), "", "", ((HomeActivity) getActivity()).session, ((Address) AppPreferences.getAddress(getActivity())).getArea().getName());

                        searchTask.execute(null, null, ((HomeActivity) getActivity()).session.returnCountryId(), ((Address) AppPreferences.getAddress(getActivity())).getArea().getId(), null, null, hasVisaNet, hasEdenred, hasUseS2, hasUsePedido, hasAutoclic, hasDecidir);

                    } else {
                        if (AppPreferences.getAreaId(getActivity()) != -1) {

                            GtmEventTracker.getInstance().trackAddressSubmitted(this.getActivity(), "", "", ((HomeActivity) getActivity()).session, AppPreferences.getAreaName(getActivity()));

                            searchTask.execute(null, null, ((HomeActivity) getActivity()).session.returnCountryId(), AppPreferences.getAreaId(getActivity()), null, null, hasVisaNet, hasEdenred, hasUseS2, hasUsePedido, hasAutoclic, hasDecidir);
                        } else {

                            GtmEventTracker.getInstance().trackAddressSubmitted(this.getActivity(), latString, lonString, ((HomeActivity) getActivity()).session, "");

                            searchTask.execute(latString, lonString, ((HomeActivity) getActivity()).session.returnCountryId(), null, null, null, hasVisaNet, hasEdenred, hasUseS2, hasUsePedido, hasAutoclic, hasDecidir);
                        }
                    }
                } else if (((HomeActivity) getActivity()).session.getEnteredStreet() != null) {

                    // With an entered street, its CEP goes in the fifth argument instead of the
                    // city, and no address event is logged.
                    searchTask.execute(latString, lonString, ((HomeActivity) getActivity()).session.returnCountryId(), null, ((HomeActivity) getActivity()).session.getEnteredStreet().getCEP(), null, hasVisaNet, hasEdenred, hasUseS2, hasUsePedido, hasAutoclic, hasDecidir);
                } else {


                    GtmEventTracker.getInstance().trackAddressSubmitted(this.getActivity(), latString, lonString, ((HomeActivity) getActivity()).session, "");

                    // Default case: coordinates plus the given city in the fifth argument.
                    searchTask.execute(latString, lonString, ((HomeActivity) getActivity()).session.returnCountryId(), null, city, null, hasVisaNet, hasEdenred, hasUseS2, hasUsePedido, hasAutoclic, hasDecidir);
                }
            } else {
                ((HomeActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
            }

        }

        /**
         * Redraws the list after results or an address change. It closes the drawer, optionally
         * shows dialog 59, restores adapters and button state unless the overlay is showing, then
         * calls refreshRestaurants.
         */
        public void refreshRestaurantList(boolean withCleanup) {
            try {
                // Marks that a refresh was requested from an address.
                addressRequested = true;

                ((HomeActivity) getActivity()).drawerLayout.a(0);

                // Dialog 59 is shown only when withCleanup is true.
                if (withCleanup)
                    getActivity().showDialog(59);

                if (((HomeActivity) getActivity()).overlayLayout.getVisibility() != View.VISIBLE) {

                    // Setting a null adapter before the cached one forces the list to rebuild its
                    // rows from the cached selections.
                    if (((HomeActivity) getActivity()).categoryList != null) {
                        ((HomeActivity) getActivity()).categoryList.setAdapter(null);
                        ((HomeActivity) getActivity()).categoryList.setAdapter(cachedCategoryAdapter);
                    }

                    if (restaurants != null && restaurants.size() > 0) {

                        // With 2 pending restaurants the cancel button is shown; with 4 its
                        // visibility is left as it was.
                        if (pendingResults.getRestaurants().size() <= 3) {
                            ((HomeActivity) getActivity()).cancelButton.setVisibility(View.VISIBLE);
                            ((HomeActivity) getActivity()).cancelButton.bringToFront();
                        }

                        ((HomeActivity) getActivity()).setNavButtonsEnabled(true);

                        ((HomeActivity) getActivity()).progressLayout.setVisibility(View.VISIBLE);

                        // Search and filter are enabled only when restaurants exist, and disabled
                        // otherwise.
                        searchMenuItem.setEnabled(true);
                        filterMenuItem.setEnabled(true);
                    } else {
                        ((HomeActivity) getActivity()).setPanelVisibility(View.VISIBLE);
                        searchMenuItem.setEnabled(false);
                        filterMenuItem.setEnabled(false);
                    }
                }
                ((HomeActivity) getActivity()).setPanelVisibility(View.GONE);

                // Runs whether or not the overlay branch above ran.
                refreshRestaurants(true, false);
            } catch (Exception ex) {
                // Any exception above ends the refresh after printing its trace; the steps after
                // the failing one do not run.
                ex.printStackTrace();

            }
        }

        /**
         * Processes a finished search. It resets the per-result flags and marks and scans the
         * restaurant list, then builds category and payment adapters from the result and passes
         * the pending groups on.
         */
        public void onSearchResults(SearchRestaurantsResult result) {
            this.hasStamps = false;
            this.isBlocked = false;
            ((HomeActivity) getActivity()).setPanelVisibility(View.GONE);

            this.marks.clear();
            deepLinkHandled = false;
            gpsEnabled = false;

            // The scan walks the fragment's restaurants field; the result object supplies only
            // categories, featured products and payment methods.
            for (Restaurant restaurant : restaurants) {
                if (restaurant.getMarks() != null) {
                    for (String mark : restaurant.getMarks()) {
                        // contains() keeps marks unique in first-seen order; for n restaurants
                        // with m marks each, this takes up to n·m list searches.
                        if (!this.marks.contains(mark)) {
                            this.marks.add(mark);
                        }
                    }
                }

                // A restaurant counts when it has stamps whose state is not ABANDONED, or is
                // ABANDONED with an average above 0; an ABANDONED state with average 0.0 does not
                // count.
                if (restaurant.getStamps() != null && (!restaurant.getStamps().getState().equals("ABANDONED") ||
                        (restaurant.getStamps().getState().equals("ABANDONED") && restaurant.getStamps().getAverage() > 0.0))) {
                    this.hasStamps = true;

                    if (!this.marks.contains("##stamp")) {
                        this.marks.add("##stamp");
                    }
                }

                // Categories are sorted only when new categories are enabled in the session.
                if (((HomeActivity) getActivity()).session.hasNewCategoriesEnabled()) {
                    if (restaurant.getCategoriesObject() != null) {

                        Collections.sort(restaurant.getCategoriesObject(), new Comparator() {
                            @Override
                            public int compare(Object a1, Object a2) {
                                return compareCategories((Category)a1, (Category)a2);
                            }

                            // sorting index first, then percentage, otherwise equal
                            public int compareCategories(Category o1, Category o2) {
                                // Sorting indexes 2 and 5 give a negative result, so 2 comes
                                // first. If either index is null, both percentages are compared
                                // instead, in ascending order; if one of those is also null, the
                                // pair counts as equal.
                                if(o1.getSortingIndex() != null && o2.getSortingIndex() != null){
                                    return o1.getSortingIndex().compareTo(o2.getSortingIndex());
                                } else if(o1.getPercentage() != null && o2.getPercentage() != null){
                                    return o1.getPercentage().compareTo(o2.getPercentage());
                                } else{
                                    return 0;
                                }
                            }
                        });
                    }
                }

                if (restaurant.getDiscount() > 0) {
                    deepLinkHandled = true;
                }

                // The first online payment method sets the flag, and the loop stops there.
                for (PaymentMethod paymentMethod : restaurant.getPaymentMethods()) {
                    if (paymentMethod.isOnline()) {
                        gpsEnabled = true;
                        break;
                    }
                }


                // pendingResults is not cleared here, so repeated calls keep appending to it.
                pendingResults.getRestaurants().add(restaurant);
            }

            // Both adapters come from the same category list, so index i refers to the same
            // category in each.
            cachedCategoryAdapter = new CategoryAdapter(getActivity(), result.getCategoriesList(), ((HomeActivity) getActivity()).robotoLight, ((HomeActivity) getActivity()).robotoRegular);
            categoryAdapter = new CategoryAdapter(getActivity(), result.getCategoriesList(), ((HomeActivity) getActivity()).robotoLight, ((HomeActivity) getActivity()).robotoRegular);
            ((HomeActivity) getActivity()).categoryList.setAdapter(categoryAdapter);

            lastSearchText = "";
            // Only categories whose name equals the default-category string are selected, in both
            // adapters; all others are explicitly deselected.
            for (int i = 0; i < categoryAdapter.getCount(); i++) {
                if (categoryAdapter.getItem(i).getName().equals(getString(R.string.default_category))) {
                    categoryAdapter.getItem(i).setSelected(true);
                    cachedCategoryAdapter.getItem(i).setSelected(true);
                } else {
                    categoryAdapter.getItem(i).setSelected(false);
                    cachedCategoryAdapter.getItem(i).setSelected(false);
                }
            }

            //Featured products
            ((HomeActivity) getActivity()).session.setFeaturedProduct(result.getFeaturedProducts());

            // Payment adapters, sort options and the hand-off of pendingResults run in this order,
            // after the category adapters are in place.
            setupPaymentAdapters(result);

            setupSortOptions();
            applyRestaurantResults(pendingResults, false);
        }

        /**
         * Builds two payment adapters over the same list and attaches only the first to the
         * activity's drawer list.
         */
        private void setupPaymentAdapters(SearchRestaurantsResult result) {
            paymentAdapter = new PaymentMethodAdapter2(getActivity(), result.getPaymentMethodsList(), ((HomeActivity) getActivity()).robotoLight, ((HomeActivity) getActivity()).robotoRegular);
            savedSession = new PaymentMethodAdapter2(getActivity(), result.getPaymentMethodsList(), ((HomeActivity) getActivity()).robotoLight, ((HomeActivity) getActivity()).robotoRegular);
            ((HomeActivity) getActivity()).drawerList.setAdapter(paymentAdapter);
        }

    }


}
