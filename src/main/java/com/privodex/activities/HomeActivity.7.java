/*
 * Drives the home screen's restaurant list. The activity owns the sliding filter panel, the
 * payment-method and sorting lists and the location-permission result. The nested
 * RestaurantListFragment holds the list, banner, location and task state, plus the service
 * callbacks. Drawer selections are kept in selectedPaymentMethod and filterConfiguration, then
 * pushed to homeFragment through RestaurantFilter.applyFiltersToList or by re-sorting the
 * fragment's adapter. handleBackPress closes open panels in a fixed order based on view
 * visibility. The callbacks reach the activity by casting getActivity() to HomeActivity, so they
 * need the fragment attached to a HomeActivity when they fire.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.aa;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.activities.swipefragments.SwipeFragment;
import com.privodex.model.Address;
import com.privodex.model.FilterConfiguration;
import com.privodex.model.Restaurant;
import com.privodex.model.banner.Banner;
import com.privodex.model.banner.FeaturedProduct;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.model.filter.SortingOption;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.countrymanager.GetCitiesTask;
import com.privodex.services.countrymanager.GetRestaurantGroupsTask;
import com.privodex.services.googlemaps.GoogleFindCountryTask;
import com.privodex.services.logs.LogResult;
import com.privodex.services.logs.LogTask;
import com.privodex.services.restaurantmanager.GetRestaurantByLinkTask;
import com.privodex.services.restaurantmanager.SearchRestaurantsResult;
import com.privodex.services.restaurantmanager.SearchRestaurantsTask;
import com.privodex.services.usermanager.GetSavedAddressResult;
import com.privodex.services.usermanager.GetSavedAddressTask;
import com.privodex.services.usermanager.UpdateFavoriteTask;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.CustomViewPager;
import com.privodex.utils.Pair;
import com.privodex.utils.RestaurantGroups;
import java.util.ArrayList;
import java.util.Collections;
import unnamed.R;
import unnamed.AppboyTracker;
import unnamed.BannerDisplayListener;
import unnamed.CategoryAdapter;
import unnamed.GtmEventTracker;
import unnamed.IndexListeners;
import unnamed.ItemSelection;
import unnamed.LayoutAnimations;
import unnamed.ListLoadingAnimator;
import unnamed.LocationFinder;
import unnamed.PaymentMethodAdapter2;
import unnamed.RestaurantFilter;
import unnamed.RestaurantListAdapter;
import unnamed.RestaurantListItem;
import unnamed.RestaurantListeners;
import unnamed.ServerCallback;
import unnamed.SortingOptionAdapter;

/**
 * Home activity that is a scrim-insets listener and an item-selection callback; its handlers read
 * and change state held in homeFragment, so homeFragment must be set before any of them runs.
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, ItemSelection.ItemCallback {

    /**
     * Fragment whose adapters, lists, search field and location client the activity's handlers use
     * directly.
     */
    RestaurantListFragment homeFragment;
    Display display;

    /**
     * Payment method picked in the drawer list but possibly not yet committed; handleBackPress
     * resets it from filterConfiguration's pmfr, and updatePaymentSummary nulls it when nothing is
     * selected.
     */
    PaymentMethodForRefine selectedPaymentMethod;


    private DrawerLayout drawerLayout;

    public TextView cityView;

    ListView drawerList;

    RelativeLayout orderPanel;
    Button categoryButton, countryButton, sortButton;
    TextView categoryLabel;
    TextView addressLabel;

    boolean isBusy = false;
    /**
     * When true, the payment summary shows the PT description; otherwise it shows the ES one.
     */
    boolean hasCity;
    public RelativeLayout bannerContainer;
    RelativeLayout bannerContainer2;
    /**
     * Set true by showFilterPanel and false by hideFilterPanel.
     */
    boolean filterPanelOpen = false;
    ImageView logoImage;
    Button floatingButton;
    Dialog cityDialog;
    RelativeLayout emptyStateLayout;
    TextView emptyText;
    TextView titleView;
    private int accentColor;
    private ColorStateList defaultTextColor;
    /**
     * Committed filter state (sorting option, category, pmfr, discount, tags, online payment) that
     * drives the button icons and the list filtering.
     */
    public FilterConfiguration filterConfiguration;
    Category selectedCategory;
    RelativeLayout bannerLayout;
    ListView restaurantList;
    RelativeLayout searchContainer;
    View overlayView;
    int actionBarHeight = 0;
    Dialog errorDialog2;
    Dialog infoDialog2;


    /**
     * Fragment that keeps the restaurant list, banners, search and location state. It implements
     * the scroll, Google API connection, location, banner and index listener interfaces, so it is
     * passed directly as the listener, as in requestLocationUpdates.
     */
    public static class RestaurantListFragment extends SwipeFragment
            implements AbsListView.OnScrollListener, GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, LocationListener, BannerDisplayListener, ServerCallback,
            LocationFinder.LocationCallback, RestaurantListeners.RestaurantListener, IndexListeners.IndexListener {

        /**
         * The fields below are package-visible or public, so the enclosing activity reads and
         * writes them directly.
         */
        public String lastSearchText = "";
        public int selectedIndex = 0;
        public boolean addressRequested = false;
        public boolean isBusy = false;
        public boolean isBlocked = false;
        String lastSearch = "";
        boolean citiesLoaded = false;
        boolean countryLoaded = false;
        boolean locating = false;
        boolean locationEnabled = false;
        /**
         * When the log callback succeeds while this is true, it is cleared and city selection is
         * opened.
         */
        boolean isFilterDirty = false;
        Long cityId;
        /**
         * Starts at 0L rather than null, unlike cityId.
         */
        Long cachedCityId = 0L;
        boolean cityRequested = false;

        boolean deepLinkHandled;
        boolean gpsEnabled = false;

        GoogleApiClient googleApiClient;
        LocationRequest locationRequest;
        Location lastLocation;
        Location currentLocation;

        AutoCompleteTextView searchField;

        Animation buttonAnimation;

        String[] categoryNames;

        /**
         * List rows; the sorting handler reads the first up to three for analytics, using their
         * restaurant and selected flag.
         */
        public ArrayList<RestaurantListItem> restaurantGroups;
        public ArrayList<Restaurant> restaurants;
        SearchRestaurantsResult searchResult;
        ArrayList<FeaturedProduct> featuredProducts;
        ArrayList<Banner> banners;
        RestaurantGroups groupsData;

        View rootView;
        private View headerView;
        private CustomViewPager bannerPager;
        private RelativeLayout bannerLayout;
        private RelativeLayout bannerLayout2;
        int bannerHeight;
        /**
         * Static, so this adapter and bannerCount are shared by every fragment instance in the
         * process; BannerPagerAdapter takes its page count from bannerCount.
         */
        private static aa bannerAdapter;
        private static int bannerCount = 0;
        private CustomViewPager featuredPager;
        private static aa featuredAdapter2;
        private static int featuredCount = 0;

        Handler bannerHandler = new Handler();
        int bannerIndex;
        int pageIndex;
        int currentPage;
        /**
         * 300000 ms is five minutes.
         */
        static long REFRESH_INTERVAL_MS = 300000L;
        private GetRestaurantGroupsTask groupsTask;
        private SearchRestaurantsTask searchTask;
        private GetSavedAddressTask addressTask;
        private LogTask logTask;
        private RestaurantListAdapter restaurantAdapter;
        private SortingOptionAdapter featuredAdapter;
        public PaymentMethodAdapter2 paymentAdapter;
        public PaymentMethodAdapter2 savedSession;

        int retryCount = 0;

        boolean firstLoad = false;
        Restaurant selectedRestaurant;
        String filterText;
        String searchText;
        String linkText;
        String currentHour = "";
        /**
         * Filled by restaurantCountUpdater; its size is the number shown on the floating button.
         */
        ArrayList<Restaurant> nearbyRestaurants = new ArrayList<>();
        public boolean loadingMore = false;
        public boolean refreshRequested = false;
        public ArrayList<String> selectedFilters = new ArrayList<>();
        /**
         * Each pair ties a label to its switch.
         */
        public ArrayList<Pair<TextView, SwitchCompat>> filterSwitches = new ArrayList<>();

        MenuItem searchMenuItem;
        MenuItem filterMenuItem;

        /**
         * Page adapter for banners; a new BannerPageFragment is created for each requested
         * position, and the page count always follows the static bannerCount.
         */
        private class BannerPagerAdapter extends FragmentStatePagerAdapter {
            public BannerPagerAdapter(FragmentManager fm) {
                super(fm);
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

        // Runs the button animation on the given button once posted.
        public class ButtonAnimationRunnable implements Runnable {
            private Button button;

            /**
             * Loading the animation here assigns the fragment's shared buttonAnimation field, so
             * each new runnable replaces the animation that earlier runnables will start.
             */
            public ButtonAnimationRunnable(Button button) {
                this.button = button;
                buttonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_animation);
                buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                button.startAnimation(buttonAnimation);
            }
        }


        String cityName2;
        String logQuery;
        GetCitiesTask citiesTask;
        GoogleFindCountryTask countryTask;
        LocationFinder gpsManager;
        public CategoryAdapter cachedCategoryAdapter;
        public CategoryAdapter categoryAdapter;

        /**
         * Handles the log request's result. Success clears cityNotFound and may open city
         * selection; failure does nothing.
         */
        private ServiceTaskCallback<LogResult> logCallback = new ServiceTaskCallback<LogResult>() {

            @Override
            public void onSuccess(LogResult response) {
                applyLogResult(response);
            }

            // isFilterDirty is reset before openSelectCity(true) runs, so one pending flag opens
            // the picker only once.
            public void applyLogResult(LogResult logResult) {
                cityNotFound = false;
                if (isFilterDirty) {
                    isFilterDirty = false;

                    ((HomeActivity) getActivity()).openSelectCity(true);

                }
            }

            @Override
            public void onFail() {

            }

            // After a token refresh the application is re-initialised with no dialog.
            @Override
            public void onRefreshToken() {
                ((HomeActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
            }


        };

        boolean cityNotFound = false;


        Handler uiHandler = new Handler();
        // Collects the restaurants that open at the current hour and shows their count on the floating button.
        Runnable restaurantCountUpdater = new Runnable() {
            @Override
            public void run() {
                try {
                    // With a null or empty restaurant list nothing changes, and no next run is
                    // scheduled.
                    if (restaurants != null && restaurants.size() != 0) {
                        for (int i = 0; i < restaurants.size(); i++) {
                            // A restaurant counts when its opened state equals 2 and its next-hour
                            // string equals currentHour exactly.
                            if (restaurants.get(i).getOpened() == 2 && restaurants.get(i).getNextHour().equals(currentHour)) {
                                nearbyRestaurants.add(restaurants.get(i));
                            }
                        }
                        for (int i = 0; i < nearbyRestaurants.size(); i++) {
                            Log.i(BaseActivity.logTag, nearbyRestaurants.get(i).getName());
                        }

                        // The button is only repositioned while bannerContainer2 is invisible; it
                        // is centred with a 20 dp top margin, for example 40 px at density 2.0.
                        if (((HomeActivity) getActivity()).bannerContainer2.getVisibility() == View.INVISIBLE) {
                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            p.setMargins(0, (int) (((HomeActivity) getActivity()).displayMetrics.density * 20.0F), 0, 0);

                            ((HomeActivity) getActivity()).floatingButton.setLayoutParams(p);
                        }
                        // Exactly one match uses the singular string; zero or several use the
                        // plural one, and both start the button animation.
                        if (nearbyRestaurants.size() == 1) {
                            ((HomeActivity) getActivity()).floatingButton.
                                    setText(getString(R.string.restaurant_opening_count_single, nearbyRestaurants.size()));
                            startButtonAnimation();
                        } else {
                            ((HomeActivity) getActivity()).floatingButton.
                                    setText(getString(R.string.restaurants_opening_count, nearbyRestaurants.size()));
                            startButtonAnimation();
                        }
                        // Schedules the next run only after a run has seen a non-empty list.
                        scheduleNextOpening();
                    }
                } catch (Exception e) {
                    // Any exception is printed and dropped, including one from getActivity()
                    // returning null after detach, so the runnable never throws.
                    e.printStackTrace();
                }
            }
        };

        /**
         * Handles the saved-address request. One branch stores the addresses and auto-selects the
         * nearest; the other logs and reloads restaurants. onFail falls back to the last search
         * result.
         */
        private ServiceTaskCallback<GetSavedAddressResult> addressCallback = new ServiceTaskCallback<GetSavedAddressResult>() {

            @Override
            public void onSuccess(GetSavedAddressResult response) {
                applyAddressResult(response);
            }

            public void applyAddressResult(GetSavedAddressResult response) {
                // A nonzero responseCode takes the storing branch; a responseCode of 0 takes the
                // else branch, which logs and refreshes.
                if (response == null || response.responseCode != 0) {
                    // Non-empty returned addresses replace the session's locations; otherwise the
                    // session's list is emptied in place.
                    if (response.getAddress() != null && !response.getAddress().isEmpty()) {
                        ((HomeActivity) getActivity()).session.setMyLocations(response.getAddress());
                    } else {
                        ((HomeActivity) getActivity()).session.getMyLocations().clear();
                    }
                    // The nearest address becomes the stored address, the session's home address
                    // and the "Auto Selected" step, and it turns on searching restaurants for the
                    // saved addresses.
                    Address nearestAddress = findNearestAddress();
                    if (nearestAddress != null) {
                        AppPreferences.setAddress(getActivity(), nearestAddress);
                        AppPreferences.setSearchRestosForMyAddresses(getActivity(), true);
                        ((HomeActivity) getActivity()).session.setHomeAddress(nearestAddress);
                        AppPreferences.setAddressStep(getActivity().getApplicationContext(), "Auto Selected");
                        if (AppPreferences.isUsesAppboy(getActivity().getApplicationContext())) {
                            AppboyTracker.getInstance().setDeliveryAddresses(getActivity(), response.getAddress());
                        }
                        // Refreshes the badge with the adapter's current item count.
                        updateBadge(restaurantAdapter.getCount());
                    }
                } else {
                    // addressRequested is set before refreshRestaurants so the refresh sees that
                    // addresses were already requested.
                    logEvent("GetLocations", "");
                    addressRequested = true;
                    refreshRestaurants(true, false);
                }
            }

            @Override
            public void onFail() {
                // Restaurants are refreshed first. If a previous search returned restaurants,
                // those results are shown again; otherwise the dialog with id 59 is shown.
                // Exceptions are printed and dropped.
                try {
                    ((HomeActivity) getActivity()).drawerLayout.a(0);
                    refreshRestaurants(true, false);
                    if (searchResult != null && searchResult.getRestaurants().size() != 0) {
                        onSearchResults(searchResult);
                    } else {
                        ((HomeActivity) getActivity()).showDialog(59);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRefreshToken() {
                ((HomeActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
            }
        };
        private UpdateFavoriteTask favoriteTask;
        boolean favoriteActionPending = false;
        private GetRestaurantByLinkTask deepLinkTask;
    }

    /**
     * Makes the drawer list a single-choice toggle. Header rows are ignored. Tapping the selected
     * row clears every selection, and tapping any other row leaves only that row selected and
     * records it.
     */
    private void setupPaymentMethodList() {
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, final long id) {
                PaymentMethodAdapter2 adapter = (PaymentMethodAdapter2) parent.getAdapter();
                if (adapter.getItem(position).isHeader())
                    return;
                // Deselecting does not null selectedPaymentMethod here; updatePaymentSummary does
                // that when it finds no selected item.
                if (adapter.getItem(position).isSelected()) {
                    for (int i = 0; i < adapter.getCount(); i++)
                        adapter.getItem(i).setSelected(false);
                    adapter.getItem(position).setSelected(false);
                } else {
                    for (int i = 0; i < adapter.getCount(); i++)
                        adapter.getItem(i).setSelected(false);
                    adapter.getItem(position).setSelected(true);
                    selectedPaymentMethod = adapter.getItem(position);
                }

                // Redraws the rows so the changed selection flags show.
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void onPaymentMethodSelectedClick(View v) {
        updatePaymentSummary();
    }

    /**
     * Shows the chosen payment method, then filters the list. The banner container is hidden
     * first.
     */
    public void updatePaymentSummary() {
        bannerContainer.setVisibility(View.GONE);
        // The selection is read from the fragment's paymentAdapter, not from the drawer list's
        // adapter.
        boolean selection = false;
        for (int i = 0; i < homeFragment.paymentAdapter.getCount(); i++) {
            if (((PaymentMethodForRefine)
                    homeFragment.paymentAdapter.getPaymentMethods().get(i)).isSelected()) {
                selection = true;
            }
        }
        // Both a selected item and a recorded method are needed. If either is missing, the method
        // is cleared and cityView is hidden but still takes up space.
        if (selection && selectedPaymentMethod != null) {
            if (hasCity) {
                cityView.setText(selectedPaymentMethod.getDescriptionPT());
            } else {
                cityView.setText(selectedPaymentMethod.getDescriptionES());
            }
            cityView.setVisibility(View.VISIBLE);
        } else {
            selectedPaymentMethod = null;
            cityView.setVisibility(View.INVISIBLE);
        }

        // Filtering runs on every call, with a null method when nothing is selected.
        RestaurantFilter.applyFiltersToList(this, homeFragment, filterConfiguration, selectedPaymentMethod);
    }


    /**
     * Opens the filter panel from the bottom of the screen, above a visible overlay, after setting
     * each button's icon from the committed filterConfiguration.
     */
    public void showFilterPanel() {
        hideKeyboard();

        // The first category name is treated as the default sort. Any other sorting option name
        // shows the active sort icon.
        if (filterConfiguration != null && filterConfiguration.getSortingOption() != null &&
                !filterConfiguration.getSortingOption().getName().equals(homeFragment.categoryNames[0])) {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active_open, 0, 0, 0);
        } else {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_open, 0, 0, 0);
        }
        sortButton.setTextColor(accentColor);


        // A category other than "all categories" shows the active category icon.
        if (filterConfiguration != null && filterConfiguration.getCategory() != null &&
                !filterConfiguration.getCategory().getName().equals(getString(R.string.all_categories))) {
            categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_category_active, 0, 0, 0);
        } else {
            categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_category, 0, 0, 0);
        }
        categoryButton.setTextColor(defaultTextColor);


        // The filter icon is active when a payment method, discount, any special tag or online
        // payment is set.
        if (filterConfiguration != null &&
                (filterConfiguration.getPmfr() != null
                        || filterConfiguration.isDiscount()
                        || filterConfiguration.hasAnySpecialTagActivated()
                        || filterConfiguration.isOnlinePayment())) {
            countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_filter_active, 0, 0, 0);
        } else {
            countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_filter, 0, 0, 0);
        }

        refreshClearButtons();

        countryButton.setTextColor(defaultTextColor);

        // The dimension is divided by the resources' density and multiplied by
        // displayMetrics.density. For example, 150 px at density 1.5 becomes 100 and then 150
        // again when the two densities match.
        float panelHeight = getResources().getDimension(R.dimen.filter_panel_height);
        panelHeight = panelHeight / getResources().getDisplayMetrics().density;
        panelHeight = panelHeight * displayMetrics.density;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin is the display height minus the panel height, so with a 1920 px display
        // and a 150 px panel the panel starts at 1770 px.
        params.setMargins(0, (int) ((float) display.getHeight() - panelHeight), 0, 0);
        params.gravity = Gravity.BOTTOM;
        orderPanel.setLayoutParams(params);

        // The drawer layout is called with 1 here and with 0 in hideFilterPanel.
        filterPanelOpen = true;
        drawerLayout.a(1);

        overlayView.setVisibility(View.VISIBLE);
        // The overlay is brought to the front before the panel, so the panel ends up above it.
        overlayView.bringToFront();

        orderPanel.startAnimation(LayoutAnimations.getInstance().showLayoutAnimation(orderPanel));
        orderPanel.setVisibility(View.VISIBLE);
        orderPanel.bringToFront();
    }

    /**
     * Closes the filter panel and overlay, and updates the sort icon to its inactive or active
     * form.
     */
    public void hideFilterPanel() {

        // With a null filterConfiguration neither branch runs, so the sort icon stays as it was.
        if (filterConfiguration != null && (filterConfiguration.getSortingOption() == null ||
                filterConfiguration.getSortingOption().getName().equals(homeFragment.categoryNames[0]))) {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort, 0, 0, 0);
        } else if (filterConfiguration != null && filterConfiguration.getSortingOption() != null &&
                !filterConfiguration.getSortingOption().getName().equals(homeFragment.categoryNames[0])) {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active, 0, 0, 0);
        }
        sortButton.setTextColor(defaultTextColor);

        filterPanelOpen = false;
        drawerLayout.a(0);

        overlayView.setVisibility(View.GONE);

        orderPanel.startAnimation(LayoutAnimations.getInstance().hideLayoutAnimation(orderPanel));
        orderPanel.setVisibility(View.GONE);

        refreshClearButtons();
    }

    /**
     * Applies a tapped sorting option. It marks only that option selected, re-sorts, sends an
     * analytics event about the top of the list, clears the search text and closes the panel.
     */
    private void setupSortingList() {
        restaurantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, final long id) {
                SortingOptionAdapter adapter = (SortingOptionAdapter) parent.getAdapter();
                SortingOption sortingOption = adapter.getItem(position);
                // The option is stored in filterConfiguration before applySortingOption, which
                // reads it from there.
                filterConfiguration.setSortingOption(sortingOption);
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getItem(i).setSelected(false);
                }
                sortingOption.setSelected(true);
                applySortingOption();

                String restaurantsList = "[";
                String restaurantsIdsList = "[";
                // Takes at most the first three groups and stops at the first selected one. For
                // three unselected groups with ids 12, 34 and 56 the id string becomes "[12, 34,
                // 56]".
                for (int i = 0; i < 3 && homeFragment.restaurantGroups.size() > i
                        && !homeFragment.restaurantGroups.get(i).getSelected(); i++) {
                    restaurantsIdsList += "" + homeFragment.restaurantGroups.get(i).getRestaurant().getId();
                    restaurantsList += homeFragment.restaurantGroups.get(i).getRestaurant().getName();
                    if (i < 2) {
                        restaurantsIdsList += ", ";
                        restaurantsList += ", ";
                    }
                }
                restaurantsIdsList += "]";
                restaurantsList += "]";

                // The event reports whether a sort other than the default is active, along with
                // group, restaurant and featured-product counts; featured products count as 0 when
                // the list is null.
                GtmEventTracker.getInstance().trackShopListLoaded(getApplicationContext(),
                        session,
                        selectedCategory,
                        filterConfiguration.getSortingOption() != null &&
                                !filterConfiguration.getSortingOption().getName().equals(getString(R.string.sort_default)),
                        homeFragment.restaurantGroups.size(), homeFragment.restaurants.size(),
                        restaurantsIdsList,
                        restaurantsList,
                        homeFragment.featuredProducts != null ? homeFragment.featuredProducts.size() : 0);
                // Clearing the search field happens after the event, so the event sees the list as
                // it was before the text was cleared.
                homeFragment.searchField.setText("");

                hideFilterPanel();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Maps the sorting option's name to a Restaurant sort type by comparing it with the localized
     * sort strings, then sorts the adapter's items in place.
     */
    public void applySortingOption() {
        // Each branch sets the static Restaurant.sortBy before Collections.sort. Because the field
        // is static, the type stays set for any later sort of Restaurant lists.
        if (filterConfiguration.getSortingOption().getName().equals(getResources().getString(R.string.sort_default))) {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort, 0, 0, 0);
            Restaurant.sortBy = Restaurant.SortType.NONE;
            Collections.sort(homeFragment.restaurantAdapter.getAllItems());
        } else if (filterConfiguration.getSortingOption().getName().equals(getResources().getString(R.string.sort_distance))) {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active, 0, 0, 0);
            Restaurant.sortBy = Restaurant.SortType.DISTANCE;
            Collections.sort(homeFragment.restaurantAdapter.getAllItems());
        } else if (filterConfiguration.getSortingOption().getName().equals(getResources().getString(R.string.sort_rating))) {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active, 0, 0, 0);
            Restaurant.sortBy = Restaurant.SortType.RATING;
            Collections.sort(homeFragment.restaurantAdapter.getAllItems());
        } else if (filterConfiguration.getSortingOption().getName().equals(getResources().getString(R.string.sort_time))) {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active, 0, 0, 0);
            Restaurant.sortBy = Restaurant.SortType.TIME;
            Collections.sort(homeFragment.restaurantAdapter.getAllItems());
        } else if (filterConfiguration.getSortingOption().getName().equals(getResources().getString(R.string.sort_amount))) {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active, 0, 0, 0);
            Restaurant.sortBy = Restaurant.SortType.AMOUNT;
            Collections.sort(homeFragment.restaurantAdapter.getAllItems());
        } else if (filterConfiguration.getSortingOption().getName().equals(getResources().getString(R.string.sort_new))) {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active, 0, 0, 0);
            Restaurant.sortBy = Restaurant.SortType.NEW;
            Collections.sort(homeFragment.restaurantAdapter.getAllItems());
        } else if (filterConfiguration.getSortingOption().getName().equals(getResources().getString(R.string.sort_alphabetical))) {
            sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active, 0, 0, 0);
            Restaurant.sortBy = Restaurant.SortType.AZ;
            Collections.sort(homeFragment.restaurantAdapter.getAllItems());
        }
        // Runs even when no name matched, in which case the items keep their order.
        homeFragment.restaurantAdapter.notifyDataSetChanged();
    }

    public void onSortingOptionsCloseClick(View view) {
        hideFilterPanel();
    }

    public void onBackgroundFiltersClick(View view) {
        handleBackPress();
    }

    /**
     * Handles back by closing the top-most open panel. It returns false when none is open, so the
     * caller can go ahead with the default back action.
     */
    public boolean handleBackPress() {
        boolean handled = true;
        // Any uncommitted payment-method pick is dropped, restoring the method saved in
        // filterConfiguration.
        if (filterConfiguration.getPmfr() == null) {
            selectedPaymentMethod = null;
        } else {
            selectedPaymentMethod = filterConfiguration.getPmfr();
        }
        // Checks run in order: food panel, then the empty-state layout (its banner container
        // before the refine panel), then the filter panel; only the first match is closed.
        if (bannerLayout.getVisibility() == View.VISIBLE) {
            hideFoodPanel();
        } else if (emptyStateLayout.getVisibility() == View.VISIBLE) {
            if (bannerContainer.getVisibility() == View.VISIBLE)
                bannerContainer.setVisibility(View.GONE);
            else {
                 hideRefinePanel();
            }
        } else if (orderPanel.getVisibility() == View.VISIBLE) {
            hideFilterPanel();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Sets the filter buttons' starting icons and, on API 16 and up, widens addressLabel and
     * places it to the right of categoryLabel.
     */
    private void setupFilterButtons() {
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            // The cast applies to density before multiplying, so density 2.75 gives 2 × 225 = 450
            // px and density 1.5 gives 225 px.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    (int) displayMetrics.density * 225,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, categoryLabel.getId());
            addressLabel.setLayoutParams(layoutParams);
        }
        categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_category, 0, 0, 0);
        countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_filter, 0, 0, 0);
        sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort, 0, 0, 0);
    }

    /**
     * Handles the location permission request, code 200. A grant starts locating; a denial falls
     * back to a saved or chosen city. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // location permission request
            case 200:
                // An empty grantResults array, as when the request is cancelled, matches neither
                // branch, and nothing happens.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gpsPermissionRequested = false;
                    ListLoadingAnimator.getInstance().showLoader(HomeActivity.this,
                            homeFragment, robotoRegular, "permissions");
                    // What happens next depends on the client's state: either fused location
                    // updates are requested with homeFragment as the listener, or locating is
                    // reset to false before the client is called again.
                    if (homeFragment.googleApiClient.d() || homeFragment.googleApiClient.e()) {
                        if (!homeFragment.googleApiClient.e()) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                    homeFragment.googleApiClient, homeFragment.locationRequest, homeFragment);
                        }
                    } else {
                        homeFragment.locating = false;
                        homeFragment.googleApiClient.b();
                    }
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // The city saved in preferences, if any, becomes the session's city and
                    // country before the session is checked.
                    if (AppPreferences.getCity(getApplicationContext()) != null){
                        session.setSelectedCity(AppPreferences.getCity(getApplicationContext()));
                        session.setSelectedCountry(AppPreferences.getCity(getApplicationContext()).getCountry());
                    }
                    // With a city, the address search opens for it; without one, city selection
                    // opens.
                    if (session.getSelectedCity() != null) {
                        openSearchByAddressAux(session.getSelectedCity(), null, false);
                    } else {
                        openSelectCity(true);
                    }
                    Toast.makeText(HomeActivity.this, getString(R.string.location_permission_denied),
                            Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                break;
        }
    }

    /**
     * Answers with the stored stamps-onboarding preference; no system location setting is read.
     */
    public boolean isLocationServiceEnabled() {
        return AppPreferences.isStampsOnboarding(this);
    }
}
