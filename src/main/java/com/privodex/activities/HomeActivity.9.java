package com.privodex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.q;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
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
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.activities.swipefragments.SwipeFragment2;
import com.privodex.model.FilterConfiguration;
import com.privodex.model.Restaurant;
import com.privodex.model.banner.Banner;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.services.core.JSONClient;
import com.privodex.services.countrymanager.GetCitiesTask;
import com.privodex.services.countrymanager.GetRestaurantGroupsTask;
import com.privodex.services.googlemaps.GoogleFindCountryTask;
import com.privodex.services.logs.LogTask;
import com.privodex.services.restaurantmanager.GetRestaurantByLinkTask;
import com.privodex.services.restaurantmanager.SearchRestaurantsTask;
import com.privodex.services.usermanager.GetSavedAddressTask;
import com.privodex.services.usermanager.UpdateFavoriteTask;
import com.privodex.utils.CustomViewPager;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.RestaurantGroups;
import java.util.ArrayList;
import unnamed.R;
import unnamed.BannerDisplayListener;
import unnamed.ServerCallback;
import unnamed.ListLoadingAnimator;
import unnamed.BannerManager;
import unnamed.ServerCitiesController;
import unnamed.LocationFinder;
import unnamed.CategoryAdapter;
import unnamed.PaymentMethodAdapter2;
import unnamed.RestaurantListAdapter;
import unnamed.Listeners;
import unnamed.RestaurantListeners;
import unnamed.IndexListeners;
import unnamed.RestaurantListItem;

/**
 * Activity behind the home screen; most of its package-private and public fields are flags and
 * views that the nested RestaurantListFragment reads and changes through its cast of
 * getActivity().
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, Listeners.ItemCallback {

    Button cancelButton;
    ImageView logoImage;
    Dialog citySelectDialog;
    public FilterConfiguration filterConfiguration;
    /**
     * Both flags are static, so they belong to the class and outlive any single activity instance;
     * in onStart, bannerPosition leads to startGpsUpdates and alternateFlow leads to
     * requestLocation with ApiConfig.timeoutMillis.
     */
    static boolean bannerPosition = false;
    static boolean alternateFlow = false;
    public boolean autoSelectCity = false;
    /**
     * While true, the fragment's onStart starts no location work.
     */
    boolean chainDeepLinkPending = false;
    /**
     * Set to true right before ACCESS_FINE_LOCATION is requested; once true, startLocationUpdates
     * no longer asks again and returns without requesting updates.
     */
    public boolean locationPermissionRequested = false;
    ListView drawerList;
    boolean isDrawerOpen = false;
    boolean categoryModeActive = false;
    RelativeLayout bannerLayout;
    TextView countryLabel;
    TextView addressLabel;
    TextView addressView;
    TextView categoryLabel;
    RestaurantListFragment homeFragment;
    public TextView cityView;
    public TextView titleView2;
    public TextView cityText;
    public SwitchCompat deliverySwitch;
    Button clearFoodButton;
    Button chainButton;
    Button aboutButton;
    Button contactButton;
    RelativeLayout deliveryLayout;
    ListView categoryList;
    Button categoryButton;
    Button sortButton;
    LinearLayout bottomBar;
    View overlayView;
    /**
     * While true, onStart starts no location work, and onActivityCreated neither follows a deep
     * link nor loads or reuses the restaurant list.
     */
    boolean suspendHomeLoading = false;
    private RelativeLayout overlayLayout;
    RelativeLayout reportPanel;
    public LinearLayout contentLayout;
    private DrawerLayout drawerLayout;
    FrameLayout bannerFrame;
    Dialog cityDialog;
    /**
     * While true, none of the three onStart branches starts location work.
     */
    boolean locationRequestPending = false;
    Dialog gpsDialog;
    boolean hasCity;
    /**
     * Another flag that, when true, stops onStart from starting location work.
     */
    boolean skipLocationStart = false;
    RelativeLayout emptyStateLayout;
    PaymentMethodForRefine selectedPaymentMethod;
    /**
     * Cleared by startGpsUpdates when neither the network nor the GPS provider is enabled.
     */
    boolean gpsOn = false;
    Dialog errorDialog2;
    RelativeLayout progressLayout;

    /**
     * List fragment for the home screen; it gets the location, runs the restaurant, city, address,
     * favourite and log tasks, and drives the banner and featured pagers in its list header.
     */
    public static class RestaurantListFragment extends SwipeFragment2 implements AbsListView.OnScrollListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener, BannerDisplayListener, ServerCallback, LocationFinder.LocationCallback, RestaurantListeners.RestaurantListener, IndexListeners.IndexListener {

        /**
         * Static page counts read by the two pager adapters and by the end-of-list checks in the
         * page listeners, shared by every instance of this fragment.
         */
        private static int bannerCount = 0;
        private static int featuredCount = 0;
        /**
         * 300000 ms is five minutes.
         */
        static long intervalMillis = 300000L;

        private CustomViewPager bannerPager;
        private CustomViewPager featuredPager;
        /**
         * pageIndex tracks the featured pager's selected page, bannerIndex the banner pager's, and
         * currentPage holds a pixel size of 78dp set in onActivityCreated.
         */
        int pageIndex;
        int currentPage;
        int bannerIndex;
        private RestaurantListAdapter restaurantAdapter;
        private LocationFinder gpsManager;
        private View contentView;
        private RelativeLayout bannerLayout;
        private RelativeLayout bannerLayout2;
        MenuItem searchMenuItem;
        MenuItem filterMenuItem;
        LocationRequest locationRequest;
        GoogleApiClient googleApiClient;
        Location lastLocation;
        ArrayList<Banner> banners;
        public ArrayList<Restaurant> restaurants;
        public ArrayList<RestaurantListItem> restaurantGroups;
        RestaurantGroups pendingResults;
        public int selectedIndex = 0;
        public CategoryAdapter categoryAdapter;
        public CategoryAdapter cachedCategoryAdapter;
        boolean locating = false;
        boolean locationEnabled = false;
        /**
         * Starts at 0; loadCities stores its argument here and in cityId.
         */
        Long cachedCityId = 0L;
        boolean cityRequested = false;
        private GetCitiesTask citiesTask;
        private GoogleFindCountryTask countryTask;
        private SearchRestaurantsTask searchTask;
        private GetSavedAddressTask savedAddressTask;

        public PaymentMethodAdapter2 paymentAdapter;
        public PaymentMethodAdapter2 savedSession;
        int retryCount = 0;
        private UpdateFavoriteTask favoriteTask;
        /**
         * False until a pager reports scroll state 0; pull to refresh reloads only while it is
         * true, and an accepted refresh clears it again.
         */
        boolean pagerIdle = false;
        String currentHour = "";
        public boolean deepLinkHandled = false;
        public boolean gpsEnabled = false;
        /**
         * Each Handler is created when the fragment is constructed and binds to that thread's
         * Looper; the banner and featured handlers each hold only that pager's advance task.
         */
        Handler uiHandler = new Handler();
        Long cityId;
        private LogTask logTask;
        boolean cityNotFound = false;
        private GetRestaurantByLinkTask deepLinkTask;
        /**
         * Set true on the last page and false on the first; middle pages keep the old value, so
         * each flag records which end of its pager was reached last.
         */
        boolean bannerAtEnd = false;
        Handler bannerHandler = new Handler();
        boolean featuredAtEnd = false;
        Handler featuredHandler = new Handler();
        String cityName2;
        String cityNameFilter = "";
        String searchQuery;
        String logQuery;
        private GetRestaurantGroupsTask groupsTask;
        boolean countryChanged = false;
        Handler locationHandler = new Handler();
        /**
         * Pixel height of 150dp, computed in onActivityCreated.
         */
        int bannerHeight;
        View emptyView;
        /**
         * Defaults to 0 before any scroll event.
         */
        int lastFirstVisible = 0;

        /**
         * Supplies one BannerPageFragment per position, with the page count taken from the static
         * bannerCount; as a FragmentStatePagerAdapter it can destroy page fragments that move off
         * screen and recreate them through getItem.
         */
        private class BannerPagerAdapter extends FragmentStatePagerAdapter {
            public BannerPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                // A new fragment is built on every call, given its position, so a page holds no
                // state between recreations except what the adapter saves.
                return new BannerPageFragment(position);
            }

            @Override
            public int getCount() {
                return bannerCount;
            }
        }

        /**
         * Same as the banner adapter, but for FeaturedProductPageFragment pages counted by
         * featuredCount, with a narrower page width when there is more than one page.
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
                // Widths are fractions of the pager width: with three pages on a 1000px pager each
                // page is 850px and 150px of the next one shows, while a single page takes 970px.
                float width = 0;

                if (featuredCount > 1)
                    width = 0.85f;
                else
                    width = 0.97f;

                return width;
            }
        }

        /**
         * Location work starts only on a plain home start: no suspension or skip flag, none of the
         * three search modes in AppPreferences, no automatic city selection, no restaurant or
         * chain deep link pending.
         */
        @Override
        public void onStart() {
            super.onStart();

            if (!((HomeActivity) getActivity()).suspendHomeLoading
                    && !((HomeActivity) getActivity()).skipLocationStart
                    && !AppPreferences.isSearchRestosForMyAddresses(getActivity())
                    && !AppPreferences.isSearchRestosForStreet(getActivity())
                    && !AppPreferences.isSearchRestosForArea(getActivity())
                    && !((HomeActivity) getActivity()).autoSelectCity
                    && (((HomeActivity) getActivity()).session.getDeepLinkRestaurant() == null || ((HomeActivity) getActivity()).session.getDeepLinkRestaurant().equals(""))
                    && !((HomeActivity) getActivity()).chainDeepLinkPending) {
                // The branches are checked in order and need no pending request. With
                // bannerPosition set and not locating, GPS starts. With alternateFlow set, the
                // timed location task is used instead. When already locating but no city was
                // requested and location is not enabled, GPS is started again.
                if (!((HomeActivity) getActivity()).locationRequestPending && !locating && bannerPosition) {
                    startGpsUpdates();
                } else if (!((HomeActivity) getActivity()).locationRequestPending && !locating && alternateFlow) {
                    requestLocation(ApiConfig.timeoutMillis);
                } else if (!((HomeActivity) getActivity()).locationRequestPending && locating && !cityRequested && !locationEnabled) {
                    startGpsUpdates();
                }
            }
        }

        // Takes the last known location and schedules the location task; without a usable provider the no-GPS state is shown at once
        public void requestLocation(int timeout) {
            lastLocation = gpsManager.getLastLocation();
            // The task is posted before the check, so when no location can be had it is removed at
            // once; only the no-GPS state then shows, without a delayed run.
            locationHandler.postDelayed(locationTask, timeout);

            if (!gpsManager.canGetLocation()) {
                locationHandler.removeCallbacks(locationTask);
                ((HomeActivity) getActivity()).showNoGpsState();
            }
        }

        @Override
        public void onStop() {
            // Updates stop before super.onStop, and only if the client is connected.
            stopLocationUpdates();
            super.onStop();
        }

        /**
         * When connected, checks the providers and starts updates; while still connecting it does
         * nothing; when disconnected it clears locating and calls connect.
         */
        public void startGpsUpdates() {
            Log.i(BaseActivity.logTag, "GPS STARTED");

            if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
                if (!googleApiClient.isConnecting()) {
                    LocationManager service = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
                    boolean enabled = true;
                    // If the system returns no LocationManager, enabled stays true and updates are
                    // attempted anyway.
                    if (service != null) {
                        enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                                service.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    }
                    // Neither the network nor the GPS provider is enabled
                    if (!enabled) {
                        // The list is hidden and the loader removed so only the no-GPS state
                        // remains on screen.
                        getListView().setVisibility(View.GONE);
                        ListLoadingAnimator.getInstance().hideLoader(getActivity(), this, true, "googleplayservicesifnotconnected");
                        ((HomeActivity) getActivity()).gpsOn = false;
                        ((HomeActivity) getActivity()).showNoGpsState();
                    } else {
                        startLocationUpdates();
                    }
                }
            } else {
                // locating is cleared before connect, so onStart's re-start branch, which needs
                // locating true, does not fire while the connection is pending.
                locating = false;
                googleApiClient.connect();
            }
        }

        /**
         * Runnable that plays the pulse animation on one button, so it can be posted to a Handler
         * for a delayed start.
         */
        public class ButtonAnimator implements Runnable {
            private Button button;

            public ButtonAnimator(Button button) {
                this.button = button;

                // pulseAnimation is a field of the enclosing fragment, so each new ButtonAnimator
                // replaces it, and run() plays whatever it holds at that moment.
                pulseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);

                pulseAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                button.startAnimation(pulseAnimation);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Order matters here: the client and location request are built before anything can
            // call startLocationUpdates, and the loader is shown before the load choice below,
            // whose paths hide it later.
            super.onActivityCreated(savedInstanceState);

            // Long presses on list rows open this fragment's context menu.
            registerForContextMenu(getListView());

            // Create an instance of GoogleAPIClient.
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .addApi(LocationServices.API)
                    .build();

            createLocationRequest();

            getListView().setStackFromBottom(false);

            ListLoadingAnimator.getInstance().showLoader(getActivity(), this, ((HomeActivity) getActivity()).robotoRegular, "onactivitycreated");

            setHasOptionsMenu(true);

            AppPreferences.setOnActivityCreatedHome(getActivity(), true);

            // Precedence: a non-empty deep link restaurant first, then automatic city selection,
            // then a fresh load when no groups exist yet and no new intent is awaited, otherwise
            // reuse of the groups already held.
            if (((HomeActivity) getActivity()).session.getDeepLinkRestaurant() != null && !((HomeActivity) getActivity()).session.getDeepLinkRestaurant().equals("") &&
                    !((HomeActivity) getActivity()).suspendHomeLoading) {
                loadRestaurantByLink();
            } else if (((HomeActivity) getActivity()).autoSelectCity) {
                ((HomeActivity) getActivity()).openSelectDelivery();
            } else if (restaurantGroups == null && !AppPreferences.isWaitingNewIntent(getActivity()) && !((HomeActivity) getActivity()).suspendHomeLoading) {
                // restaurantGroups is null only when this fragment instance has not loaded before,
                // so a recreated view with kept groups skips the network.
                loadRestaurants();
            } else {
                // Reuse path: the groups already held are shown again without a new request.
                if (!((HomeActivity) getActivity()).suspendHomeLoading && !AppPreferences.isWaitingNewIntent(getActivity())) {
                    if (restaurantAdapter == null) {
                        // The adapter is built from the groups, the session's currency symbol,
                        // login state (a non-null user hash), country code, special tag,
                        // new-categories flag and the three Roboto typefaces.
                        restaurantAdapter = new RestaurantListAdapter(getActivity(), restaurantGroups,
                                ((HomeActivity) getActivity()).session.getCurrencySymbol(), this,
                                ((HomeActivity) getActivity()).session.getUserHash() != null, this,
                                ((HomeActivity) getActivity()).session.returnCountryCode(), ((HomeActivity) getActivity()).session.getSpecialTag(),
                                ((HomeActivity) getActivity()).session.hasNewCategoriesEnabled(), ((HomeActivity) getActivity()).robotoLight,
                                ((HomeActivity) getActivity()).robotoRegular, ((HomeActivity) getActivity()).robotoMedium);
                    } else {
                        // An existing adapter gets the current groups and session values, is
                        // attached to the list again, and the loader is hidden because data is
                        // already on hand.
                        restaurantAdapter.updateData(restaurantGroups, ((HomeActivity) getActivity()).session.getCurrencySymbol(),
                                ((HomeActivity) getActivity()).session.getUserHash() != null, ((HomeActivity) getActivity()).session.getSpecialTag());
                        setListAdapter(restaurantAdapter);
                        ListLoadingAnimator.getInstance().hideLoader(getActivity(), this, false, "onActivityCreated");
                    }
                }
            }

            // List header holding the banner containers
            emptyView = getActivity().getLayoutInflater().inflate(R.layout.home_list_header, getListView(), false);
            // Inflated with the list as parent but not attached, so it gets the list's layout
            // params while addHeaderView does the actual adding.
            bannerLayout2 = (RelativeLayout) emptyView.findViewById(R.id.header_top_container);
            bannerLayout = (RelativeLayout) emptyView.findViewById(R.id.header_banner_container);
            contentView = emptyView.findViewById(R.id.header_content);

            if (emptyView != null) {
                getListView().addHeaderView(emptyView);
            }

            // On layouts that are not large, the header content is fixed at 102dp; at density 1.5
            // that is 153px, since the cast truncates.
            if (!getResources().getBoolean(R.bool.large_layout)) {
                int height = (int) (102 * ((HomeActivity) getActivity()).displayMetrics.density);

                LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                contentView.setLayoutParams(contentParams);
            }

            getListView().setDividerHeight(0);
            getListView().setDivider(getActivity().getResources().getDrawable(R.color.list_divider));
            getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_selector));
            getListView().setCacheColorHint(getActivity().getResources().getColor(R.color.list_divider));
            getListView().setBackgroundColor(getActivity().getResources().getColor(R.color.background));
            // The scrolling cache is turned off and the list bottom is padded by 10dp below.
            getListView().setScrollingCacheEnabled(false);

            // setOverScrollMode exists only from API 9, which this guard checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
            }

            // This fragment receives the list's scroll events through its OnScrollListener
            // methods.
            getListView().setOnScrollListener(this);

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // At density 3.0 bannerHeight is 450px and currentPage is 234px; both go to the swipe
            // layout together with false.
            bannerHeight = (int) (150.0F * metrics.density);
            currentPage = (int) (78.0F * metrics.density);

            getListView().setVerticalFadingEdgeEnabled(false);
            getListView().setSmoothScrollbarEnabled(true);
            getListView().setVerticalScrollBarEnabled(false);

            int px = (int) (10 * metrics.density);
            getListView().setPadding(0, 0, 0, px);
            getListView().bringToFront();

            // requestLocation and cancelPendingTasks use gpsManager, which exists only from this
            // point on.
            gpsManager = new LocationFinder(getActivity(), this);

            getSwipeLayout().a(false, currentPage, bannerHeight);
            setColorSchemeResources(R.color.refresh_primary, R.color.background, R.color.background, R.color.refresh_accent);

            // Set a listener to be invoked when a pull to refresh is triggered
            setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reload only while no pager is being dragged or settling
                    if (pagerIdle) {
                        q.c(searchMenuItem);
                        // Clearing pagerIdle and the shared refreshAllowed flag blocks a second
                        // refresh until a pager next reports state 0.
                        pagerIdle = false;
                        SwipeFragment2.refreshAllowed = false;
                        setRefreshing(false);
                        ((HomeActivity) getActivity()).progressLayout.setVisibility(View.GONE);

                        ListLoadingAnimator.getInstance().showLoader(getActivity(), ((HomeActivity) getActivity()).homeFragment,
                                ((HomeActivity) getActivity()).robotoRegular, "onactivitycreated");

                        // Fragment state is reset before the activity restarts its routing, with
                        // the loader showing in place of the refresh spinner.
                        resetHomeState();
                        ((HomeActivity) getActivity()).routeStart();
                    } else {
                        setRefreshing(false);
                    }
                }
            });
        }

        /**
         * Registers a listener on the banner pager that tracks the page, restarts the rotation
         * timer and reports drag state for pull to refresh.
         */
        public void setBannerPageListener() {
            bannerPager.a(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Removing the pending advance first keeps one timer at most; otherwise each
                    // manual swipe would add another.
                    bannerHandler.removeCallbacks(bannerAdvanceTask);

                    bannerIndex = position;

                    // With bannerCount 4, selecting page 3 sets bannerAtEnd and page 0 clears it;
                    // pages 1 and 2 leave it as it was.
                    if (bannerCount - 1 == bannerIndex)
                        bannerAtEnd = true;
                    else if (bannerIndex == 0) {
                        bannerAtEnd = false;
                    }

                    scheduleBannerRotation();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // The states are ViewPager's: 0 idle, 1 dragging, 2 settling. Both pagers
                    // write the same pagerIdle and the static refreshAllowed, so whichever pager
                    // changed state last decides.
                    switch (state) {
                        case 1: // Touch down
                        case 2: // scrolling
                            pagerIdle = false;
                            SwipeFragment2.refreshAllowed = false;
                            break;
                        case 0: // Scroll end
                            pagerIdle = true;
                            SwipeFragment2.refreshAllowed = true;
                            break;
                    }
                }
            });
        }

        /**
         * Same as setBannerPageListener, but for the featured pager, its pageIndex, featuredAtEnd
         * and featured timer.
         */
        public void setFeaturedPageListener() {
            featuredPager.a(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    featuredHandler.removeCallbacks(topAdvanceTask);

                    pageIndex = position;

                    if (featuredCount - 1 == pageIndex)
                        featuredAtEnd = true;
                    else if (pageIndex == 0)
                        featuredAtEnd = false;

                    scheduleFeaturedRotation();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    switch (state) {
                        case 1: // Touch down
                        case 2: // scrolling
                            pagerIdle = false;
                            SwipeFragment2.refreshAllowed = false;
                            break;
                        case 0: // Scroll end
                            pagerIdle = true;
                            SwipeFragment2.refreshAllowed = true;
                            break;
                    }
                }
            });
        }

        /**
         * Posts the next featured advance only while attached, with auto rotation on in the
         * session and more than one page; a delay of 4.5 seconds becomes 4500 ms, and any fraction
         * of a millisecond is truncated.
         */
        public void scheduleFeaturedRotation() {
            if (getActivity() != null) {
                if (((HomeActivity) getActivity()).session.isHomeFPAutoRotation() && featuredCount > 1) {
                    featuredHandler.postDelayed(topAdvanceTask, (long) (((HomeActivity) getActivity()).session.getHomeFPRotationDelay() * 1000.0));
                }
            }
        }

        /**
         * Same as scheduleFeaturedRotation, using the banner settings, bannerCount and the banner
         * handler.
         */
        public void scheduleBannerRotation() {
            if (getActivity() != null) {
                if (((HomeActivity) getActivity()).session.isHomeBannersAutoRotation() && bannerCount > 1) {
                    bannerHandler.postDelayed(bannerAdvanceTask, (long) (((HomeActivity) getActivity()).session.getHomeBannersRotationDelay() * 1000.0));
                }
            }
        }

        /**
         * Sets up the request used for location updates.
         */
        protected void createLocationRequest() {
            // A new request is built on every onActivityCreated; startLocationUpdates passes it to
            // FusedLocationApi, so it must exist before that call.
            locationRequest = new LocationRequest();

            locationRequest.a(10000L);

            locationRequest.b(5000L);

            locationRequest.a(100);
        }

        /**
         * Removes location updates from the FusedLocationApi.
         */
        protected void stopLocationUpdates() {
            // It is a good practice to remove location requests when the activity is in a paused or
            // stopped state. Doing so helps battery performance and is especially
            // recommended in applications that request frequent location updates.
            if (googleApiClient.isConnected()) {
                // Only a connected client has updates to remove, so a disconnected or
                // still-connecting client is left alone.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
        }

        /**
         * Requests location updates from the FusedLocationApi.
         */
        protected void startLocationUpdates() {
            if (android.support.v4.content.a.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Ask for the permission only once
                if (!((HomeActivity) getActivity()).locationPermissionRequested) {
                    // Both branches set the same flag and make the same request; the request code
                    // 200 marks this request in the permission result.
                    boolean show = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION);

                    ((HomeActivity) getActivity()).gpsPermissionRequested = true;
                    ((HomeActivity) getActivity()).progressLayout.setVisibility(View.GONE);

                    if (show) {
                        ((HomeActivity) getActivity()).locationPermissionRequested = true;
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                200);
                    } else {
                        // No explanation needed, we can request the permission.
                        ((HomeActivity) getActivity()).locationPermissionRequested = true;
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                200);
                    }

                    // The loader is hidden after asking, so the permission dialog does not sit on
                    // top of a spinner.
                    ListLoadingAnimator.getInstance().hideLoader(getActivity(), ((HomeActivity) getActivity()).homeFragment, true, "startlocationupdates");
                }
                // Without the permission no updates are requested; once
                // locationPermissionRequested is set, later calls end here without asking again.
                return;
            }
            // Permission granted: updates go to this fragment's LocationListener using
            // locationRequest.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }

        /**
         * Resets restaurantGroups to an empty list, then picks the search point from the session.
         * Street mode uses the entered street's coordinates. Saved-address and area modes search
         * without coordinates in ve, mx, pa and ec, and in uy outside Montevideo. Nothing is
         * loaded when no city is selected or no branch matches, so the list stays empty.
         */
        private void loadRestaurants() {
            restaurantGroups = new ArrayList<RestaurantListItem>();

            if (((HomeActivity) getActivity()).session.getSelectedCity() != null) {
                if (AppPreferences.isSearchRestosForStreet(getActivity()) && ((HomeActivity) getActivity())
                        .session.getEnteredStreet() != null) {
                    // Street mode is checked first and wins over the other two modes.
                    loadRestaurants(((HomeActivity) getActivity()).session.getEnteredStreet().getLatitude(),
                            ((HomeActivity) getActivity()).session.getEnteredStreet().getLongitude(), null);
                } else if (AppPreferences.isSearchRestosForMyAddresses(getActivity()) && ((HomeActivity) getActivity())
                        .session.getHomeAddress() != null && (((HomeActivity) getActivity()).session.returnCountryCode().equals("ve") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("mx") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("pa") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("ec"))) {
                    // In these countries the search is made without coordinates
                    loadRestaurants("", "", null);
                } else if (AppPreferences.isSearchRestosForMyAddresses(getActivity()) && ((HomeActivity) getActivity()).session
                        .getHomeAddress() != null) {
                    // Example: country uy with city Punta del Este searches without coordinates,
                    // while Montevideo uses the home address.
                    if (((HomeActivity) getActivity()).session.returnCountryCode().equals("uy") && !((HomeActivity) getActivity())
                            .session.getSelectedCity().getName().equals("Montevideo")) {
                        loadRestaurants("", "", null);
                    } else {
                        // Only this path also sends the home address's zip code.
                        loadRestaurants(((HomeActivity) getActivity()).session.getHomeAddress().getLatitude(),
                                ((HomeActivity) getActivity()).session.getHomeAddress().getLongitude(),
                                ((HomeActivity) getActivity()).session.getHomeAddress().getZipCode());
                    }
                } else if (AppPreferences.isSearchRestosForArea(getActivity()) && (((HomeActivity) getActivity())
                        .session.returnCountryCode().equals("ve") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("mx") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("pa") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("ec"))) {
                    loadRestaurants("", "", null);
                } else if (AppPreferences.isSearchRestosForArea(getActivity()) && ((HomeActivity) getActivity())
                        .session.returnCountryCode().equals("uy") && !((HomeActivity) getActivity())
                        .session.getSelectedCity().getName().equals("Montevideo")) {
                    loadRestaurants("", "", null);
                }
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Pending tasks are cancelled before the adapter is cleared.
            cancelPendingTasks();

            // The log task is cancelled here because cancelPendingTasks does not touch it.
            if (logTask != null) {
                logTask.cancelDialog();
                logTask.cancel(true);
            }

            setListAdapter(null);
        }

        /**
         * Each stored task has its dialog dismissed and then cancel(true) called; only a null
         * field is skipped. GPS updates are stopped, and the shared city and banner loads on the
         * two singletons are cancelled too, since they are app-wide instances.
         */
        public void cancelPendingTasks() {
            if (searchTask != null) {
                searchTask.cancelDialog();
                searchTask.cancel(true);
            }

            if (deepLinkTask != null) {
                deepLinkTask.cancelDialog();
                deepLinkTask.cancel(true);
            }

            if (groupsTask != null) {
                groupsTask.cancelDialog();
                groupsTask.cancel(true);
            }

            if (citiesTask != null) {
                citiesTask.cancelDialog();
                citiesTask.cancel(true);
            }

            if (countryTask != null) {
                countryTask.cancelDialog();
                countryTask.cancel(true);
            }

            if (savedAddressTask != null) {
                savedAddressTask.cancelDialog();
                savedAddressTask.cancel(true);
            }

            if (favoriteTask != null) {
                favoriteTask.cancelDialog();
                favoriteTask.cancel(true);
            }

            if (gpsManager != null) {
                gpsManager.stopUpdates();
            }

            if (ServerCitiesController.getInstance().getTask() != null) {
                ServerCitiesController.getInstance().cancel2();
            }

            if (BannerManager.getInstance().getBannerTask() != null) {
                BannerManager.getInstance().cancelLoading();
            }
        }

        public void logEvent(String tag, String queryField) {
            ((HomeActivity) getActivity()).lastTaskName = "mLogTask";

            searchQuery = tag;
            logQuery = queryField;

            // When the last service call has expired, the application is re-initialised instead,
            // and this log is not sent.
            if (AppPreferences.isLastServiceCallExpired(getContext())) {
                ((HomeActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
            } else {
                logTask = new LogTask(getActivity());
                logTask.setCallback(logCallback);

                // Both branches run the same task with tag, session and query field; only a
                // cityNotFound tag also sets the cityNotFound flag.
                if (tag.equals("cityNotFound")) {
                    cityNotFound = true;
                    logTask.execute(tag, ((HomeActivity) getActivity()).session, queryField);
                } else
                    logTask.execute(tag, ((HomeActivity) getActivity()).session, queryField);
            }
        }

        /**
         * Gets the saved addresses for the session's country id; the result goes to
         * addressCallback.
         */
        private void loadSavedAddresses() {
            ((HomeActivity) getActivity()).lastTaskName = "mTaskGetMyLocations";

            if (AppPreferences.isLastServiceCallExpired(getContext())) {
                ((HomeActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
            } else {
                savedAddressTask = new GetSavedAddressTask(getActivity(), JSONClient.DialogType.NONE);
                savedAddressTask.setCallback(addressCallback);
                savedAddressTask.execute(((HomeActivity) getActivity()).session.returnCountryId());
            }
        }

        /**
         * The argument, named countryId, is stored in both cityId and cachedCityId before the
         * expiry check, even when no request is sent.
         */
        private void loadCities(Long countryId) {
            ((HomeActivity) getActivity()).lastTaskName = "mTaskGetCities";
            this.cityId = countryId;
            cachedCityId = countryId;

            if (AppPreferences.isLastServiceCallExpired(getContext())) {
                ((HomeActivity) getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
            } else {
                citiesTask = new GetCitiesTask(getActivity(), JSONClient.DialogType.NONE);
                citiesTask.setCallback(citiesCallback);
                citiesTask.execute(countryId);
            }
        }

        /**
         * Updates the activity's panels after new results, then refreshes the list and calls the
         * drawer layout; everything runs inside one try, so any exception skips the remaining
         * steps.
         */
        private void updateRestaurantList(boolean canRefresh) {
            try {
                // The panels are only changed while the activity's overlay is not visible.
                if (((HomeActivity) getActivity()).overlayLayout.getVisibility() != View.VISIBLE) {
                    if (((HomeActivity) getActivity()).categoryList != null) {
                        ((HomeActivity) getActivity()).categoryList.setAdapter(null);
                        ((HomeActivity) getActivity()).categoryList.setAdapter(cachedCategoryAdapter);
                    }

                    if (restaurants != null && restaurants.size() > 0) {
                        // With restaurants present, the cancel button shows only when
                        // pendingResults holds three restaurants or fewer; a null pendingResults
                        // here throws into the catch below.
                        if (pendingResults.getRestaurants().size() <= 3) {
                            ((HomeActivity) getActivity()).cancelButton.setVisibility(View.VISIBLE);
                            ((HomeActivity) getActivity()).cancelButton.bringToFront();
                        }

                        ((HomeActivity) getActivity()).progressLayout.setVisibility(View.VISIBLE);
                        ((HomeActivity) getActivity()).setNavButtonsEnabled(true);
                    } else {
                        ((HomeActivity) getActivity()).setPanelVisibility(View.VISIBLE);
                    }
                }

                // Dialog id 59 is shown only when canRefresh is true.
                if (canRefresh)
                    ((HomeActivity) getActivity()).showDialog(59);

                // The list refresh runs whether or not the overlay was visible.
                refreshRestaurants(true, false);
                ((HomeActivity) getActivity()).drawerLayout.a(0);
            } catch (Exception e) {
                // Any failure, including getActivity() returning null after detach, only prints a
                // stack trace and ends the method.
                e.printStackTrace();
            }
        }
    }
}
