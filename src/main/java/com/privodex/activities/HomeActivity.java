/*
 * Runs the restaurant home screen: onCreate looks up and styles every view, restores the session
 * and flags from the saved bundle or the launching intent, builds the side drawer menu, attaches
 * the restaurant list fragment and starts app initialisation for deep links. Many boolean fields
 * are shared state that the lifecycle callbacks and the listeners created in onCreate read later,
 * so onCreate must finish before any of them fire. enterSearchMode and exitSearchMode switch the
 * toolbar, dim view and footer panel between two layouts and undo each other's changes. onPause
 * and onResume pair up through wasPaused and ratingPromptShown to restart the rating flow after
 * the screen returns.
 */
package com.privodex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.activities.swipefragments.SwipeFragment2;
import com.privodex.customtypeface.CustomTypefaceSpan;
import com.privodex.model.Address;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.FilterConfiguration;
import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.RestaurantChainResult;
import com.privodex.model.Session;
import com.privodex.model.SpecialTag;
import com.privodex.model.banner.Banner;
import com.privodex.model.banner.Branches;
import com.privodex.model.banner.FeaturedProduct;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.model.filter.SortingOption;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.core.WebClient;
import com.privodex.services.countrymanager.GetCitiesResult;
import com.privodex.services.countrymanager.GetCitiesTask;
import com.privodex.services.countrymanager.GetRestaurantGroupsResult;
import com.privodex.services.countrymanager.GetRestaurantGroupsTask;
import com.privodex.services.googlemaps.AddressComponent;
import com.privodex.services.googlemaps.GoogleFindCountryTask;
import com.privodex.services.googlemaps.GoogleFindLocationResult;
import com.privodex.services.googlemaps.GoogleResult;
import com.privodex.services.logs.LogResult;
import com.privodex.services.logs.LogTask;
import com.privodex.services.restaurantmanager.GetRestaurantByLinkResult;
import com.privodex.services.restaurantmanager.GetRestaurantByLinkTask;
import com.privodex.services.restaurantmanager.SearchRestaurantsResult;
import com.privodex.services.restaurantmanager.SearchRestaurantsTask;
import com.privodex.services.usermanager.GetSavedAddressResult;
import com.privodex.services.usermanager.GetSavedAddressTask;
import com.privodex.services.usermanager.UpdateFavoriteResult;
import com.privodex.services.usermanager.UpdateFavoriteTask;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.CacheManager;
import com.privodex.utils.CardImageUtils;
import com.privodex.utils.CityResolver;
import com.privodex.utils.CustomViewPager;
import com.privodex.utils.DialogUtils;
import com.privodex.utils.FlagPair;
import com.privodex.utils.GeoUtils;
import com.privodex.utils.Pair;
import com.privodex.utils.RestaurantGroups;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import unnamed.ActivityScreenMapper;
import unnamed.AnalyticsTracker;
import unnamed.AppboyTracker;
import unnamed.BannerDisplayListener;
import unnamed.BannerManager;
import unnamed.CategoryAdapter;
import unnamed.DeliveryLabels;
import unnamed.EventTracker;
import unnamed.ExperimentManager;
import unnamed.GtmEventTracker;
import unnamed.IndexListeners;
import unnamed.LayoutAnimations;
import unnamed.ListLoadingAnimator;
import unnamed.Listeners;
import unnamed.LocationFinder;
import unnamed.MenuListAdapter;
import unnamed.PaymentMethodAdapter2;
import unnamed.R;
import unnamed.RestaurantFilter;
import unnamed.RestaurantFilters;
import unnamed.RestaurantListAdapter;
import unnamed.RestaurantListItem;
import unnamed.RestaurantListeners;
import unnamed.ServerCitiesCallback;
import unnamed.ServerCitiesController;
import unnamed.SortingOptionAdapter;
import unnamed.SpecialTagViewBuilder;

/**
 * Implements the insets and drawer item callbacks so this activity can register itself as the
 * listener. Almost every view reference below is assigned once in onCreate and never replaced.
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, Listeners.Listener {

    /**
     * Static fields are shared by all instances of this activity rather than reset per instance;
     * playServicesAvailable is overwritten in every onCreate.
     */
    static String myAccountAction;
    /**
     * Both flags are static, so they belong to the class and outlive any single activity instance;
     * in onStart, playServicesAvailable leads to startGpsUpdates and alternateFlow leads to
     * requestLocation with ApiConfig.timeoutMillis.
     */
    static boolean playServicesAvailable = false;
    Dialog gpsDialog;
    Dialog citySelectDialog;
    ImageView logoImage;
    TextView titleView;
    /**
     * The list fragment that nearly every dialog and handler here reads and drives. Where a
     * handler neither checks it for null nor catches exceptions, a null value makes that handler
     * throw. setNavButtonsEnabled and onNewRestosOpenedClick check it, and hideKeyboard and
     * showNoGpsState catch the exception.
     */
    RestaurantListFragment homeFragment;
    /**
     * Both pager adapters are built on this manager, so it must be set before onBannerResult or
     * loadFeaturedProducts runs.
     */
    FragmentManager fragmentManager;
    Dialog cityDialog;
    LinearLayout bottomBar;
    Button categoryButton;
    Button countryButton;
    Button sortButton;
    /**
     * Set to true on the first selection of a specific category; nothing in this class sets it
     * back to false.
     */
    private boolean categoryChanged = false;
    /**
     * Committed filter state (sorting option, category, pmfr, discount, tags, online payment) that
     * drives the button icons and the list filtering.
     */
    public FilterConfiguration filterConfiguration;
    RelativeLayout retryLocationsLayout;
    public LinearLayout contentLayout;
    ListView filterList;
    View shadowView;
    public TextView discountText;
    public TextView onlinePaymentText;
    Button filterApplyButton;
    Button filterClearButton;
    Button aboutButton;
    Button contactButton;
    TextView filterPanelTitle;
    /**
     * Checked from code by the discount deep link, just before applyRefineFilters reads the refine
     * settings.
     */
    public SwitchCompat discountSwitch;
    public SwitchCompat deliverySwitch;
    public RelativeLayout bannerContainer;
    public TextView cityView;
    RelativeLayout searchContainer;
    TextView emptyText;
    /**
     * Its height is the base from which the top margins of the food and refine panels are
     * computed.
     */
    Display display;
	/**
	 * Drawer adapter; after the session changes it gets computeRowHeight with whether a user hash
	 * exists, then notifyDataSetChanged, so rows follow the logged-in state.
	 */
    MenuListAdapter drawerAdapter;
    RelativeLayout emptyState;
    FrameLayout overlayView;
	/**
	 * Set to GONE right after the list loader is shown in most branches, and made VISIBLE only
	 * when request 12 is cancelled with a non-empty deep-link chain.
	 */
    RelativeLayout progressLayout;
    TextView locationsText;
    TextView addressText;
    RelativeLayout loadingLayout;
    TextView ratingTitleText;
    TextView ratingHintText;
    TextView ratingText;
    Button giveFeedbackButton;
    Button dontRejectButton;
    /**
     * Made visible and brought to the front by a refresh when the pending results hold three or
     * fewer restaurants.
     */
    Button cancelButton;
    /**
     * Only set when state is restored, from the "coordinates" entry of the saved bundle.
     */
    Location lastLocation;
    /**
     * Text colour for the button whose panel is open; the other filter buttons get
     * defaultTextColor.
     */
    private int accentColor;
    private ColorStateList defaultTextColor;
    private RelativeLayout layoutTop;
	/**
	 * Its visibility decides, after request 18, whether openSearchByCity or openSearchByAddressAux
	 * runs, and in updateLocalizedTexts whether the visible items are refreshed.
	 */
    private RelativeLayout overlayLayout;
    /**
     * Hidden together with cartText when the fragment's location task runs.
     */
    private ImageView logoView;
    /**
     * Payment method picked in the refine panel but not yet committed; onRefineCloseClick resets
     * it to filterConfiguration.getPmfr(), and onSeePaymentMethodsClick prefers it over the
     * committed one.
     */
    PaymentMethodForRefine selectedPaymentMethod;
    RelativeLayout bannerLayout;
    /**
     * Shows categoryAdapter after a search; a refresh swaps in cachedCategoryAdapter instead.
     */
    ListView categoryList;
    /**
     * Together with selectedPaymentMethod, set back to null only when checkCalendarTimeout finds
     * the timeout has passed.
     */
    Category selectedCategory;
    Button panelDoneButton;
    TextView categoryPanelTitle;
    Button orderApplyButton;
    RelativeLayout orderPanel;
    /**
     * setupSortOptions puts the sort-option adapter on this list, so it shows sort choices rather
     * than restaurants.
     */
    ListView orderList;
    TextView orderPanelTitle;
    Button tutorialCategoryButton;
    Button tutorialCountryButton;
    Button tutorialSortButton;
    View dimView;
    LinearLayout footerLayout;
    RelativeLayout footerPanel;
    TextView statusText;
    TextView infoText;
    TextView headerText;
    TextView descriptionText;
    public TypefaceSpan typefaceSpan;
    Button clearFoodButton;
    private TextView cartText;
    /**
     * Locked closed while the food or refine panel is open and unlocked again when it hides, so
     * the side drawer cannot be swiped open over a panel.
     */
    private DrawerLayout drawerLayout;
    /**
     * May still be null when setupListAdapter runs, which is why that method checks it;
     * refreshVisibleItems relies on its own catch instead.
     */
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private GoogleApiClient googleApiClient;
    /**
     * Starts empty and is replaced by the "search" entry when onCreate restores saved state.
     */
    private String searchQuery = "";
    boolean restoredFromState = false;
	/**
	 * When true, every search-mode branch of routeStart opens delivery selection instead of
	 * loading restaurants.
	 */
    public boolean autoSelectCity = false;
    /**
     * Read by onBackPressed to choose between the drawer calls and the normal back handling.
     */
    public boolean drawerOpen = false;
    /**
     * Both lists are cleared and refilled by buildMenuItems; the literal "Separator" entries are
     * plain strings in the list, not separate objects.
     */
    ArrayList<String> guestMenuItems = new ArrayList<String>();
    ArrayList<String> userMenuItems = new ArrayList<String>();
    /**
     * Filled in onCreate from the display metrics and the theme's action bar size, then passed to
     * MenuListAdapter.
     */
    int screenHeight = 0;
	/**
	 * Used as the list's bottom margin base in the few-results layout; with the default 0 and
	 * density 2 the margin comes out as 0 - 40 = -40 px.
	 */
    int actionBarHeight = 0;
    boolean ratingPromptShown = false;
    /**
     * keyboardVisible and skipKeyboardHide are read and written only by the global layout listener
     * set up in onCreate.
     */
    boolean keyboardVisible = false;
    boolean skipKeyboardHide = false;
	/**
	 * While true, routeStart ignores both deep-link cases and takes the normal flow.
	 */
    boolean categoryModeActive = false;
    boolean chainModeActive = false;
    /**
     * True from a food or refine panel's show method until its matching hide method.
     */
    boolean filterPanelOpen = false;
    /**
     * Set once a restaurant deep link is handled; while true, a later category or discount deep
     * link throws away the cached category adapter and starts a full init. Saved as
     * "deeplinking_made".
     */
    boolean deepLinkHandled = false;
    /**
     * Cleared by both chain deep link branches when they start handling the chain.
     */
    public boolean chainDeepLinkPending = false;
    /**
     * Names of every specific category picked, in order and including duplicates; the
     * all-categories entry is never added.
     */
    ArrayList<String> categoryHistory = new ArrayList<>();
    boolean navigateToOddCities = false;
    boolean needsAppInit = false;
    /**
     * Set to true by openSelectCity whenever the user is sent to pick a city or country.
     */
    boolean cityOrCountryChosen = false;
    public boolean pendingClaim = false;
    boolean wasPaused = false;
	/**
	 * Any result leaves search mode first, so no branch runs while search mode is active.
	 */
    boolean isInSearchMode = false;
	/**
	 * Cleared on any 103 result, whether it is OK or cancelled.
	 */
    boolean locationRequestPending = false;
    boolean isResumePending = false;
    /**
     * Static, so it is shared by every instance of this activity; checkGooglePlayServices sets it
     * to true when Play Services are unavailable and to false when they are available.
     */
    static boolean alternateFlow = false;
    /**
     * Chooses getDescriptionPT over getDescriptionES for the payment label in the refine panel.
     */
    boolean hasCity = false;
    boolean favoritesLoaded = false;
	/**
	 * When set, openSearchByAddressAux dismisses any open dialogs before leaving.
	 */
    boolean favoritesPending = false;
    boolean locationDialogShown = false;
	/**
	 * Set true by most menu branches just before the drawer closes, so onDrawerClosed leaves the
	 * restaurant list disabled while the chosen screen opens. The near-me and help branches leave
	 * it unchanged.
	 */
    public boolean listLocked = false;
    public boolean refreshPending = false;
    // Index of the selected payment method, used to scroll the payment list to it
    int retryCount = 0;
    boolean cityPanelOpen = false;
    boolean countryPanelOpen = false;
    boolean orderPanelOpen = false;
    int requestCount = 0;
    public TextView cityText;
    boolean isBusy = false;
    /**
     * bannerContainer2 is the panel that onScroll and resetHomeState slide in and out, tested
     * against INVISIBLE.
     */
    RelativeLayout bannerContainer2;
    /**
     * Made visible by showFloatingButton after its bounce animation has been posted.
     */
    Button floatingButton;
    Dialog infoDialog2;
    Button chainButton;
	/**
	 * Dismissed by selectCity before the country dialog is shown, so the two dialogs never stack.
	 */
    Dialog errorDialog2;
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
	public TextView titleView2;
    TextView categoryLabel;
	TextView cityLabel, countryLabel, addressLabel2;
    /**
     * Hidden after a single-restaurant link result is shown.
     */
	Button backButton, fallbackButton;
	/**
	 * Reset at the start of every result, whatever its codes.
	 */
	boolean activityResultPending = false;
	Button clearButton, applyButton;
    Dialog dialog;
    ImageView toolbarTitle;
    TextView addressLabel;
    RelativeLayout emptyStateLayout;
    /**
     * Suppression flag: while it is true, onDiscountToggled, onOnlinePaymentToggled and
     * refreshResults skip filtering, so code that sets switches to mirror filterConfiguration
     * raises it first and lowers it afterwards.
     */
    public boolean isHomeVisible = false;
    Button orderButton;
    boolean isSearchActive = false;
    /**
     * Last clicked category position, read later by the layout listener to re-centre the list.
     */
    int scrollPosition = 0;
    /**
     * Ensures only one layout listener is ever added to categoryList, however many selections are
     * made.
     */
    boolean foodListenerAttached = false;
    /**
     * False after showFoodPanel and true once the re-centring scroll has run.
     */
    boolean foodScrollDone = false;
    FrameLayout bannerFrame;
    TextView addressView;
    /**
     * Set to true right before ACCESS_FINE_LOCATION is requested; once true, startLocationUpdates
     * no longer asks again and returns without requesting updates.
     */
    public boolean locationPermissionRequested = false;
    boolean isDrawerOpen = false;
    RelativeLayout deliveryLayout;
    /**
     * While true, onStart starts no location work, and onActivityCreated neither follows a deep
     * link nor loads or reuses the restaurant list.
     */
    boolean suspendHomeLoading = false;
    RelativeLayout reportPanel;
    /**
     * Another flag that, when true, stops onStart from starting location work.
     */
    boolean skipLocationStart = false;
    Dialog loadingDialog;
    Button refineButton;
    public boolean showGpsAlert = false;
    /**
     * Cleared and the scroll position reset to 0 every time results are applied.
     */
    boolean isLoading = false;
  // Request code used when the map toolbar action starts MapActivity through the activity, so that
  // result comes back to the activity.
  private static final int MAP_ACTIVITY_RESULT = 19;
  // Request code used when openRestaurant starts the detail screen through the fragment's own
  // startActivityForResult.
  private static final int OPEN_RESTAURANT_RESULT = 8;
    Button searchAddressButton;
    Button selectcityButton;
    Button deliverItHereButton;
    Button deliverItHereButton2;
    TextView titleText;
    TextView subtitleText;
    TextView messageText;
    TextView hintText;
    public RelativeLayout headerLayout;
    Button addressField;

    /**
     * Order matters here: setContentView must run before any findViewById, and session must be
     * assigned before onNewIntent, buildMenuItems and the adapter setup, which all read it.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.d_relative);

        // Builds the span from an empty family name and the robotoRegular typeface inherited from
        // the base activity.
        typefaceSpan = new CustomTypefaceSpan("", robotoRegular);

        playServicesAvailable = checkGooglePlayServices();
        logoImage = (ImageView) findViewById(R.id.logo2);
        titleView = (TextView) findViewById(R.id.title);
        emptyState = (RelativeLayout) findViewById(R.id.empty_state);
        // The insets listener is only attached on API 21 and above; on older versions
        // onInsetsChanged is never called from here.
        if (Build.VERSION.SDK_INT >= 21) {
            ScrimInsetsFrameLayout root = (ScrimInsetsFrameLayout) findViewById(R.id.insetsFrameLayout);
            root.setInsetsListener(this);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerList = (ListView) findViewById(R.id.drawer2);
        overlayView = (FrameLayout) findViewById(R.id.overlay);
        overlayLayout = (RelativeLayout) findViewById(R.id.layout_overlay);
        layoutTop = (RelativeLayout) findViewById(R.id.layout_top_overlay);
        progressLayout = (RelativeLayout) findViewById(R.id.loading_progress);
        locationsText = (TextView) findViewById(R.id.locations);
        locationsText.setTypeface(robotoRegular);
        // The resource boolean decides per build whether the locations label is shown at all.
        if (getResources().getBoolean(R.bool.button_locations)) {
            locationsText.setVisibility(View.VISIBLE);
        } else {
            locationsText.setVisibility(View.GONE);
        }
        addressText = (TextView) findViewById(R.id.address);
        addressText.setTypeface(robotoRegular);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        clearFoodButton = (Button) findViewById(R.id.clear_food);
        clearFoodButton.setTypeface(robotoRegular);

        drawerLayout.setDrawerListener(new DrawerToggleListener());
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // A cache colour hint of 0 is transparent, and turning off the scrolling cache keeps the
        // drawer background from being drawn as a cached bitmap while scrolling.
        drawerList.setCacheColorHint(0);
        drawerList.setScrollingCacheEnabled(false);
        drawerList.setScrollContainer(false);
        drawerList.setFastScrollEnabled(true);
        drawerList.setSmoothScrollbarEnabled(true);
        // OVER_SCROLL_NEVER exists only from API 9, hence the check for versions above 8.
        if (Build.VERSION.SDK_INT > 8) {
            drawerList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerToggle.syncState();
        // Calls setDrawerLockMode(1) when no country is stored and setDrawerLockMode(0) otherwise; onResume repeats the same
        // check, while onPause always calls setDrawerLockMode(1).
        if (AppPreferences.getCountry(this) == null) {
            drawerLayout.setDrawerLockMode(1);
        } else {
            drawerLayout.setDrawerLockMode(0);
        }

        display = getWindowManager().getDefaultDisplay();
        logoView = (ImageView) findViewById(R.id.logo);
        cartText = (TextView) findViewById(R.id.cart4);
        cartText.setTypeface(robotoMedium);
        // The colour state list is the default text colour for the three bottom bar buttons;
        // accentColor is loaded alongside it.
        defaultTextColor = getResources().getColorStateList(R.color.abc_action_menu_item_text_color);
        accentColor = getResources().getColor(R.color.basewl_main);

        bannerLayout = (RelativeLayout) findViewById(R.id.banner_layout);
        categoryList = (ListView) findViewById(R.id.category_listview);
        categoryList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        // Each list is filled right after it is found, before any panel can be opened.
        bindCategoryListListener();

        bannerContainer = (RelativeLayout) findViewById(R.id.banner_container);
        filterList = (ListView) findViewById(R.id.filter_listview);
        filterList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        setupPaymentMethodList();

        orderPanel = (RelativeLayout) findViewById(R.id.orderPanel);
        orderList = (ListView) findViewById(R.id.orderList);
        orderList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        setupSortingList();

        searchContainer = (RelativeLayout) findViewById(R.id.search);
        emptyText = (TextView) findViewById(R.id.empty);
        emptyText.setTypeface(robotoRegular);
        categoryButton = (Button) findViewById(R.id.drawer_open);
        categoryButton.setTypeface(robotoRegular);
        categoryButton.setTextColor(defaultTextColor);
        countryButton = (Button) findViewById(R.id.country_panel_open);
        countryButton.setTypeface(robotoRegular);
        countryButton.setTextColor(defaultTextColor);
        sortButton = (Button) findViewById(R.id.order_panel_open);
        sortButton.setTypeface(robotoRegular);
        sortButton.setTextColor(defaultTextColor);
        aboutButton = (Button) findViewById(R.id.about_bt);
        aboutButton.setTypeface(robotoRegular);
        contactButton = (Button) findViewById(R.id.contact_bt);
        contactButton.setTypeface(robotoRegular);

        retryLocationsLayout = (RelativeLayout) findViewById(R.id.retry_locations);
        contentLayout = (LinearLayout) findViewById(R.id.con);
        shadowView = findViewById(R.id.shadow);
        discountSwitch = (SwitchCompat) findViewById(R.id.switch1);
        deliverySwitch = (SwitchCompat) findViewById(R.id.switch2);
        cityView = (TextView) findViewById(R.id.cityPanel_city);

        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        // button_home also controls whether enterSearchMode and exitSearchMode touch footerLayout,
        // so the two stay consistent.
        if (!getResources().getBoolean(R.bool.button_home)) {
            bottomBar.setVisibility(View.GONE);
        }
        dimView = findViewById(R.id.dim);
        footerLayout = (LinearLayout) findViewById(R.id.footer_floating);
        footerPanel = (RelativeLayout) findViewById(R.id.footer_panel);
        statusText = (TextView) findViewById(R.id.countrypanel_status);
        infoText = (TextView) findViewById(R.id.cityimage1_text_info);
        headerText = (TextView) findViewById(R.id.countrypanel_header);
        descriptionText = (TextView) findViewById(R.id.cityimage1_text_description2);
        tutorialCategoryButton = (Button) findViewById(R.id.drawer_open_tutorial);
        tutorialCountryButton = (Button) findViewById(R.id.country_panel_open_tutorial);
        tutorialSortButton = (Button) findViewById(R.id.order_panel_open_tutorial);
        panelDoneButton = (Button) findViewById(R.id.panel_done);
        categoryPanelTitle = (TextView) findViewById(R.id.category_panel_title);
        discountText = (TextView) findViewById(R.id.discount_text);
        onlinePaymentText = (TextView) findViewById(R.id.online_payment_text);
        filterPanelTitle = (TextView) findViewById(R.id.filter_panel_title);
        orderPanelTitle = (TextView) findViewById(R.id.order_panel_title);
        filterApplyButton = (Button) findViewById(R.id.filter_apply);
        filterClearButton = (Button) findViewById(R.id.filter_clear);
        orderApplyButton = (Button) findViewById(R.id.order_apply);
        categoryPanelTitle.setTypeface(robotoRegular);
        filterPanelTitle.setTypeface(robotoRegular);
        orderPanelTitle.setTypeface(robotoRegular);
        panelDoneButton.setTypeface(robotoRegular);
        discountText.setTypeface(robotoRegular);
        onlinePaymentText.setTypeface(robotoRegular);
        filterApplyButton.setTypeface(robotoRegular);
        filterClearButton.setTypeface(robotoRegular);
        orderApplyButton.setTypeface(robotoRegular);
        tutorialCategoryButton.setTypeface(robotoRegular);
        tutorialCountryButton.setTypeface(robotoRegular);
        tutorialSortButton.setTypeface(robotoRegular);
        statusText.setTypeface(robotoRegular);
        infoText.setTypeface(robotoRegular);
        headerText.setTypeface(robotoRegular);
        descriptionText.setTypeface(robotoRegular);

        ratingTitleText = (TextView) findViewById(R.id.rating_title);
        ratingTitleText.setTypeface(robotoMedium);
        ratingHintText = (TextView) findViewById(R.id.rating_hint);
        ratingHintText.setTypeface(robotoLight);
        ratingText = (TextView) findViewById(R.id.rating_text);
        ratingText.setTypeface(robotoLight);

        giveFeedbackButton = (Button) findViewById(R.id.button_give_feedback);
        giveFeedbackButton.setTypeface(robotoMedium);
        dontRejectButton = (Button) findViewById(R.id.button_dont_reject);
        dontRejectButton.setTypeface(robotoMedium);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setTypeface(robotoMedium);

        // Views the other handlers of this class use but that no part of it looked up before.
        titleView2 = (TextView) findViewById(R.id.discount_text);
        cityText = (TextView) findViewById(R.id.online_payment_text);
        emptyStateLayout = (RelativeLayout) findViewById(R.id.empty_state);
        addressLabel = (TextView) findViewById(R.id.address);
        categoryLabel = (TextView) findViewById(R.id.locations);
        cityLabel = (TextView) findViewById(R.id.city_label);
        countryLabel = (TextView) findViewById(R.id.country_label);
        addressLabel2 = (TextView) findViewById(R.id.address_label2);
        bannerContainer2 = (RelativeLayout) findViewById(R.id.banner_container2);
        bannerFrame = (FrameLayout) findViewById(R.id.banner_frame);
        floatingButton = (Button) findViewById(R.id.floating_button);
        chainButton = (Button) findViewById(R.id.chain_button);
        backButton = (Button) findViewById(R.id.back_button);
        fallbackButton = (Button) findViewById(R.id.fallback_button);
        clearButton = (Button) findViewById(R.id.clear_button);
        applyButton = (Button) findViewById(R.id.apply_button);

        // A new, empty filter configuration is made on every creation; nothing restores it from
        // the bundle.
        filterConfiguration = new FilterConfiguration();

        autoSelectCity = getResources().getBoolean(R.bool.base_autoSelectCity);

        Intent intent = getIntent();
        // Restored branch: restoredFromState set here later stops a second fragment from being
        // added, and the saved calendar is checked for timeout right away.
        if (icicle != null) {
            session = (Session) icicle.getSerializable("extra_session");
            deepLinkHandled = icicle.getBoolean("deeplinking_made");
            navigateToOddCities = icicle.getBoolean("navigateToOddCities");
            lastLocation = (Location) icicle.getParcelable("coordinates");
            needsAppInit = icicle.getBoolean("push_cancel_need_appinit");
            searchQuery = icicle.getString("search");
            restoredFromState = true;
            cityOrCountryChosen = icicle.getBoolean("wentToCityOrCountrySelection");
            calendar = (Calendar) icicle.getSerializable("calendar_timeout");
            checkCalendarTimeout();
        } else {
            // Fresh launch: everything comes from the intent extras, and the timeout calendar
            // starts at the current time.
            session = (Session) intent.getSerializableExtra("extra_session");
            navigateToOddCities = intent.getBooleanExtra("navigateToOddCities", false);
            needsAppInit = intent.getBooleanExtra("push_cancel_need_appinit", false);
            calendar = Calendar.getInstance();
        }

        // Runs on both branches, so the stored time is either the restored calendar or now.
        AppPreferences.setTimeUntilAnyRestoResult(this, calendar.getTimeInMillis());

        // Both switch listeners do nothing until the fragment has a restaurant list, so toggles
        // made before data loads are not applied.
        discountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (homeFragment.restaurants != null) {
                    onDiscountToggled(isChecked);
                }
            }
        });
        deliverySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (homeFragment.restaurants != null) {
                    onOnlinePaymentToggled(isChecked);
                }
            }
        });

        googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();

        // Sends the launching intent through the same handler as later intents, so first launch
        // and re-delivery share one code path.
        onNewIntent(getIntent());

        // Must run before the adapter is built, because the adapter is given these two lists.
        buildMenuItems();
        screenHeight = displayMetrics.heightPixels;
        TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, actionBarHeight stays 0.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // A null user hash picks the guest menu with empty name, avatar and nickname; otherwise
        // the user menu gets the full name as first name, a space and last name.
        if (session.getUserHash() == null) {
            drawerAdapter = new MenuListAdapter(this, guestMenuItems, "", "", screenHeight, actionBarHeight, "", this, session.getPromoButtonText(), getString(R.string.stamps_promo), session.isStampNew(), isLocationServiceEnabled(), session.getPromoButtonIcon(), robotoRegular);
            drawerList.setAdapter(drawerAdapter);
        } else {
            drawerAdapter = new MenuListAdapter(this, userMenuItems, session.getUserName() + " " + session.getUserLastName(), session.getUserAvatar(), screenHeight, actionBarHeight, session.getUserNickname(), this, session.getPromoButtonText(), getString(R.string.stamps_promo), session.isStampNew(), isLocationServiceEnabled(), session.getPromoButtonIcon(), robotoRegular);
            drawerList.setAdapter(drawerAdapter);
        }

        // On API 21 and above the drawer list gets a top margin equal to the status bar height,
        // which getStatusBarHeight returns as 0 if the system dimension is missing.
        if (Build.VERSION.SDK_INT >= 21) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, getStatusBarHeight(), 0, 0);
            drawerList.setLayoutParams(params);
        }

        // The rating flow only starts for logged-in users outside test mode who have not chosen
        // "don't show again"; ratingPromptShown copies the static DialogUtils.promptShown so
        // onPause and onResume can act on it.
        if (!AppPreferences.isTest(getApplicationContext()) && !AppPreferences.getDontShowAgain(getApplicationContext()) && session.getUserHash() != null) {
            DialogUtils.startRatingFlow(this, session);
            ratingPromptShown = DialogUtils.promptShown;
        }

        fragmentManager = getSupportFragmentManager();

        // A new fragment is added only when none is found and state was not restored; otherwise
        // the fragment the FragmentManager re-created in fragment_container is reused.
        if (fragmentManager.findFragmentById(android.R.id.content) == null && !restoredFromState) {
            homeFragment = new RestaurantListFragment();
            fragmentManager.beginTransaction().add(R.id.fragment_container, homeFragment).commit();
        } else {
            homeFragment = (RestaurantListFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        }

        // 150 dp in pixels; at density 2.0 the threshold is 300 px.
        final int threshold = (int) (150.0f * displayMetrics.density);

        // Treats a large gap between the root view height and the drawer height as an open
        // keyboard. For example, root 1920 px and drawer 1100 px give 820 px, above a 300 px
        // threshold, so keyboardVisible becomes true. When the gap closes, hideKeyboard runs only
        // if the keyboard was marked visible, no skip was requested and the fragment has no
        // pending filter; otherwise skipKeyboardHide is cleared, so each skip covers one layout
        // pass.
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int rootHeight = drawerLayout.getRootView().getHeight();
                int windowHeight = drawerLayout.getHeight();
                int heightDiff = rootHeight - windowHeight;
                if (heightDiff > threshold) {
                    // keyboard
                    keyboardVisible = true;
                } else {
                    // no keyboard
                    if (keyboardVisible && !skipKeyboardHide && !homeFragment.hasPendingFilter) {
                        keyboardVisible = false;
                        hideKeyboard();
                    } else {
                        skipKeyboardHide = false;
                    }
                }
            }
        });

        // Because && binds tighter than ||, this reads as "non-empty category deep link, or a
        // discount deep link".
        if (session.getDeepLinkCategory() != null && !session.getDeepLinkCategory().equals("") || session.isDeepLinkDiscount()) {
            categoryModeActive = true;
            lastTaskName = "invokeAPPInit";
            super.initApplicationForUrl("", JSONClient.DialogType.NONE);
        }

        // Checked independently of the category case, so when both deep links are present, or
        // needsAppInit is also true, initApplicationForUrl is started once for each condition.
        if (session.getDeepLinkChain() != null && !session.getDeepLinkChain().equals("")) {
            chainModeActive = true;
            lastTaskName = "invokeAPPInit";
            super.initApplicationForUrl("", JSONClient.DialogType.NONE);
        }

        if (needsAppInit) {
            lastTaskName = "invokeAPPInit";
            super.initApplicationForUrl("", JSONClient.DialogType.NONE);
        }

        // The country dialog is shown for a selected city when the country code is one of four
        // fixed codes or the stored city code is in a promotion; returnCountryCode must be
        // non-null whenever a city is selected.
        if (session.getSelectedCity() != null && (session.returnCountryCode().equals("mx") || session.returnCountryCode().equals("ec") ||
                session.returnCountryCode().equals("co") || session.returnCountryCode().equals("pe") || session.isInPromotion(AppPreferences.getCityCode(this)))) {
            showCountryDialog(session.returnCountryCode());
        }
    }

    /**
     * Clears both lists first so repeated calls do not duplicate entries. With button_city_drawer
     * true the guest list becomes login, all cities, "Separator", about us. The user list adds
     * orders and addresses, then optional favourites, stamps, all cities and promo entries, then
     * "Separator" and logout, with delete account last when base_control_logged_in is false.
     */
    public void buildMenuItems() {
        guestMenuItems.clear();
        userMenuItems.clear();

        guestMenuItems.add(getString(R.string.account_login));
        updateCityLabel(false, false);
        if (getResources().getBoolean(R.bool.button_city_drawer))
            guestMenuItems.add(getString(R.string.all_cities));

        guestMenuItems.add("Separator");
        guestMenuItems.add(getString(R.string.about_us));

        userMenuItems.add(getString(R.string.menu_my_account));
        updateCityLabel(true, false);
        userMenuItems.add(getString(R.string.account_my_orders));
        userMenuItems.add(getString(R.string.my_addresses));

        if (getResources().getBoolean(R.bool.button_favorites_drawer))
            userMenuItems.add(getString(R.string.menu_pyf));

        if (AppPreferences.isStampsOnboarding(this))
            userMenuItems.add(getString(R.string.stamps_promo));

        if (getResources().getBoolean(R.bool.button_city_drawer))
            userMenuItems.add(getString(R.string.all_cities));
        // The promo entry is added only for non-empty text, and the text must be non-null for
        // equals to be called.
        if (!session.getPromoButtonText().equals(""))
            userMenuItems.add(session.getPromoButtonText());
        userMenuItems.add("Separator");
        userMenuItems.add(getString(R.string.account_logout));

        if (!getResources().getBoolean(R.bool.base_control_logged_in))
            userMenuItems.add(getString(R.string.account_delete));
    }

    /**
     * getIdentifier returns 0 when the system dimension does not exist, so the method then returns
     * 0 instead of failing.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onInsetsChanged(Rect insets) {

    }

    /**
     * Showing the panel disables the nav buttons, raises the overlay and hides the progress and
     * cancel views. Any other value only changes visibility and does not re-enable the nav
     * buttons; exitSearchMode does that.
     */
    public void setPanelVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            setNavButtonsEnabled(false);
            overlayLayout.bringToFront();
            progressLayout.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
        overlayLayout.setVisibility(visibility);
    }

    /**
     * wasPaused lets onResume tell a return from the background apart from the first resume, and
     * open rating dialogs are dismissed so they do not outlive the paused screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        drawerLayout.setDrawerLockMode(1);
        wasPaused = true;
        hideKeyboard2();
        if (ratingPromptShown) {
            DialogUtils.dismissDialogs();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The rating flow restarts only if it was shown before, the activity was actually paused and
     * the user did not pick "no". The list is then unlocked and re-enabled, visible items are
     * refreshed and the timeout calendar is checked again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isResumePending = false;
        if (ratingPromptShown && wasPaused && !DialogUtils.rateNoSelected) {
            DialogUtils.startRatingFlow(this, session);
        }
        if (AppPreferences.getCountry(this) == null) {
            drawerLayout.setDrawerLockMode(1);
        } else {
            drawerLayout.setDrawerLockMode(0);
        }
        listLocked = false;
        if (homeFragment.getListView() != null) {
            homeFragment.getListView().setEnabled(true);
        }
        refreshVisibleItems();
        checkCalendarTimeout();
    }

    /**
     * Marks the tutorial as seen before leaving search mode, so the flag is stored even if
     * exitSearchMode fails partway.
     */
    public void onCanceltutorialClick(View view) {
        AppPreferences.setHomeTutorialSeen(this, true);
        exitSearchMode();
    }

    /**
     * Does nothing when autoSelectCity is true. Unlike exitSearchMode, it does not null-check the
     * fragment's menu items, so it must only run after the fragment has created its menu.
     */
    private void enterSearchMode() {
        if (!autoSelectCity) {
            isInSearchMode = true;
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            toolbar.setNavigationIcon(null);
            homeFragment.filterMenuItem.setVisible(false);
            homeFragment.searchMenuItem.setVisible(false);
            toolbar.setBackgroundColor(getResources().getColor(R.color.background));
            logoImage.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            dimView.setVisibility(View.VISIBLE);
            if (getResources().getBoolean(R.bool.button_home)) {
                footerLayout.setVisibility(View.VISIBLE);
            }
            // The footer panel's top margin is 98 dp when button_home is set and 0 otherwise; at
            // density 3.0 that is 294 px, cut to an int before being stored as a float.
            float tutorialBarHeight = getResources().getBoolean(R.bool.button_home) ? (int) (98.0f * displayMetrics.density) : 0.0f;
            FrameLayout.LayoutParams paramsB0 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsB0.setMargins(0, (int) (tutorialBarHeight), 0, 0);
            paramsB0.gravity = Gravity.BOTTOM;
            footerPanel.setLayoutParams(paramsB0);
            footerPanel.setVisibility(View.VISIBLE);
            footerPanel.bringToFront();
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.background));
            }
        }
    }

    /**
     * Reverses enterSearchMode and also re-enables the nav buttons that setPanelVisibility turned
     * off. The whole body is in one try block, so an exception leaves every step after it undone
     * and is only printed.
     */
    private void exitSearchMode() {
        try {
            isInSearchMode = false;
            toolbar.setNavigationIcon(R.drawable.mainmenu_icon);
            if (homeFragment != null && homeFragment.filterMenuItem != null && homeFragment.searchMenuItem != null) {
                homeFragment.filterMenuItem.setVisible(true);
                homeFragment.searchMenuItem.setVisible(true);
            }
            setNavButtonsEnabled(true);
            dimView.setVisibility(View.GONE);
            if (getResources().getBoolean(R.bool.button_home)) {
                footerLayout.setVisibility(View.GONE);
            }
            footerPanel.setVisibility(View.GONE);
            toolbar.setBackgroundColor(getResources().getColor(R.color.basewl_maincolor));
            // header_logo picks either the logo image or the text title for the restored toolbar,
            // never both.
            if (!getResources().getBoolean(R.bool.header_logo)) {
                logoImage.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
            } else {
                logoImage.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.basewl_maincolor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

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
                        homeFragment.logEvent(homeFragment.searchQuery,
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
     * Clears focus from the search field, passes the search menu item to MenuItemCompat.collapseActionView, and hides the soft
     * keyboard for the field's window. Any exception, such as one from a null fragment or field,
     * is printed and ignored, so callers can invoke this at any time.
     */
    private void hideKeyboard() {
        try {
            // INPUT METHOD MANAGER
            homeFragment.searchField.clearFocus();
            MenuItemCompat.collapseActionView(homeFragment.searchMenuItem);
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
                homeFragment.logEvent(homeFragment.searchQuery,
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
                        drawerLayout.setDrawerLockMode(0);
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
            drawerLayout.setDrawerLockMode(1);
            drawerLayout.setDrawerLockMode(0);
        } else if (!handleBackPress()) {
            moveTaskToBack(true);
        }
    }

    /*
     * Serves as the home screen, sending the user to secondary screens (addresses, stamps, address
     * search, city and delivery selection), each started with the current session as an extra and its
     * own request code so results can be told apart. routeStart picks the startup path: a deep-linked
     * restaurant or chain first, otherwise the stored search mode, and last a location lookup. logout
     * wipes stored credentials, session fields, social logins, cache and favorites, rebuilds the guest
     * drawer menu and then re-runs app initialization. The session, homeFragment and the flags
     * autoSelectCity, favoritesPending and categoryModeActive are shared by these paths.
     */

	private void openMyAddresses()
	{
		Intent intent = new Intent(this, UserAddressesActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("go_to_my_addresses", true);
		startActivityForResult(intent, 11);
	}

	private void openStamps()
	{
		Intent intent = new Intent(this, UserStampsActivity.class);
		intent.putExtra("extra_session", session);
		startActivityForResult(intent, 110);
	}

	private void openSearchByCity(City city)
	{
		Intent intent = new Intent(this, SearchByAddressActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_city", city);
		startActivityForResult(intent, 12);
	}	

	private void openSearchByCountry(Country country)
	{
		Intent intent = new Intent(this, SearchByAddressActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_country", country);
		startActivityForResult(intent, 12);
	}

	/**
	 * The GPS error flag is both stored in preferences and sent as an extra, so the target screen
	 * can read it either way.
	 */
	private void openSelectCity2(boolean showGpsError)
	{
		Intent intent = new Intent(this, SelectCityActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_city", session.getSelectedCity());
		AppPreferences.setGpsErrorSelectCity(getApplicationContext(), showGpsError);
		intent.putExtra("gps_error_city_with_area", showGpsError);
		startActivityForResult(intent, 18);
	}

	/**
	 * Replaces this activity rather than waiting for a result: the city or country is written into
	 * the session before the session is added to the intent, so the extra carries them. If both
	 * are given, only extra_country is added; if both are null, extra_city is added as null.
	 */
	private void openSearchByAddressAux(City city, Country country, boolean go_to_gps_notification)
	{
		if(favoritesPending)
			DialogUtils.dismissDialogs();

		ListLoadingAnimator.getInstance().hideLoader(this, homeFragment, true, "goToSearchByAddressWhenGpsError");
		AppPreferences.setCameFromSearchAux(getApplicationContext(), true);
		Intent intent = new Intent(this, SearchByAddressActivityAux.class);

		// Estas flags evitan crear una nueva actividad
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (city != null)
		{
			session.setSelectedCity(city);
		}
		if (country != null)
		{
			session.setSelectedCountry(country);
		}
		intent.putExtra("extra_session", session);
		intent.putExtra("gps_notification", go_to_gps_notification);

		if (country != null)
		{
			intent.putExtra("extra_country", country);
		}
		else
		{
			intent.putExtra("extra_city", city);
		}

		startActivity(intent);
		finish();
	}

	private void openSelectDelivery()
	{
		Intent intent = new Intent(this, SelectDeliveryActivity.class);
		intent.putExtra("extra_session", session);
		startActivityForResult(intent, 121);
	}

	private void logout()
	{
		try
		{
			// Running search and deep-link tasks are cancelled first so they cannot deliver
			// results into the state cleared below.
			if (homeFragment != null && homeFragment.searchTask != null)
			{
				homeFragment.searchTask.cancel(true);
			}

			if (homeFragment.deepLinkTask != null)
			{
				homeFragment.deepLinkTask.cancel(true);
			}
			
			// The fragment is marked busy and the progress view hidden before its home state is
			// reset.
			homeFragment.isBusy = true;
			progressLayout.setVisibility(View.GONE);
			
			homeFragment.resetHomeState();
			
			AppPreferences.setApiToken(getApplicationContext(), null);
			AppPreferences.setUserHash(getApplicationContext(), "");
			AppPreferences.clearEnteredAddresses(getApplicationContext());
			AppPreferences.setUserPhoto(getApplicationContext(), "");
			AppPreferences.setAddress(getApplicationContext(), null);
			AppPreferences.setUserId(getApplicationContext(), 0L);
			// Experiments are re-initialized only after the user id has been reset to 0, so they
			// start from the logged-out identity.
			ExperimentManager.initExperiments(getApplicationContext());

			// JUGAR CON EL AREA DE BUSQUEDA
			if(AppPreferences.isSearchRestosForMyAddresses(getApplicationContext()))
				AppPreferences.resetSearchModeAndArea(getApplicationContext());

			try
			{
				// The avatar file is overwritten with a single zero byte instead of being deleted;
				// an IO error is only logged and logout goes on.
				FileOutputStream fos = openFileOutput("UserAvatar.png", Context.MODE_PRIVATE);
				fos.write(new byte[1]);
				fos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			session.setUserHash(null);
			session.setUserMobile(null);
			session.setUserReceiveSMS(false);
			session.setAddress(null);
			session.setHomeAddress(null);
			session.setUserNickname("");
			session.getMyLocations().clear();
			session.setUserReceivesPushReviewReminder(false);
			session.setUserReceivesPushNewsletter(false);
			session.setUserReceivesNewsletter(false);
			session.setUserReceivesReviewReminder(false);
			session.setUserFacebookAutoShare(false);
			session.setUserOrderNotificationSMS(null);
			session.setUserReceivesPushOrderConfirmation(false);

			LoginManager.getInstance().logOut();
			
			AppPreferences.setTwitterLoggedIn(getApplicationContext(), false);
			AppPreferences.setTwitterOauthToken(getApplicationContext(), "");
			AppPreferences.setTwitterOauthTokenSecret(getApplicationContext(), "");

			CacheManager.getInstance(getApplicationContext()).clear();

			//Limpio Favoritos
			AppPreferences.setFavorites(getApplicationContext(), null);

			// The adapter may not exist yet; when it does, favorites are turned off and its items
			// cleared so the list shows nothing of the previous user.
			if (homeFragment.restaurantAdapter != null)
			{
				homeFragment.restaurantAdapter.setFavoriteEnabled(false);
				homeFragment.restaurantAdapter.clear();
				homeFragment.restaurantAdapter.notifyDataSetChanged();
			}

			updateCityLabel(false, true);
			// Rebuilt with the guest items and empty strings where user-specific values would go.
			drawerAdapter = new MenuListAdapter(this, guestMenuItems, "", "", screenHeight, actionBarHeight, "", this, session.getPromoButtonText(), getString(R.string.stamps_label), session.isStampNew(), isLocationServiceEnabled(), session.getPromoButtonIcon(), robotoRegular);
			
			if (drawerList != null)
			{
				drawerList.setAdapter(drawerAdapter);
			}

			setupFilterButtons();

			if(filterConfiguration != null)
				filterConfiguration.resetFilterConfiguration();

			// lastTaskName and the loader tag use the same name as the init call that follows.
			lastTaskName = "invokeAPPInit";
			ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "invokeAPPInit");
			// Reads back the user hash just set to the empty string, so initialization runs for a
			// guest and shows no dialog.
			super.initApplicationForUrl(AppPreferences.getUserHash(this), JSONClient.DialogType.NONE);
		}
		catch (Exception e)
		{
			// Any exception ends logout at that step; it is only logged and the remaining steps
			// are skipped.
			e.printStackTrace();
		}
	}

	private void routeStart()
	{
		// A pending search is cancelled before a new route is chosen.
		if(homeFragment != null && homeFragment.searchTask != null)
		{
			homeFragment.searchTask.cancel(true);
		}

		// solo para abrir
		if (session.getDeepLinkRestaurant() != null && !session.getDeepLinkRestaurant().equals("") && !categoryModeActive) // entro por el deep link de un resto
		{
			homeFragment.loadRestaurantByLink();
		}
		else if (session.getDeepLinkChain() != null && !session.getDeepLinkChain().equals("") && !session.isDeepLinkS2criteria() && !categoryModeActive)// entro por el deep link de un de grupo de restaurante
		{
			homeFragment.loadRestaurantGroups();
		}
		else // metodo normal
		{
			// The normal flow checks the stored mode in a fixed order: my addresses, then street,
			// then area, and last location.
			if(AppPreferences.isSearchRestosForMyAddresses(getApplicationContext()))
			{
				if(autoSelectCity)
					openSelectDelivery();
				else
					homeFragment.showHomeAddress();
			}
			else if(AppPreferences.isSearchRestosForStreet(getApplicationContext()))
			{
				if(autoSelectCity)
					openSelectDelivery();
				else
					homeFragment.showEnteredStreet();
			}
			else if(AppPreferences.isSearchRestosForArea(getApplicationContext()))
			{
				if(autoSelectCity)
					openSelectDelivery();
				else
				{
					homeFragment.resetHomeState();
					homeFragment.loadRestaurants("", "", null);
				}
			}
			else
			{
				// Earlier location updates are stopped before a new lookup starts or delivery
				// selection opens.
				homeFragment.stopLocationUpdates();

				if(autoSelectCity)
				{
					openSelectDelivery();
				}
				else
				{
					if(alternateFlow)
					{
						homeFragment.requestLocation(ApiConfig.timeoutMillis);
					}
					else
					{
						homeFragment.startGpsUpdates();
					}
				}
			}
		}
	}

	/**
	 * Maps a country code to a dialog id: "mx" gives 85; "co", "ec" or "pe" give 99; any other
	 * code shows nothing. countryCode must not be null, since equals is called on it.
	 */
	public void showCountryDialog(final String countryCode)
	{
		if(countryCode.equals("mx"))
		{
			showDialog(85);
		}
		else if(countryCode.equals("co") || countryCode.equals("ec") || countryCode.equals("pe"))
		{
			showDialog(99);
		}
	}

    /*
     * Reacts to the results of activities launched from the home screen and keeps the restaurant list
     * in step with them. onActivityResult dispatches on the pair of request code and result code. Most
     * branches read the updated Session back from the "extra_session" extra, refresh the city label
     * and the drawer adapter, and then start a load or another search flow through homeFragment. State
     * is shared through the session field, AppPreferences and public fields of homeFragment, so the
     * order of calls within a branch matters: flags on the fragment are set before any load starts.
     * updateLocalizedTexts rewrites the visible texts after a language change. goToMyAddress restarts
     * loading for the home address, loading the country's cities first when none are cached.
     */

	@Override
	@SuppressLint("InlinedApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every branch runs inside this try. An exception, for example from a null data Intent on
		// getSerializableExtra, is printed and swallowed, and changes already made in that branch
		// such as a replaced session or a visibility change stay in place.
		try {

			// Cleared before any dispatch, so it is reset even for request codes that no branch
			// handles.
			AppPreferences.setRefreshedShippingAndWentBack(this, false);
			activityResultPending = false;

			if (isInSearchMode)
				exitSearchMode();

			// Result code 8 is tested before any request code, so it takes precedence for every
			// request; the drawer is rebuilt only when the returned session has a user hash.
			if (8 == resultCode) {
				session = (Session) data.getSerializableExtra("extra_session");
				if (session.getUserHash() != null)
					setupListAdapter();

			} else if (10 == requestCode && Activity.RESULT_OK == resultCode) {

				// Loader first, then the fragment's state and list are cleared before routeStart,
				// so the new search starts from an empty list with the new session.
				ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onactivityresult");
				homeFragment.addressRequested = false;
				progressLayout.setVisibility(View.GONE);
				homeFragment.resetHomeState();
				session = (Session) data.getSerializableExtra("extra_session");

				homeFragment.clearRestaurants();
				updateCityLabel(true, true);

				setupListAdapter();

				routeStart();

			} else if (10 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				// Login cancelled: nothing to do
			} else if (11 == requestCode && Activity.RESULT_OK == resultCode) {
				// Redirect to my addresses
				if (autoSelectCity) {
					session = (Session) data.getSerializableExtra("extra_session");
					openSelectDelivery();
				} else {
					goToMyAddress(data);
				}

			} else if (11 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				// Even a cancelled request 11 carries a session. When restaurants are loaded and
				// the home address was not deleted, the saved addresses are scanned for one with
				// the home address's id that is no longer equal to it. Example: home id "5" with
				// an old street and a saved entry with id "5" and a new street gives
				// homeAddressChanged true, and that entry becomes the home address. If several
				// entries match, the last one wins.
				session = (Session) data.getSerializableExtra("extra_session");
				boolean homeAddressDeleted = data.getBooleanExtra("homeAddressDeleted", false);
				if ((homeFragment.restaurants != null) && (!homeAddressDeleted)) {
					Address addr = null;
					boolean homeAddressChanged = false;
					if (AppPreferences.isSearchRestosForMyAddresses(this)) {
						for (int i = 0; i < session.getMyLocations().size(); i++) {
							if (session.getHomeAddress().getId().equals(session.getMyLocations().get(i).getId())
									&& (!session.getHomeAddress().equals(session.getMyLocations().get(i)))) {
								addr = session.getMyLocations().get(i);
								homeAddressChanged = true;

							}
						}
						// With no edited match, nothing restarts and the current list stays as it
						// is.
						if (homeAddressChanged) {
							session.setHomeAddress(addr);
							ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular,
									"onactivityresult");
							// The location and address buttons and the nav buttons are disabled
							// before routeStart, and none of them are re-enabled in this branch.
							homeFragment.filterMenuItem.setEnabled(false);
							homeFragment.searchMenuItem.setEnabled(false);
							progressLayout.setVisibility(View.GONE);
							setNavButtonsEnabled(false);
							routeStart();
						}
					}
				} else {
					ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onactivityresult");
					homeFragment.filterMenuItem.setEnabled(false);
					homeFragment.searchMenuItem.setEnabled(false);
					progressLayout.setVisibility(View.GONE);
					setNavButtonsEnabled(false);
					routeStart();
				}

			} else if (12 == requestCode && Activity.RESULT_OK == resultCode) {
				cityOrCountryChosen = false;
				ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onactivityresult");
				progressLayout.setVisibility(View.GONE);
				session = (Session) data.getSerializableExtra("extra_session");

				// The promo entry is dropped only if it is present and the stored city code is not
				// in promotion.
				if (userMenuItems.contains(session.getPromoButtonText())
						&& !session.isInPromotion(AppPreferences.getCityCode(this)))
					userMenuItems.remove(session.getPromoButtonText());

				// The row height is computed before the label and the notify call, so the adapter
				// redraws with the height for the current login state.
				drawerAdapter.computeRowHeight(session.getUserHash() != null);
				if (session.getUserHash() == null)
					updateCityLabel(false, true);
				else
					updateCityLabel(true, true);

				drawerAdapter.notifyDataSetChanged();

				// Any running search task is cancelled before the new country's load starts.
				if (homeFragment != null && homeFragment.searchTask != null)
					homeFragment.searchTask.cancel(true);

				// The dialog set (mx, ec, co, pe) and the direct-load set (ve, mx, pa, ec) differ.
				// For example, "mx" shows the dialog and loads without coordinates, "co" shows the
				// dialog and then calls routeStart, and "ve" loads without a dialog.
				if (session.returnCountryCode().equals("mx")
						|| session.returnCountryCode().equals("ec")
						|| session.returnCountryCode().equals("co")
						|| session.returnCountryCode().equals("pe"))
					showCountryDialog(session.returnCountryCode());
				if (session.returnCountryCode().equals("ve")
						|| session.returnCountryCode().equals("mx")
						|| session.returnCountryCode().equals("pa")
						|| session.returnCountryCode().equals("ec")) {
					homeFragment.resetHomeState();
					homeFragment.loadRestaurants("", "", null);
				} else
					routeStart();

			} else if (12 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				// Continue deep link flow

				session = (Session) data.getSerializableExtra("extra_session");
				// Progress and list are shown only when the session carries a non-empty deep-link
				// chain; otherwise nothing changes.
				if (session.getDeepLinkChain() == null || session.getDeepLinkChain().equals(""))
					;

				else {
					progressLayout.setVisibility(View.VISIBLE);
					homeFragment.getListView().setVisibility(View.VISIBLE);
				}
			} else if (16 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				restoreFavorites();

			} else if (17 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				session = (Session) data.getSerializableExtra("extra_session");
				restoreFavorites();
			} else if (13 == requestCode && Activity.RESULT_OK == resultCode) {
				// Both fragment flags are set before any branch below, including the Brazil path,
				// starts a search.
				homeFragment.cityRequested = true;
				homeFragment.locating = true;
				session = (Session) data.getSerializableExtra("extra_session");

				City city = (City) data.getSerializableExtra("extra_city");
				// With "isBrazil" the city is not stored here; the address search receives the
				// city together with the country from the extra.
				if (data.getBooleanExtra("isBrazil", false)) {
					openSearchByAddressAux(city, (Country) data.getSerializableExtra("extra_country"), false);
				} else {

					ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onactivityresult");

					// The city and its country go into both the session and AppPreferences, so
					// later reads of the city code see the new city.
					session.setSelectedCity(city);
					session.setSelectedCountry(city.getCountry());

					AppPreferences.setCityCode(this, city.getCountry().getCode());
					AppPreferences.setCity(this, city);

					// Takes the normal path unless the pending action stored while no country or
					// city was set equals the by-city or the alternative search action.
					if (!AppPreferences.getActionRequestedWhenNoCountryOrCity(getApplicationContext()).equals(
							getString(R.string.action_search_by_city))
							&& !AppPreferences.getActionRequestedWhenNoCountryOrCity(getApplicationContext()).equals(
									getString(R.string.action_search_alternative))) {

						if (session.getUserHash() != null) {
							// A logged-in user's saved locations are cleared once a new city is
							// set.
							session.getMyLocations().clear();
						}

						// Coordinates default to "" so the checks below can detect that the aux
						// coordinates are missing.
						String latitude = "", longitude = "";
						if (AppPreferences.getCoordinatesAux(getApplicationContext()) != null) {

							latitude = AppPreferences.getCoordinatesAux(getApplicationContext()).getFirst();
							longitude = AppPreferences.getCoordinatesAux(getApplicationContext()).getSecond();
						}

						// Matches odd cities in mx, ve, pa or ec, and odd Uruguayan cities other
						// than Montevideo. For example, an odd city in "uy" named Salto takes this
						// branch, while Montevideo goes to the else branch.
						if (city.isOddCity()
								&& ((city.getCountry().getCode().equals("mx"))
								|| (city.getCountry().getCode().equals("ve"))
								|| (city.getCountry().getCode().equals("pa"))
								|| (city.getCountry().getCode().equals("ec"))
								|| (city.getCountry().getCode().equals("uy") && !city.getName().equals("Montevideo")))) {
							if (session.getUserHash() == null)
								updateCityLabel(false, true);
							else
								updateCityLabel(true, true);

							// Loads by position only when stored coordinates exist and both aux
							// strings are non-empty; the area id is reset to -1 and
							// current-location search is turned on first. Otherwise it loads
							// without coordinates.
							if (homeFragment != null && AppPreferences.getCoordinates(getApplicationContext()) != null
									&& !latitude.equals("") && !longitude.equals("")) {
								AppPreferences.setAreaId(getApplicationContext(), -1L);
								AppPreferences.setSearchRestosForCurrentLocation(getApplicationContext(), true);

								homeFragment.locationEnabled = true;
								homeFragment.loadRestaurants(latitude, longitude, null);
							} else {
								homeFragment.loadRestaurants("", "", null);
							}

						} else {
							// The check uses getCoordinates while the load passes the aux latitude
							// and longitude; with no stored coordinates the flow falls back to
							// searching by address in the city.
							if (homeFragment != null && AppPreferences.getCoordinates(getApplicationContext()) != null
									&& !AppPreferences.getCoordinates(getApplicationContext()).equals("")) {

								AppPreferences.setSearchRestosForCurrentLocation(getApplicationContext(), true);

								homeFragment.locationEnabled = true;

								homeFragment.loadRestaurants(latitude, longitude, null);

							} else {
								openSearchByAddressAux(city, null, false);
							}
						}
						drawerAdapter.notifyDataSetChanged();
					} else {
						// Resetting the pending action to "None" makes sure it is acted on only
						// once.
						AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), "None");
						if (session.returnCountryCode().equals("mx")
								|| session.returnCountryCode().equals("ec")
								|| session.returnCountryCode().equals("co")
								|| session.returnCountryCode().equals("pe"))
							showCountryDialog(session.returnCountryCode());

						// The condition is the negation of the one used in the first branch:
						// cities that are not odd in the listed countries load directly without
						// coordinates.
						if (!city.isOddCity()
								&& ((city.getCountry().getCode().equals("mx"))
								|| (city.getCountry().getCode().equals("ve"))
								|| (city.getCountry().getCode().equals("pa"))
								|| (city.getCountry().getCode().equals("ec"))
								|| (city.getCountry().getCode().equals("uy") && !city.getName().equals("Montevideo")))) {

							ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular,
									"onactivityresult");
							homeFragment.loadRestaurants("", "", null);

						} else {
							openSearchByAddressAux(city, null, false);
						}
					}

				}

			} else if (14 == requestCode && Activity.RESULT_OK == resultCode) {
				// Request 14 stores the city the same way as request 13, but it has no Brazil
				// path, and it updates the labels and the drawer before any search starts.
				homeFragment.cityRequested = true;
				homeFragment.locating = true;
				session = (Session) data.getSerializableExtra("extra_session");
				City city2 = (City) data.getSerializableExtra("extra_city");
				session.setSelectedCity(city2);
				session.setSelectedCountry(city2.getCountry());
				AppPreferences.setCityCode(this, city2.getCountry().getCode());
				AppPreferences.setCity(this, city2);
				if (session.getUserHash() != null)
					session.getMyLocations().clear();
				if (session.getUserHash() == null)
					updateCityLabel(false, true);
				else
					updateCityLabel(true, true);

				drawerAdapter.notifyDataSetChanged();
				String latitude = "", longitude = "";
				if (AppPreferences.getCoordinatesAux(getApplicationContext()) != null) {

					latitude = AppPreferences.getCoordinatesAux(getApplicationContext()).getFirst();
					longitude = AppPreferences.getCoordinatesAux(getApplicationContext()).getSecond();
				}

				if (session.returnCountryCode().equals("mx")
						|| session.returnCountryCode().equals("ec")
						|| session.returnCountryCode().equals("co")
						|| session.returnCountryCode().equals("pe"))
					showCountryDialog(session.returnCountryCode());

				// When the pending action was the by-city search, it is consumed and the city
				// search opens instead of a restaurant load.
				if (AppPreferences.getActionRequestedWhenNoCountryOrCity(getApplicationContext()).equals(
						getString(R.string.action_search_by_city))) {
					AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), "None");

					openSearchByCity(city2);

				} else {
					ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onactivityresult");
					if (!city2.isOddCity()
							&& ((city2.getCountry().getCode().equals("mx"))
							|| (city2.getCountry().getCode().equals("ve"))
							|| (city2.getCountry().getCode().equals("pa"))
							|| (city2.getCountry().getCode().equals("ec"))
							|| (city2.getCountry().getCode().equals("uy") && !city2.getName().equals("Montevideo")))) {

						// Logged with "latitude,longitude"; with no aux coordinates the value is
						// just ",".
						homeFragment.logEvent("cityNotFound", latitude + "," + longitude);
						if (homeFragment != null && AppPreferences.getCoordinates(getApplicationContext()) != null
								&& !latitude.equals("") && !longitude.equals("")) {

							AppPreferences.setSearchRestosForCurrentLocation(getApplicationContext(), true);

							homeFragment.locationEnabled = true;

							homeFragment.loadRestaurants(latitude, longitude, null);
						} else {
							homeFragment.loadRestaurants("", "", null);
						}
					} else {

						// Area search is turned off before the coordinates check in this branch
						// only.
						AppPreferences.setSearchRestosForArea(getApplicationContext(), false);
						homeFragment.logEvent("cityNotFound", latitude + "," + longitude);
						if (homeFragment != null && AppPreferences.getCoordinates(getApplicationContext()) != null
								&& !AppPreferences.getCoordinates(getApplicationContext()).equals("")) {

							AppPreferences.setSearchRestosForCurrentLocation(getApplicationContext(), true);

							homeFragment.locationEnabled = true;
							homeFragment.loadRestaurants(latitude, longitude, null);
						} else {
							openSearchByAddressAux(city2, null, false);
						}
					}
				}

			} else if (14 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				// A cancelled request 14 restarts location through the same switches as a
				// cancelled request 15.
				if (autoSelectCity) {
					openSelectDelivery();

				} else {
					if (alternateFlow) {
						homeFragment.requestLocation(ApiConfig.timeoutMillis);
					}
					else
					{
						homeFragment.startGpsUpdates();
					}
					
				}

			} else if (15 == requestCode
					&& resultCode == Activity.RESULT_CANCELED) {

				// Settings.Secure.LOCATION_MODE exists only from API 19, so older devices check
				// the providers instead and act only when the network provider is on and GPS is
				// off.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
					if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
							&& !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						homeFragment.refreshRestaurants(false, false);
						logoView.setVisibility(View.GONE);
						cartText.setVisibility(View.GONE);

						if (alternateFlow) {
							homeFragment.requestLocation(ApiConfig.timeoutMillis);
						} else if (homeFragment.googleApiClient.isConnected() && !homeFragment.googleApiClient.isConnecting()) {
							homeFragment.startLocationUpdates();
							homeFragment.locationHandler.postDelayed(homeFragment.locationTask, ApiConfig.timeoutMillis);
						} else {
							homeFragment.stopLocationUpdates();
						}

					}

				} else { // End if no kitkat
					// Defaults to OFF, so a missing setting takes the OFF case.
					int locationMode = Settings.Secure.LOCATION_MODE_OFF;
					try {
						locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
					} catch (Settings.SettingNotFoundException e) {
						e.printStackTrace();
					}

					// OFF breaks and then hides the list. Any of the three enabled modes refreshes
					// the list and restarts locating before hiding it. An unknown mode returns
					// early, which leaves the list visible.
					switch (locationMode) {
						case Settings.Secure.LOCATION_MODE_OFF:
							break;
						case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
						case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
						case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
							homeFragment.refreshRestaurants(false, false);
							logoView.setVisibility(View.GONE);
							cartText.setVisibility(View.GONE);
							if (autoSelectCity) {
								openSelectDelivery();

							} else {
								if (alternateFlow) {
									homeFragment.requestLocation(ApiConfig.timeoutMillis);
								}
								else{
									homeFragment.startGpsUpdates();
								}
							}
							break;
						default:
							return;
					}
					homeFragment.getListView().setVisibility(View.GONE);

				}

			} else if (17 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				session = (Session) data.getSerializableExtra("extra_session");

			} else if (18 == requestCode && Activity.RESULT_OK == resultCode) {
				// The old country code is captured before the session is replaced, so it can be
				// compared with the newly chosen country.
				String oldCountryCode = session.returnCountryCode();
				session = (Session) data.getSerializableExtra("extra_session");

				if (data.getBooleanExtra("isBrazil", false)) {
					Country country = (Country) data.getSerializableExtra("extra_country");
					// Saved locations are cleared only when the country actually changed and a
					// user is logged in.
					if (!oldCountryCode.equals(country.getCode())) {
						if (session.getUserHash() != null) {
							session.getMyLocations().clear();
						}
					}
					openSearchByCountry(country);

				} else {
					City city = (City) data.getSerializableExtra("extra_city");
					if (!oldCountryCode.equals(city.getCountry().getCode())) {
						if (session.getUserHash() != null) {
							session.getMyLocations().clear();
						}
					}

					AppPreferences.setCityCode(this, city.getCountry().getCode());
					AppPreferences.setCity(this, city);

					if (session.getUserHash() == null)
						updateCityLabel(false, true);
					else
						updateCityLabel(true, true);

					drawerAdapter.notifyDataSetChanged();
					if (city.getCountry().getCode().equals("mx")
							|| city.getCountry().getCode().equals("ec")
							|| city.getCountry().getCode().equals("co")
							|| city.getCountry().getCode().equals("pe"))
						showCountryDialog(city.getCountry().getCode());
					// Cities that are not odd in the listed countries load at once without
					// coordinates. Any other city marks cityOrCountryChosen and opens the city
					// search, or the address search when the overlay is visible.
					if (!city.isOddCity()
							&& ((city.getCountry().getCode().equals("mx"))
							|| (city.getCountry().getCode().equals("ve"))
							|| (city.getCountry().getCode().equals("pa"))
							|| (city.getCountry().getCode().equals("ec"))
							|| (city.getCountry().getCode().equals("uy") && !city.getName().equals("Montevideo")))) {
						ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onactivityresult");
						progressLayout.setVisibility(View.GONE);
						homeFragment.resetHomeState();
						homeFragment.loadRestaurants("", "", null);
					} else {
						cityOrCountryChosen = true;
						if (homeFragment != null && overlayLayout.getVisibility() != View.VISIBLE)
							openSearchByCity(city);
						else {
							openSearchByAddressAux(city, null, false);

						}
					}

				}

			} else if (18 == requestCode && resultCode == Activity.RESULT_CANCELED) {

				// A cancelled request 18 only refreshes the label and the drawer for the current
				// login state.
				if (session.getUserHash() == null)
					updateCityLabel(false, true);
				else
					updateCityLabel(true, true);

				drawerAdapter.notifyDataSetChanged();

			} else if (MAP_ACTIVITY_RESULT == requestCode && Activity.RESULT_OK == resultCode) {
				session = (Session) data.getSerializableExtra("extra_session");

				Restaurant changedRestaurant = (Restaurant) data.getSerializableExtra("extra_restaurant");
				// Looks up the changed restaurant's index in the loaded list; if several match,
				// the last one wins, and if none matches the index stays 0. Example: a match at
				// index 2 gives clickedPosition 3, and no match gives 1.
				int countPromotion = 0;
				if (homeFragment != null && homeFragment.restaurants != null) {
					for (int i = 0; i < homeFragment.restaurants.size(); i++) {

						if (changedRestaurant.getId().equals(homeFragment.restaurants.get(i).getId()))
							countPromotion = i;

					}

				}
				homeFragment.clickedPosition = countPromotion + 1;
				homeFragment.openRestaurant(changedRestaurant, true, null);

			} else if (MAP_ACTIVITY_RESULT == requestCode && resultCode == Activity.RESULT_CANCELED) {
				if (data.getBooleanExtra("mapError", false)) {

				}

				else {
					session = (Session) data.getSerializableExtra("extra_session");

				}

			} else if (23 == requestCode) {
				// No action for this request

			} else if (20 == requestCode && resultCode == Activity.RESULT_CANCELED) {
				// Request 20 restores favourites and rebuilds the drawer before acting on the
				// account action, so the menu already reflects the returned session.
				session = (Session) data.getSerializableExtra("extra_session");
				restoreFavorites();
				myAccountAction = (String) data.getSerializableExtra("my_account_action");
				boolean languageChanged = data.getBooleanExtra("language_changed", false);
				setupListAdapter();
				if (drawerAdapter != null) {
					drawerAdapter.notifyDataSetChanged();
				}

				// Texts are re-localised only when the extra reports a language change.
				if (languageChanged) {
					updateLocalizedTexts();

				}

				// An empty action with no user hash hides the list and logs out; an empty action
				// while logged in does nothing more.
				if (myAccountAction.equals("")) {
					if (session.getUserHash() == null) {
						if (homeFragment != null)
							homeFragment.getListView().setVisibility(View.GONE);
						logout();
					}
				} else if (myAccountAction.equals("MyOrders")) {
					openUserOrders();
				} else if (myAccountAction.equals("MyAddresses")) {
					if (autoSelectCity) {
						session = (Session) data.getSerializableExtra("extra_session");
						openSelectDelivery();
					} else {
						goToMyAddress(data);
					}

				}

			} else if ((21 == requestCode) && Activity.RESULT_OK == resultCode) {
				session = (Session) data.getSerializableExtra("extra_session");

			} else if ((22 == requestCode) && resultCode == Activity.RESULT_CANCELED) {
				session = (Session) data.getSerializableExtra("extra_session");

			} else if (Activity.RESULT_OK == resultCode && 103 == requestCode) {
				locationRequestPending = false;
				session = (Session) data.getSerializableExtra("extra_session");
				// The "coordinates" Pair holds Double values, latitude first, which are copied
				// into the cached location.
				Pair locationCoords = (Pair) data.getSerializableExtra("coordinates");
				lastLocation.setLatitude((Double) locationCoords.getFirst());
				lastLocation.setLongitude((Double) locationCoords.getSecond());

				// The loader is hidden and shown again to restart it; the fragment then gets a
				// copy of the location before locateUser runs.
				ListLoadingAnimator.getInstance().hideLoader(this, homeFragment, false, "onactivityresult");
				ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onactivityresult");
				homeFragment.lastLocation = new Location(lastLocation);
				homeFragment.locateUser();

			} else if (Activity.RESULT_CANCELED == resultCode && 103 == requestCode) {
				locationRequestPending = false;
				session = (Session) data.getSerializableExtra("extra_session");
				// When the result is cancelled, the fragment locates from the cached location as
				// it was, without new coordinates.
				homeFragment.lastLocation = new Location(lastLocation);
				ListLoadingAnimator.getInstance().hideLoader(this, homeFragment, false, "onactivityresult");
				ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onactivityresult");
				homeFragment.locateUser();

			} else if ((Activity.RESULT_OK == resultCode) && (121 == requestCode)) {

				session = (Session) data.getSerializableExtra("extra_session");
				// Pick-up results reload without coordinates. Otherwise the first enabled search
				// preference wins, in this order: my addresses, street, area, then the device
				// location.
				if (session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.PICK_UP) {
					ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onactivityresult");
					progressLayout.setVisibility(View.GONE);
					homeFragment.resetHomeState();
					homeFragment.loadRestaurants("", "", null);
				} else {

					if (AppPreferences.isSearchRestosForMyAddresses(getApplicationContext())) {
						goToMyAddress(data);

					} else if (AppPreferences.isSearchRestosForStreet(getApplicationContext())) {
						homeFragment.showEnteredStreet();

					} else if (AppPreferences.isSearchRestosForArea(getApplicationContext())) {

						homeFragment.resetHomeState();

						homeFragment.loadRestaurants("", "", null);
					} else
						searchByMyLocation(false);

				}
			} else if (resultCode == Activity.RESULT_CANCELED && 121 == requestCode) {

				// A cancelled request 121 follows the same preference order, without the pick-up
				// check.
				session = (Session) data.getSerializableExtra("extra_session");
				if (AppPreferences.isSearchRestosForMyAddresses(getApplicationContext())) {
					goToMyAddress(data);

				} else if (AppPreferences.isSearchRestosForStreet(getApplicationContext())) {
					homeFragment.showEnteredStreet();

				} else if (AppPreferences.isSearchRestosForArea(getApplicationContext())) {

					homeFragment.resetHomeState();

					homeFragment.loadRestaurants("", "", null);
				} else
					searchByMyLocation(false);

			} else {
				// Unhandled pairs still take the returned session, if there is one, then pass to
				// the base class.
				if (data.getSerializableExtra("extra_session") != null)
					session = (Session) data.getSerializableExtra("extra_session");
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Called after request 20 reports a language change: it re-applies every visible string from
	 * resources and rebuilds the menu items. Nav buttons are re-enabled first.
	 */
	private void updateLocalizedTexts() {

		setNavButtonsEnabled(true);

		logoImage.setImageResource(R.drawable.home_logo);

		cityLabel.setText(getString(R.string.city_label));
		addressLabel2.setText(getString(R.string.address_label));
		countryLabel.setText(getString(R.string.country_label));
		backButton.setText(getString(R.string.back_label));
		fallbackButton.setText(getString(R.string.fallback_label));
		cancelButton.setText(getString(R.string.cancel_label));
		// The badge is updated only when both pending results and the adapter exist, using the
		// adapter's current count.
		if (homeFragment.pendingResults != null && homeFragment.restaurantAdapter != null)
			homeFragment.updateBadge(homeFragment.restaurantAdapter.getCount());

		// The empty-list text quotes the last search; for a last search of "pizza" it reads as the
		// no_results_for string followed by "pizza" in quotes and a period.
		emptyText.setText(getString(R.string.no_results_for) + " \"" + homeFragment.lastSearch + "\".");
		cartText.setText(getString(R.string.cart_label));

		// Adapter labels and the category count are refreshed only when the adapter exists;
		// visible items are refreshed when either the overlay or the logo is showing.
		if (homeFragment.restaurantAdapter != null || overlayLayout.getVisibility() == View.VISIBLE || logoView.getVisibility() == View.VISIBLE) {
			if (homeFragment.restaurantAdapter != null) {

				categoryLabel.setText(""+homeFragment.restaurantAdapter.getCount());
				homeFragment.restaurantAdapter.reloadLabels();
				homeFragment.restaurantAdapter.notifyDataSetChanged();
			}

			refreshVisibleItems();

		}

		buildMenuItems();

		applyButton.setText(getString(R.string.apply_label));
		clearFoodButton.setText(getString(R.string.apply_label));

		// This uses the resource-id overload of setText, which resolves the string itself.
		titleView2.setText(R.string.title_label);

		// These buttons get fresh text from resources after the language change.
		chainButton.setText(getString(R.string.chain_label));
		aboutButton.setText(getString(R.string.about_label));
		contactButton.setText(getString(R.string.contact_label));
        clearButton.setText(getString(R.string.apply_label));
		
	}

	/**
	 * Shared by requests 11, 20 and 121: it shows the loader, takes the returned session and
	 * resets the fragment before reloading around the home address.
	 */
	private void goToMyAddress(Intent data) {

		ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "handlegotomyaddress");
		progressLayout.setVisibility(View.GONE);

		session = (Session) data.getSerializableExtra("extra_session");
		homeFragment.resetHomeState();

		// With no cities cached for the selected country, the cities are loaded by country id with
		// firstLoad set; otherwise the home address's city is applied directly. getSelectedCountry
		// must be non-null here.
		if (session.getSelectedCountry().getCities().size() == 0) {

			homeFragment.firstLoad = true;
			homeFragment.loadCities(session.returnCountryId());
		} else {

			applyHomeAddressCity(true);
		}
	}

    /*
     * Runs the home screen that lists restaurants. It routes each incoming intent that carries a
     * serialized Session into one flow: password-reset login, a deep-linked category, discount, chain
     * or single restaurant, or a plain refresh by address or location. Each flow drives the
     * RestaurantListFragment held in homeFragment. One Session object is shared with every activity
     * started from here under the "extra_session" key. Drawer text lives in two lists, guestMenuItems
     * and userMenuItems. buildMenuItems fills them, and updateCityLabel later patches them in place,
     * relying on the city entry sitting at index 1. checkCalendarTimeout compares the saved calendar
     * with a timeout and, once it has passed, clears every filter and restarts the home flow.
     */

    /**
     * Switches the session to the city whose name equals the home address city name. It then
     * rewrites the drawer city label and, when refreshResults is true, reloads or re-shows
     * results. Only cities of the currently selected city's country are searched, and only when
     * some available country's code matches the session country code. There is no break, so if
     * several names match, the last one wins. If none match, the selected city stays as it was.
     */
    private void applyHomeAddressCity(boolean refreshResults) {
        String addressCity = session.getHomeAddress().getCityName();

        for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
            if (session.getAvailableCuntries().get(i).getCode().equals(session.returnCountryCode())) {
                for (int j = 0; j < session.getSelectedCity().getCountry().getCities().size(); j++) {
                    if (session.getSelectedCity().getCountry().getCities().get(j).getName().equals(addressCity)) {
                        session.setSelectedCity(session.getSelectedCity().getCountry().getCities().get(j));
                        session.setSelectedCountry(session.getSelectedCity().getCountry());
                        // Areas are cleared whenever the selected city changes, and the new city
                        // is stored in preferences in the same step.
                        session.setAreas(null);
                        AppPreferences.setCity(this, session.getSelectedCity());
                    }
                }
            }
        }

        // For "ve", "mx", "pa" and "ec" a refresh always reloads the list with empty arguments.
        // For other countries only a non-odd city in "uy" other than Montevideo reloads;
        // everything else shows the home address. Example: "uy" with the city Montevideo ends in
        // showHomeAddress.
        if (session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("mx") || session.returnCountryCode().equals("pa") || session.returnCountryCode().equals("ec")) {
            if (session.getUserHash() == null) {
                // Passing true as replaceEntry overwrites index 1 of the guest list (no user hash)
                // or of the user list, so neither list grows.
                updateCityLabel(false, true);
            } else {
                updateCityLabel(true, true);
            }

            if (refreshResults) {
                homeFragment.loadRestaurants("", "", null);
            }
        } else {

            if (session.getUserHash() == null) {
                updateCityLabel(false, true);
            } else {
                updateCityLabel(true, true);
            }

            if (refreshResults) {
                if (!session.getSelectedCity().isOddCity() && session.returnCountryCode().equals("uy") && !session.getSelectedCity().getName().equals("Montevideo")) {
                    homeFragment.loadRestaurants("", "", null);
                } else {
                    homeFragment.showHomeAddress();
                }
            }
        }

        // The menu lists were edited in place, so the adapter must be told before the drawer
        // redraws.
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Merges the session from the new intent into this activity, then picks exactly one flow in a
     * fixed order: password reset, deep link category, discount, chain without S2 criteria,
     * restaurant extra, and finally S2 chain or a normal refresh. Example: a session with both a
     * deep link category and a chain takes only the category branch. Any exception is printed and
     * swallowed, so a failure midway leaves the state set up to that point.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so later getIntent calls see this one rather than the intent
        // that first created the activity.
        setIntent(intent);

        try {

            // These resets run for every new intent, even one without a session extra.
            AppPreferences.setSearchRestosForFavorites(getApplicationContext(), false);

            searchQuery = "";

            if (homeFragment != null) {
                if (homeFragment.searchMenuItem != null) {
                    MenuItemCompat.collapseActionView(homeFragment.searchMenuItem);
                }
            }

            // All routing below needs a session extra; an intent without one stops after the
            // resets above.
            if (intent.getSerializableExtra("extra_session") != null) {
                // With a session already present, only the listed fields move from the incoming s
                // into the existing object, so references to it stay valid. The available
                // countries and tags dictionary go the other way, from the current session into s.
                if (session != null) {
                    Session s = (Session) (intent.getSerializableExtra("extra_session"));
                    s.setAvailableCuntries(session.getAvailableCuntries());
                    s.setTagsDictionary(session.getTagsDictionary());

                    session.setDeepLinkCountry(s.getDeepLinkCountry());
                    session.setDeepLinkChain(s.getDeepLinkChain());
                    session.setDeepLinkS2criteria(s.isDeepLinkS2criteria());
                    session.setDeepLinkCategory(s.getDeepLinkCategory());
                    session.setDeepLinkLanding(s.getDeepLinkLanding());
                    session.setDeepLinkRestaurant(s.getDeepLinkRestaurant());
                    session.setDeepLinkURL(s.getDeepLinkURL());
                    session.setDeepLinkCompleteURL(s.getDeepLinkCompleteURL());
                    session.setDeepLinkDiscount(s.isDeepLinkDiscount());
                    session.setViewedStampInfo(s.isViewedStampInfo());
                    session.setFilteredStamps(s.isFilteredStamps());
                    session.setUserReceivesPushOrderConfirmation(s.isUserReceivesPushOrderConfirmation());
                    session.setUserOrderNotificationSMS(s.getUserOrderNotificationSMS());
                    session.setUserMobile(s.getUserMobile());
                    session.setRecentrlyResetPassword(s.isRecentrlyResetPassword());

                    // The full user data is taken over only when the intent flags a successful
                    // checkout.
                    if (intent.getBooleanExtra("came_from_chekcout_successful", false)) {
                        session.setUserData(s);
                    }

                    // Null home address, Visanet keys or Edenred keys in s never overwrite the
                    // values already held.
                    if (s.getHomeAddress() != null) {
                        session.setHomeAddress(s.getHomeAddress());
                        session.setHomeAddressChangedInCheckoutsuccessful(s.isHomeAddressChangedInCheckoutsuccessful());
                    }

                    if (s.getVisanetKeys() != null) {
                        session.setVisanetKeys(s.getVisanetKeys());
                    }

                    if (s.getEdenredKeys() != null) {
                        session.setEdenredKeys(s.getEdenredKeys());
                    }

                } else {
                    // With no current session the incoming one is adopted as a whole.
                    session = (Session) (intent.getSerializableExtra("extra_session"));
                }

                // Read before the branch chain but used only by the restaurant branch, which runs
                // only when no category, discount or chain deep link is set.
                Restaurant r1 = (Restaurant) intent.getSerializableExtra("extra_restaurant");

                // The reset flag is cleared before the login screen opens, so this redirect
                // happens once; the screen starts with request code 10.
                if (session.isRecentrlyResetPassword()) {
                    session.setRecentrlyResetPassword(false);
                    Intent intent0 = new Intent(HomeActivity.this, UserLoginRegisterUserInterface.class);
                    intent0.putExtra("extra_session", session);
                    intent0.putExtra("register_page", "Results");
                    startActivityForResult(intent0, 10);
                } else if (session.getDeepLinkCategory() != null && !session.getDeepLinkCategory().equals("")) {

                    // After a restaurant deep link the cached categories are dropped, which sends
                    // this branch down the full init path.
                    if (deepLinkHandled) {
                        homeFragment.cachedCategoryAdapter = null;
                    }

                    // Category and discount deep links hide the cancel button, rebuild the filter
                    // buttons and reset filters before loading.
                    cancelButton.setVisibility(View.GONE);
                    setupFilterButtons();

                    resetFilters();

                    categoryModeActive = true;
                    chainModeActive = false;

                    // Without cached categories, the pending fragment tasks are cancelled so their
                    // results cannot land during the new init. The loader replaces progressLayout,
                    // and the app re-inits with an empty URL. With a cache, the matching category
                    // is selected from it directly.
                    if (homeFragment.cachedCategoryAdapter == null) {
                        if (homeFragment.searchTask != null) {
                            homeFragment.searchTask.cancel(true);
                        }
                        if (homeFragment.groupsTask != null) {
                            homeFragment.groupsTask.cancel(true);
                        }
                        if (homeFragment.deepLinkTask != null) {
                            homeFragment.deepLinkTask.cancel(true);
                        }

                        lastTaskName = "invokeAPPInit";
                        ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, lastTaskName);
                        homeFragment.resetHomeState();
                        progressLayout.setVisibility(View.GONE);

                        super.initApplicationForUrl("", JSONClient.DialogType.NONE);
                    } else {
                        int foundIndex = 0;
                        // Each cached name is entity-decoded and lowercased with the default
                        // locale before the equals check, so the deep link value must already be
                        // lowercase to match; with several matches the last index is kept.
                        for (int i1 = 0; i1 < homeFragment.cachedCategoryAdapter.getCount(); i1++) {
                            if (CardImageUtils.DecodeEntity(homeFragment.cachedCategoryAdapter.getItem(i1).getName()).toLowerCase(Locale.getDefault()).equals(session.getDeepLinkCategory())) {
                                foundIndex = i1;
                            }
                        }

                        if (foundIndex != 0) {
                            selectCategory(homeFragment.cachedCategoryAdapter, foundIndex);
                        }
                    }
                } else if (session.isDeepLinkDiscount()) {

                    // Prepares exactly like the category branch; only the cached path differs,
                    // filtering by discount instead of selecting a category.
                    if (deepLinkHandled) {
                        homeFragment.cachedCategoryAdapter = null;
                    }

                    cancelButton.setVisibility(View.GONE);
                    setupFilterButtons();

                    resetFilters();

                    categoryModeActive = true;
                    chainModeActive = false;

                    if (homeFragment.cachedCategoryAdapter == null) {
                        if (homeFragment.searchTask != null) {
                            homeFragment.searchTask.cancel(true);
                        }
                        if (homeFragment.groupsTask != null) {
                            homeFragment.groupsTask.cancel(true);
                        }
                        if (homeFragment.deepLinkTask != null) {
                            homeFragment.deepLinkTask.cancel(true);
                        }

                        lastTaskName = "invokeAPPInit";
                        ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, lastTaskName);
                        progressLayout.setVisibility(View.GONE);
                        homeFragment.resetHomeState();

                        super.initApplicationForUrl("", JSONClient.DialogType.NONE);
                    } else {
                        // Scans the loaded restaurants for any discount above zero. The switch is
                        // turned on, the refine filters applied and the panel hidden only if at
                        // least one restaurant qualifies. Otherwise the list stays unfiltered.
                        boolean hasDiscount = false;
                        for (Restaurant r : homeFragment.restaurants) {
                            if (r.getDiscount() > 0)
                                hasDiscount = true;
                        }

                        if (hasDiscount) {
                            discountSwitch.setChecked(true);
                            applyRefineFilters();
                            hideRefinePanel();
                        }
                    }
                } else if (session.getDeepLinkChain() != null && !session.getDeepLinkChain().equals("") && !session.isDeepLinkS2criteria()) {
                    // A chain deep link without S2 criteria stops app init, search and group tasks
                    // first, so only the chain groups loaded below fill the list.
                    chainDeepLinkPending = false;

                    cancelButton.setVisibility(View.GONE);
                    setupFilterButtons();

                    categoryModeActive = false;
                    chainModeActive = true;

                    if (appInitTask != null) {
                        appInitTask.cancel(true);
                    }
                    if (homeFragment.searchTask != null) {
                        homeFragment.searchTask.cancel(true);
                    }
                    if (homeFragment.groupsTask != null) {
                        homeFragment.groupsTask.cancel(true);
                    }
                    if (homeFragment.googleApiClient.isConnecting()) {
                        homeFragment.googleApiClient.disconnect();
                    }

                    homeFragment.loadRestaurantGroups();
                } else if (r1 != null) {
                    // Marks that a restaurant deep link was handled, which affects the next
                    // category or discount deep link.
                    deepLinkHandled = true;

                    cancelButton.setVisibility(View.GONE);
                    setupFilterButtons();
                    // With no list loaded yet, running work is cancelled and the restaurant is
                    // fetched by link. Otherwise a one-restaurant search result is built from r1
                    // and passed straight to onSearchResults without a network call.
                    if (homeFragment.restaurants == null) {
                        if (appInitTask != null) {
                            appInitTask.cancel(true);
                        }

                        if (homeFragment.searchTask != null) {
                            homeFragment.searchTask.cancel(true);
                        }
                        if (homeFragment.groupsTask != null) {
                            homeFragment.groupsTask.cancel(true);
                        }
                        if (homeFragment.googleApiClient.isConnecting()) {
                            homeFragment.googleApiClient.disconnect();
                        }
                        homeFragment.loadRestaurantByLink();
                    } else {
                        ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "onnewintent");
                        homeFragment.pendingResults = new RestaurantGroups();
                        SearchRestaurantsResult r = RestaurantFilters.buildSearchResult(r1, this.getResources().getString(R.string.search_result_title), session.returnCountryCode());
                        // The old list object is emptied before the field is pointed at the new
                        // result's list.
                        homeFragment.restaurants.clear();
                        homeFragment.restaurants = r.getRestaurants();

                        homeFragment.onSearchResults(r);
                    }
                } else {
                    // Every path below clears the waiting-new-intent flag before continuing.
                    AppPreferences.setWaitingNewIntent(getApplicationContext(), false);

                    // A chain deep link with S2 criteria starts from an empty group list and goes
                    // through routeStart instead of loadRestaurantGroups.
                    if (session.getDeepLinkChain() != null && !session.getDeepLinkChain().equals("") && session.isDeepLinkS2criteria()) {
                        chainDeepLinkPending = false;

                        cancelButton.setVisibility(View.GONE);
                        setupFilterButtons();

                        categoryModeActive = false;
                        chainModeActive = true;

                        homeFragment.restaurantGroups = new ArrayList<>();
                        progressLayout.setVisibility(View.GONE);
                        ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "restogroup");

                        routeStart();
                    } else {
                        boolean refreshResults = false;

                        // Only an explicit "new_search" extra set to true asks for refreshed
                        // results.
                        if (intent.getBooleanExtra("new_search", false)) {
                            refreshResults = true;
                        }

                        // Both lists are emptied before buildMenuItems rebuilds them, so entries
                        // are not added twice.
                        guestMenuItems.clear();
                        userMenuItems.clear();

                        buildMenuItems();

                        // The user-mode drawer adapter is built only when a user hash exists.
                        if (session.getUserHash() != null) {
                            setupListAdapter();
                        }

                        restoreFavorites();

                        // Replaces index 1 of the user list with the label for the current country
                        // and city.
                        updateCityLabel(true, true);

                        if (session.isHomeAddressChangedInCheckoutsuccessful() && session.getHomeAddress() != null && homeFragment != null) {

                            // The flag is cleared first, so this address-change handling runs once
                            // per checkout.
                            session.setHomeAddressChangedInCheckoutsuccessful(false);

                            homeFragment.refreshRestaurants(false, false);
                            progressLayout.setVisibility(View.GONE);

                            if (homeFragment.restaurantGroups == null) {
                                homeFragment.restaurantGroups = new ArrayList<>();
                            }

                            // Called with false so it only switches the city and label; the
                            // branches below choose how to load.
                            applyHomeAddressCity(false);

                            if (session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("mx") || session.returnCountryCode().equals("pa") || session.returnCountryCode().equals("ec")) {
                                homeFragment.resetHomeState();
                                homeFragment.loadRestaurants("", "", null);
                            } else {
                                if (session.returnCountryCode().equals("uy") && !session.getSelectedCity().getName().equals("Montevideo")) {
                                    // For a Uruguayan city other than Montevideo the search is set
                                    // to use the user's addresses before reloading.
                                    AppPreferences.setSearchRestosForMyAddresses(getApplicationContext(), true);
                                    homeFragment.resetHomeState();

                                    homeFragment.loadRestaurants("", "", null);
                                } else {
                                    // Coordinates count only when both are non-null and neither is
                                    // the string "0.0" or "0". Example: a latitude of "0" clears
                                    // the home address and falls back to a current-location
                                    // search.
                                    if (session.getHomeAddress().getLatitude() != null && session.getHomeAddress().getLongitude() != null && !session.getHomeAddress().getLatitude().equals("0.0") && !session.getHomeAddress().getLongitude().equals("0.0") && !session.getHomeAddress().getLatitude().equals("0") && !session.getHomeAddress().getLongitude().equals("0")) {
                                        homeFragment.showHomeAddress();
                                    } else {
                                        session.setHomeAddress(null);
                                        AppPreferences.setSearchRestosForCurrentLocation(getApplicationContext(), true);

                                        homeFragment.reloadHome(false);
                                    }
                                }
                            }
                        } else if (refreshResults) {
                            // A new search clears the entered street and reloads through
                            // applyHomeAddressCity with refresh enabled.
                            progressLayout.setVisibility(View.GONE);
                            homeFragment.refreshRestaurants(false, false);

                            session.setEnteredStreet(null);
                            applyHomeAddressCity(true);

                        } else if (AppPreferences.isOnActivityCreatedHome(getApplicationContext()) && homeFragment != null) {
                            // The first-open flag is cleared before loading, so this path runs
                            // once after the activity is created.
                            AppPreferences.setOnActivityCreatedHome(getApplicationContext(), false);
                            homeFragment.loadRestaurants();
                        } else if (homeFragment != null) {
                            // Default path: no new search and no address change, so results come
                            // from the current location.
                            progressLayout.setVisibility(View.GONE);
                            homeFragment.refreshRestaurants(false, false);

                            searchByMyLocation(true);
                        }
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Applies favorite changes saved in preferences to the rows already shown, then refreshes the
     * adapter. The stored flag is cleared before the loop, so the changes are applied once even if
     * the loop throws. Each stored pair holds a restaurant id and its favorite state. Rows whose
     * item reports getSelected true are left untouched.
     */
    public void restoreFavorites() {
        try {
            if (AppPreferences.isFavorite(getApplicationContext())) {
                AppPreferences.setFavorite(getApplicationContext(), false);
                ArrayList<Pair<Long, Boolean>> favorites = AppPreferences.getFavorites(getApplicationContext());
                if (favorites != null) {
                    for (int i = 0; i < favorites.size(); i++) {
                        for (int i1 = 0; i1 < homeFragment.restaurantGroups.size(); i1++) {
                            if (!homeFragment.restaurantAdapter.getAllItems().get(i1).getSelected()) {
                                if (homeFragment.restaurantAdapter.getAllItems().get(i1).getRestaurant().getId().equals(favorites.get(i).getFirst())) {
                                    homeFragment.restaurantAdapter.getAllItems().get(i1).getRestaurant().setFavorite(favorites.get(i).getSecond());
                                }
                            }
                        }
                    }
                }
                homeFragment.restaurantAdapter.refreshFavorites();
                homeFragment.restaurantAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the shared session, search text, flags and last location so the screen can be
        // rebuilt after the process is restored.
        savedInstanceState.putSerializable("extra_session", session);
        savedInstanceState.putBoolean("deeplinking_made", deepLinkHandled);
        savedInstanceState.putSerializable("search", searchQuery);
        savedInstanceState.putBoolean("wentToCityOrCountrySelection", cityOrCountryChosen);
        // The timeout clock restarts at save time, so checkCalendarTimeout measures from this
        // moment.
        calendar = Calendar.getInstance();
        savedInstanceState.putSerializable("calendar_timeout", calendar);
        // These dialogs are removed before saving so they are not part of the saved state.
        removeDialog(78);
        removeDialog(85);
        removeDialog(99);
        removeDialog(108);
        savedInstanceState.putSerializable("navigateToOddCities", locationRequestPending);

        // putParcelable also accepts a null location, so saving works before any location is
        // known.
        savedInstanceState.putParcelable("coordinates", lastLocation);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds the logged-in drawer adapter from userMenuItems and the session's name, avatar,
     * nickname, promo text and icon, and stamp state. It then marks the restaurant adapter as
     * showing a logged user and rebinds the visible drawer rows.
     */
    private void setupListAdapter() {
        drawerAdapter = new MenuListAdapter(this, userMenuItems, session.getUserName() + " " + session.getUserLastName(), session.getUserAvatar(), screenHeight, actionBarHeight, session.getUserNickname(), this, session.getPromoButtonText(), getString(R.string.menu_stamps), session.isStampNew(), isLocationServiceEnabled(), session.getPromoButtonIcon(), robotoRegular);

        // The list view may not exist yet; the adapter is still kept in drawerAdapter for later
        // use.
        if (drawerList != null) {
            drawerList.setAdapter(drawerAdapter);
            drawerAdapter.notifyDataSetChanged();
            drawerList.invalidateViews();
        }

        if (homeFragment != null) {
            if (homeFragment.restaurantAdapter != null) {
                homeFragment.restaurantAdapter.setFavoriteEnabled(true);
                homeFragment.restaurantAdapter.notifyDataSetChanged();
            }
        }

        refreshVisibleItems();
    }

    /**
     * Applies the session's login state to the drawer before the featured products are shown:
     * with a user hash the user-mode drawer adapter is built, as onNewIntent and result code 8
     * do; a guest keeps the guest drawer.
     */
    public void applyLoginResult() {
        if (session.getUserHash() != null) {
            setupListAdapter();
        }
    }

    private void openOddCitiesMap() {
        // Set before the activity starts so the pending state is saved if the process is restored
        // while the map is open.
        locationRequestPending = true;
        Intent intentCitiesMap = new Intent(HomeActivity.this, OddCitiesMapActivity.class);
        intentCitiesMap.putExtra("extra_session", session);
        // Requires homeFragment.lastLocation to be non-null; the Pair holds latitude first, then
        // longitude.
        intentCitiesMap.putExtra("coordinates", new Pair(homeFragment.lastLocation.getLatitude(), homeFragment.lastLocation.getLongitude()));
        startActivityForResult(intentCitiesMap, 103);
    }

    /**
     * Opens the orders screen with the shared session, using request code 16; openUserFavorites
     * uses 17.
     */
    public void openUserOrders() {
        Intent intent4 = new Intent(HomeActivity.this, UserOrdersActivity.class);
        intent4.putExtra("extra_session", session);
        startActivityForResult(intent4, 16);
    }

    public void openUserFavorites() {
        Intent intent4 = new Intent(HomeActivity.this, UserFavoritesActivity.class);
        intent4.putExtra("extra_session", session);
        startActivityForResult(intent4, 17);
    }

    /**
     * Switches the home list to the device location. It first clears every deep link field, so
     * later intents do not route back into a deep link branch. It then drops the entered street,
     * home address, address and stored area id (set to -1L). The fragment's address and city
     * request flags are reset before reloadHome.
     */
    public void searchByMyLocation(boolean closeDrawer) {

        session.setDeepLinkCategory(null);
        session.setDeepLinkRestaurant(null);
        session.setDeepLinkChain(null);
        session.setDeepLinkDiscount(false);
        session.setDeepLinkS2criteria(false);

        homeFragment.cityRequested = false;

        ListLoadingAnimator.getInstance().showLoader(this, homeFragment, robotoRegular, "searchbymylocation");
        progressLayout.setVisibility(View.GONE);
        homeFragment.addressRequested = false;
        AppPreferences.setSearchRestosForCurrentLocation(this, true);
        session.setEnteredStreet(null);
        session.setHomeAddress(null);
        session.setAddress(null);
        AppPreferences.setAreaId(this, -1L);
        homeFragment.reloadHome(closeDrawer);
    }

    /**
     * Rebinds the drawer rows 200 ms later on a Handler bound to the calling thread's looper. For
     * each position from the first visible one, the adapter's getView is handed the existing child
     * view, so rows are refreshed without notifyDataSetChanged. Any exception, such as a null
     * drawerList, is printed and ignored.
     */
    public void refreshVisibleItems() {
        new android.os.Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                try {

                    int firstVisiblePosition = drawerList.getFirstVisiblePosition();

                    int lastVisiblePosition = drawerList.getCount();

                    for (int i = firstVisiblePosition; i < lastVisiblePosition; i++) {
                        // getChildAt is indexed from the first visible row, so position i maps to
                        // child i minus firstVisiblePosition.
                        View view = drawerList.getChildAt(i - firstVisiblePosition);

                        drawerList.getAdapter().getView(i, view, drawerList);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        }, 200);
    }

    /**
     * Chooses the city label by country: "mx", "ve", "pa" and "ec" each have their own string, a
     * non-odd "uy" city other than Montevideo uses the "uy" string, and anything else uses the
     * generic one. With replaceEntry the entry at index 1 is removed and the new label inserted
     * there, keeping the list length. Otherwise the label is appended. Example: user list home,
     * city, orders with code "ec" and replace mode gives home, menu_city_ec, orders.
     */
    private void updateCityLabel(boolean forUserMenu, boolean replaceEntry) {

        try {
            if (forUserMenu) {
                // With no selected city the generic label is appended, whatever replaceEntry says.
                if (session.getSelectedCity() == null) {
                    userMenuItems.add(getString(R.string.menu_city));
                } else {
                    if (session.returnCountryCode().equals("mx")) {
                        if (replaceEntry) {
                            // remove(1) needs at least two entries; on a shorter list the
                            // exception is caught and printed, and the list is left unchanged.
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city_mx));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city_mx));
                        }

                    } else if (session.returnCountryCode().equals("ve")) {
                        if (replaceEntry) {
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city_ve));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city_ve));
                        }

                    } else if (session.returnCountryCode().equals("pa")) {
                        if (replaceEntry) {
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city_pa));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city_pa));
                        }

                    } else if (session.returnCountryCode().equals("ec")) {
                        if (replaceEntry) {
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city_ec));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city_ec));
                        }

                    } else if (!session.getSelectedCity().isOddCity() && session.returnCountryCode().equals("uy") && !session.getSelectedCity().getName().equals("Montevideo")) {
                        if (replaceEntry) {
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city_uy));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city_uy));
                        }
                    } else {
                        if (replaceEntry) {
                            userMenuItems.remove(1);
                            userMenuItems.add(1, getString(R.string.menu_city));
                        } else {
                            userMenuItems.add(getString(R.string.menu_city));
                        }
                    }
                }

            } else {
                if (session.getSelectedCity() == null) {
                    guestMenuItems.add(getString(R.string.menu_city));
                } else {
                    if (session.returnCountryCode().equals("mx")) {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city_mx));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city_mx));
                        }
                    } else if (session.returnCountryCode().equals("ve")) {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city_ve));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city_ve));
                        }
                    } else if (session.returnCountryCode().equals("pa")) {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city_pa));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city_pa));
                        }
                    } else if (session.returnCountryCode().equals("ec")) {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city_ec));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city_ec));
                        }
                    } else if (!session.getSelectedCity().isOddCity() && session.returnCountryCode().equals("uy") && !session.getSelectedCity().getName().equals("Montevideo")) {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city_uy));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city_uy));
                        }
                    } else {
                        if (replaceEntry) {
                            guestMenuItems.remove(1);
                            guestMenuItems.add(1, getString(R.string.menu_city));
                        } else {
                            guestMenuItems.add(getString(R.string.menu_city));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard using the cancel button's window token; if the button or token is
     * missing, the exception is printed.
     */
    private void hideKeyboard2() {

        try {

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(cancelButton.getWindowToken(), 0);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Takes its timeout in minutes from ApiConfig.maxAttempts and converts it to milliseconds; for
     * example, 5 gives 300000 ms. If the time since calendar reaches that, all filters, sorting,
     * refine panel, keyboard and search mode are reset and the home flow restarts through
     * routeStart. Otherwise calendar is set to now, so the timeout measures the gap between calls.
     * calendar must already be set.
     */
    public void checkCalendarTimeout() {

        Calendar calendarNewTime = Calendar.getInstance();
        long mRequestTimeout = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts,
                TimeUnit.MINUTES);
        long timeDifference = calendarNewTime.getTime().getTime() - calendar.getTime().getTime();
        if (timeDifference >= mRequestTimeout) {
            selectedCategory = null;
            selectedPaymentMethod = null;

            // The filter configuration and filters are reset only when a configuration exists; the
            // selected category and payment method are cleared in either case.
            if (filterConfiguration != null) {
                filterConfiguration.resetFilterConfiguration();
                resetFilters();
            }

            Restaurant.sortBy = Restaurant.SortType.NONE;

            setupFilterButtons();

            handleBackPress();
            hideRefinePanel();
            Restaurant.sortBy = Restaurant.SortType.NONE;

            hideKeyboard();

            exitSearchMode();
            // The home flow restarts only if the fragment exists; the loader replaces
            // progressLayout before routeStart runs.
            if (homeFragment != null) {
                homeFragment.resetHomeState();
                ListLoadingAnimator.getInstance().showLoader(HomeActivity.this, homeFragment, robotoRegular, "handlecalendar");
                progressLayout.setVisibility(View.GONE);
                routeStart();
            }
        } else {
            calendar = Calendar.getInstance();
        }
    }

    /*
     * Drives the filter bar of the restaurant list screen. Three buttons open bottom panels that slide
     * in over overlayView, one at a time: orderPanel for sorting, bannerLayout for food categories and
     * emptyStateLayout for refine options. When a panel opens, its widgets are filled from the shared
     * filterConfiguration. Changes are pushed through RestaurantFilter into homeFragment, whose lists,
     * toggles, search field and banners this activity reads and writes directly. The isHomeVisible
     * flag must be raised around any programmatic change to the switches or tag toggles, because their
     * listeners would otherwise re-run filtering. Each applied category or refine filter is also
     * stored in AppPreferences and reported to GtmEventTracker along with its first three results.
     */

    /**
     * Toggles the sorting panel. The food and refine panels are forced to GONE first so that only
     * one panel shows, then orderPanel is hidden if it is visible and shown otherwise.
     */
    public void onFilterOrder(View view) {
        if (!animating) {
            bannerLayout.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.GONE);
            if (!(orderPanel.getVisibility() == View.GONE)) {
                hideFilterPanel();
            }else {
                showFilterPanel();
            }
        }
    }

    /**
     * Same pattern as onFilterOrder for emptyStateLayout, the refine panel: the food and sort
     * panels are hidden first.
     */
    public void onFilterRefine(View view) {
        if (animating) {
        } else {
            bannerLayout.setVisibility(View.GONE);
            orderPanel.setVisibility(View.GONE);
            if (!(emptyStateLayout.getVisibility() == View.GONE)) {
                hideRefinePanel();
            }else {
                showRefinePanel();
            }
        }
    }

    /**
     * Same pattern for bannerLayout, the food category panel: the refine and sort panels are
     * hidden first.
     */
    public void onFilterFood(View view) {
        if (animating) {
        } else {
            emptyStateLayout.setVisibility(View.GONE);
            orderPanel.setVisibility(View.GONE);
            if (!(bannerLayout.getVisibility() == View.GONE)) {
                hideFoodPanel();
            }else {
                showFoodPanel();
            }
        }
    }

    // Clears the selected category, payment method, sorting and refine switches
    public void resetFilters() {
        // Raised for the whole reset so that the switch and toggle changes below do not trigger
        // filtering through their listeners.
        isHomeVisible = true;
        selectedCategory = null;
        selectedPaymentMethod = null;
        // Restaurant.sortBy is static, so this resets sorting for every reader of Restaurant, not
        // only this screen.
        Restaurant.sortBy = Restaurant.SortType.NONE;
        discountSwitch.setChecked(false);
        titleView2.setTextColor(getResources().getColor(R.color.filter_option_text));
        deliverySwitch.setChecked(false);
        cityText.setTextColor(getResources().getColor(R.color.filter_option_text));

        // The payment adapter, the payment label and the tag toggles are reset only when a
        // configuration exists; the switches and their labels above are reset regardless.
        if (filterConfiguration != null) {
            filterConfiguration.resetFilterConfiguration();
            cityView.setText("");
            cityView.setVisibility(View.INVISIBLE);
            if (homeFragment != null && homeFragment.paymentAdapter != null) {
                // Every payment entry is deselected and the adapter notified, so the list redraws
                // with nothing marked.
                for (int i = 0; i < homeFragment.paymentAdapter.getCount(); i++) {
                    homeFragment.paymentAdapter.getItem(i).setSelected(false);
                }
                homeFragment.paymentAdapter.notifyDataSetChanged();
            }
            if (homeFragment != null) {
                for (int i = 0; i < homeFragment.filterChecks.size(); i++) {
                    homeFragment.filterChecks.get(i).getSecond().setChecked(false);
                    homeFragment.filterChecks.get(i).getFirst().setTextColor(getResources().getColor(R.color.filter_option_text));
                }
            }
            selectedPaymentMethod = null;
        }
        isHomeVisible = false;
    }

    /**
     * Only decides banner visibility in homeFragment. Both banners may show only when no filter is
     * active: category null or all-categories, no discount, no special tag, no payment method, no
     * online payment, and sorting null or equal to categoryNames[0]. An active filter, or a
     * non-empty deep-link chain in the session, hides both. Nothing changes when homeFragment or
     * its emptyView is null.
     */
    public void refreshClearButtons(){
        if ((filterConfiguration != null && (filterConfiguration.getCategory() == null || filterConfiguration.getCategory().getName().equals(getString(R.string.all_categories)))) && (!filterConfiguration.isDiscount()) && (!filterConfiguration.hasAnySpecialTagActivated()) && (filterConfiguration.getPmfr() == null) && (!filterConfiguration.isOnlinePayment()) && (filterConfiguration.getSortingOption() == null || filterConfiguration.getSortingOption().getName().equals(homeFragment.categoryNames[0]))) {
            if (homeFragment != null && homeFragment.emptyView != null && session.getDeepLinkChain() != null && !session.getDeepLinkChain().equals("")) {
                if (homeFragment.bannerLayout != null) {
                    homeFragment.bannerLayout.setVisibility(View.GONE);
                }
                if (homeFragment.bannerLayout2 != null) {
                    homeFragment.bannerLayout2.setVisibility(View.GONE);
                }
            } else if (homeFragment != null && homeFragment.emptyView != null) {
                // Each banner is shown only if its static count is positive; a zero count leaves
                // that banner's current visibility untouched instead of hiding it.
                if (homeFragment.bannerLayout != null && RestaurantListFragment.bannerCount > 0) {
                    homeFragment.bannerLayout.setVisibility(View.VISIBLE);
                }
                if (homeFragment.bannerLayout2 != null && RestaurantListFragment.featuredCount > 0) {
                    homeFragment.bannerLayout2.setVisibility(View.VISIBLE);
                }
            }

        }
        else if (homeFragment != null && homeFragment.emptyView != null && session.getDeepLinkChain() != null && !session.getDeepLinkChain().equals("")) {
            if (homeFragment.bannerLayout != null) {
                homeFragment.bannerLayout.setVisibility(View.GONE);
            }
            if (homeFragment.bannerLayout2 != null) {
                homeFragment.bannerLayout2.setVisibility(View.GONE);
            }
        }
        else if (homeFragment != null && homeFragment.emptyView != null) {
            if (homeFragment.bannerLayout != null) {
                homeFragment.bannerLayout.setVisibility(View.GONE);
            }
            if (homeFragment.bannerLayout2 != null) {
                homeFragment.bannerLayout2.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Opens the food panel. foodScrollDone is reset so the layout listener from selectCategory
     * re-centres the list once for this opening. The category button gets the open icon, in its
     * active variant when a specific category is filtered, plus the accent colour. The refine and
     * sort buttons get active or plain icons from filterConfiguration and the default colour.
     */
    public void showFoodPanel() {
        foodScrollDone = false;
        hideKeyboard();
        if (filterConfiguration != null && filterConfiguration.getCategory() != null && !filterConfiguration.getCategory().getName().equals(getString(R.string.all_categories))) {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food_open_active, 0, 0, 0);
        } else {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food_open, 0, 0, 0);
        }
        this.categoryButton.setTextColor(accentColor);
        if (filterConfiguration != null && (filterConfiguration.getPmfr() != null || filterConfiguration.isDiscount() || filterConfiguration.hasAnySpecialTagActivated() || filterConfiguration.isOnlinePayment())) {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine_active, 0, 0, 0);
        } else {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine, 0, 0, 0);
        }
        this.countryButton.setTextColor(defaultTextColor);

        if (filterConfiguration != null && filterConfiguration.getSortingOption() != null && !filterConfiguration.getSortingOption().getName().equals(homeFragment.categoryNames[0])) {
            this.sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active, 0, 0, 0);
        } else {
            this.sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort, 0, 0, 0);
        }
        refreshClearButtons();

        this.sortButton.setTextColor(defaultTextColor);
        // getDimension returns pixels; dividing by the resource density and multiplying by
        // displayMetrics.density converts back to pixels. For example, a 300 dp dimension at
        // density 3 gives 900 px, so on a 1920 px display the top margin is 1020 px.
        float panelHeight = display.getHeight() - (((getResources().getDimension(R.dimen.food_panel_height)) / getResources().getDisplayMetrics().density) * (displayMetrics.density));
        FrameLayout.LayoutParams rlParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width and anchored to the bottom, with its top margin at panelHeight, so the panel
        // occupies the bottom strip of the dimension's height.
        rlParams.setMargins(0, (int) panelHeight, 0, 0);
        rlParams.gravity = Gravity.BOTTOM;
        bannerLayout.setLayoutParams(rlParams);
        filterPanelOpen = true;
        // Mode 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED.
        this.drawerLayout.setDrawerLockMode(1);
        // The overlay is brought to the front before the panel, so the panel ends up stacked above
        // it.
        overlayView.setVisibility(View.VISIBLE);
        overlayView.bringToFront();

        bannerLayout.startAnimation(LayoutAnimations.getInstance().showLayoutAnimation(bannerLayout));
        bannerLayout.setVisibility(View.VISIBLE);
        bannerLayout.bringToFront();

    }

    /**
     * Closes the food panel. It resets the category button to its active or plain icon from
     * filterConfiguration, clears homeFragment.searchField, unlocks the drawer (mode 0 is
     * LOCK_MODE_UNLOCKED) and re-evaluates the banners. homeFragment must be non-null here.
     */
    public void hideFoodPanel() {
        // When filterConfiguration is null this condition is false, so the active icon is shown.
        if (filterConfiguration != null && (filterConfiguration.getCategory() == null || filterConfiguration.getCategory().getName().equals(getString(R.string.all_categories)))) {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food, 0, 0, 0);
        } else {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food_active, 0, 0, 0);
        }
        this.categoryButton.setTextColor(defaultTextColor);
        filterPanelOpen = false;
        homeFragment.searchField.setText("");
        this.drawerLayout.setDrawerLockMode(0);
        overlayView.setVisibility(View.GONE);
        bannerLayout.startAnimation(LayoutAnimations.getInstance().hideLayoutAnimation(bannerLayout));
        bannerLayout.setVisibility(View.GONE);
        refreshClearButtons();
    }

    public void onFoodCloseClick(View view) {
        hideFoodPanel();
    }

    /**
     * Routes clicks in categoryList to selectCategory. The adapter is read from the parent view
     * and cast, so it must be a CategoryAdapter.
     */
    private void bindCategoryListListener() {
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                CategoryAdapter adapter = (CategoryAdapter) parent.getAdapter();
                selectCategory(adapter, position);
            }
        });
    }

    /**
     * Applies a food category. It marks the category as the only selected entry and filters
     * through RestaurantFilter.filterByCategory. It then reports the result, stores in
     * AppPreferences whether a specific category is filtered, closes the panel and arranges the
     * re-centring scroll.
     */
    private void selectCategory(CategoryAdapter adapter, int position) {
        selectedCategory = adapter.getItem(position);
        // Choosing the all-categories entry sets no flag, makes no googleApiClient call and adds nothing
        // to categoryHistory.
        if (!selectedCategory.getName().equals(getString(R.string.all_categories))) {
            categoryChanged = true;
            googleApiClient.connect();
            String category = selectedCategory.getName();
            categoryHistory.add(selectedCategory.getName());
        }
        // Every item is cleared before the chosen one is marked, so exactly one stays selected.
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).setSelected(false);
        }

        selectedCategory.setSelected(true);
        adapter.notifyDataSetChanged();
        ArrayList<Restaurant> filteredRestaurants = RestaurantFilter.filterByCategory(HomeActivity.this, homeFragment, filterList, filterConfiguration, selectedCategory);
        // Builds bracketed lists of the first three results' ids and names. The separator goes
        // between listed entries, so five results starting with ids 4, 9 and 12 give "[4, 9, 12]".
        String restaurants = "[";
        String restaurantNames = "[";
        for (int i = 0; i < 3 && filteredRestaurants.size() > i; i++) {
            restaurants += filteredRestaurants.get(i).getId();
            restaurantNames += filteredRestaurants.get(i).getName();
            if (i < 2 && filteredRestaurants.size() > i + 1) {
                restaurants += ", ";
                restaurantNames += ", ";
            }
        }
        restaurants += "]";
        restaurantNames += "]";
        // The sorting argument is true unless no sorting option is set or its name equals the
        // sort_default string. The last argument counts featured products, and is 0 when that list
        // is null.
        GtmEventTracker.getInstance().trackShopListLoaded(
                HomeActivity.this,
                session,
                selectedCategory,
                (filterConfiguration.getSortingOption() == null || filterConfiguration.getSortingOption().getName().equals(getString(R.string.sort_default)) ? false : true),
                filteredRestaurants.size(),
                homeFragment.restaurants.size(),
                restaurants,
                restaurantNames,
                homeFragment.featuredProducts != null ? homeFragment.featuredProducts.size() : 0);

        if (selectedCategory.getName().equals(getString(R.string.all_categories))) {
            AppPreferences.setFilteredFood(getApplicationContext(), false);
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food, 0, 0, 0);
        } else {
            AppPreferences.setFilteredFood(getApplicationContext(), true);
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food_active, 0, 0, 0);
        }
        // hideFoodPanel sets the category icon again from filterConfiguration, so after closing
        // the icon follows the configuration rather than the lines just above.
        hideFoodPanel();
        scrollPosition = position;
        android.util.Log.v("clicked", String.valueOf(scrollPosition));
        if (!foodListenerAttached) {
            foodListenerAttached = true;
            // Fires on every layout of categoryList. The scroll is posted to the main looper and
            // runs only while foodScrollDone is false, which means once after each showFoodPanel.
            categoryList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    try {
                        Handler handler = new Handler(HomeActivity.this.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!foodScrollDone) {

                                    foodScrollDone = true;
                                    int listSize = categoryList.getHeight();
                                    int itemSize = (int) (30 * displayMetrics.density);
                                    // Centres the entry one past the clicked position. At density
                                    // 3 the item is 90 px, so a 900 px list places it 450 - 45 =
                                    // 405 px from the top.
                                    categoryList.setSelectionFromTop(scrollPosition + 1, (listSize / 2) - (itemSize / 2));
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    ///FILTERS
    private void showRefinePanel() {
        // Opens the refine panel after copying filterConfiguration into its widgets: the switches,
        // the tag toggles and the payment label. filterConfiguration and homeFragment must be
        // non-null, since several calls below dereference them without a check.
        filterPanelOpen = true;
        hideKeyboard();
        this.drawerLayout.setDrawerLockMode(1);
        if (filterConfiguration != null && (filterConfiguration.getPmfr() != null || filterConfiguration.isDiscount() || filterConfiguration.hasAnySpecialTagActivated() || filterConfiguration.isOnlinePayment())) {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine_open_active, 0, 0, 0);
        } else {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine_open, 0, 0, 0);
        }
        this.countryButton.setTextColor(accentColor);
        if (filterConfiguration != null && filterConfiguration.getCategory() != null && !filterConfiguration.getCategory().getName().equals(getString(R.string.all_categories))) {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food_active, 0, 0, 0);
        } else {
            this.categoryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food, 0, 0, 0);
        }
        this.categoryButton.setTextColor(defaultTextColor);

        if (filterConfiguration != null && filterConfiguration.getSortingOption() != null && !filterConfiguration.getSortingOption().getName().equals(homeFragment.categoryNames[0])) {
            this.sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_active, 0, 0, 0);
        } else {
            this.sortButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort, 0, 0, 0);
        }
        refreshClearButtons();
        this.sortButton.setTextColor(defaultTextColor);
        // Raised so that setting the switches and tag toggles to the stored values does not re-run
        // filtering through their listeners; it is lowered again before the layout work.
        isHomeVisible = true;
        if (filterConfiguration.isDiscount()) {
            discountSwitch.setChecked(true);
        } else {
            discountSwitch.setChecked(false);
        }
        if (filterConfiguration.isOnlinePayment()) {
            deliverySwitch.setChecked(true);
        } else {
            deliverySwitch.setChecked(false);
        }
        // When homeFragment.deepLinkHandled is false, titleView2 is greyed and the discount switch
        // is hidden. In the same way, gpsEnabled controls cityText and the online payment switch.
        if (!homeFragment.deepLinkHandled) {
            titleView2.setTextColor(getResources().getColor(R.color.filter_option_text_disabled));
            discountSwitch.setVisibility(View.INVISIBLE);
        } else {
            titleView2.setTextColor(getResources().getColor(R.color.filter_option_text));
            discountSwitch.setVisibility(View.VISIBLE);
        }
        if (!homeFragment.gpsEnabled) {
            cityText.setTextColor(getResources().getColor(R.color.filter_option_text_disabled));
            deliverySwitch.setVisibility(View.INVISIBLE);
        } else {
            cityText.setTextColor(getResources().getColor(R.color.filter_option_text));
            deliverySwitch.setVisibility(View.VISIBLE);
        }
        // The toggles follow getSpecialTagsActivated index by index, so filterChecks needs at
        // least as many entries. With no active tag, all of them are unchecked.
        if (filterConfiguration.hasAnySpecialTagActivated()) {
            for (int i = 0; i < filterConfiguration.getSpecialTagsActivated().size(); i++) {
                if (filterConfiguration.getSpecialTagsActivated().get(i)) {
                    homeFragment.filterChecks.get(i).getSecond().setChecked(true);
                } else {
                    homeFragment.filterChecks.get(i).getSecond().setChecked(false);
                }
            }
        } else {
            for (int i = 0; i < filterConfiguration.getSpecialTagsActivated().size(); i++) {
                homeFragment.filterChecks.get(i).getSecond().setChecked(false);
            }
        }
        isHomeVisible = false;
        // Shows the committed method's description, PT or ES according to hasCity. The label is
        // removed from layout when no method is set.
        if (filterConfiguration.getPmfr() != null) {
            if (hasCity) {
                cityView.setText(filterConfiguration.getPmfr().getDescriptionPT());
            } else {
                cityView.setText(filterConfiguration.getPmfr().getDescriptionES());
            }
            cityView.setVisibility(View.VISIBLE);
        } else {
            cityView.setVisibility(View.GONE);
        }
        overlayView.setVisibility(View.VISIBLE);
        overlayView.bringToFront();
        // Uses the same dp-to-pixel arithmetic as the food panel, with the refine dimension.
        float panelHeight = display.getHeight() - (((getResources().getDimension(R.dimen.refine_panel_height)) / getResources().getDisplayMetrics().density) * (displayMetrics.density));
        // When the session has a special tag, each activated tag name moves the top up by a 48 dp
        // row plus a 1 dp divider, each truncated separately. At density 3 that is 144 + 3 = 147
        // px per tag, so two names raise the panel by 294 px.
        if (session.getSpecialTag() != null) {
            panelHeight -= ((filterConfiguration.getSpecialTagsActivatedName().size()) * (((int) (48 * displayMetrics.density)) + ((int) (1 * displayMetrics.density))));
        }
        // Unlike the food panel this uses MATCH_PARENT height, with the top margin limiting how
        // much of the screen it covers.
        FrameLayout.LayoutParams rlParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlParams.setMargins(0, (int) panelHeight, 0, 0);
        rlParams.gravity = Gravity.BOTTOM;
        emptyStateLayout.setLayoutParams(rlParams);
        emptyStateLayout.startAnimation(LayoutAnimations.getInstance().showLayoutAnimation(emptyStateLayout));
        emptyStateLayout.setVisibility(View.VISIBLE);
        emptyStateLayout.bringToFront();
    }

    /**
     * Closes the refine panel and re-applies the committed filterConfiguration, so unsaved toggle
     * changes are reverted. A tag toggle is checked only if the activated list has the same length
     * as filterChecks and its entry is true; otherwise it is unchecked. The three RestaurantFilter
     * calls then run with isHomeVisible lowered. The whole reapplication is skipped when
     * homeFragment or its restaurants list is null.
     */
    private void hideRefinePanel() {
        isHomeVisible = true;
        if (homeFragment != null && homeFragment.restaurants != null) {
            for (int i = 0; i < homeFragment.filterChecks.size(); i++) {
                if (filterConfiguration != null && filterConfiguration.getSpecialTagsActivated().size() == homeFragment.filterChecks.size() && filterConfiguration.getSpecialTagsActivated().get(i)) {
                    homeFragment.filterChecks.get(i).getSecond().setChecked(true);
                } else {
                    homeFragment.filterChecks.get(i).getSecond().setChecked(false);
                }
            }
            isHomeVisible = false;
            RestaurantFilter.refreshRestaurantList(HomeActivity.this, homeFragment, filterList, filterConfiguration, filterConfiguration.getPmfr(), filterConfiguration.isDiscount(), filterConfiguration.isOnlinePayment());
            RestaurantFilter.applyFiltersToList(HomeActivity.this, homeFragment, filterConfiguration, filterConfiguration.getPmfr());

            // Here the pending selectedPaymentMethod is passed with a final true, whereas
            // refreshResults passes false.
            RestaurantFilter.updateRestaurantList(HomeActivity.this, homeFragment, filterList, filterConfiguration, selectedPaymentMethod, filterConfiguration.isDiscount(), filterConfiguration.isOnlinePayment(), true);

        }

        // Plain icon when nothing refine-related is active, active icon otherwise. With
        // filterConfiguration null neither branch runs and the icon is left as it is.
        if (filterConfiguration != null && !filterConfiguration.isDiscount() && filterConfiguration.getPmfr() == null && !filterConfiguration.hasAnySpecialTagActivated() && !filterConfiguration.isOnlinePayment()) {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine, 0, 0, 0);
        } else if (filterConfiguration != null && ((filterConfiguration.isDiscount()) || (filterConfiguration.getPmfr() != null || filterConfiguration.hasAnySpecialTagActivated() || filterConfiguration.isOnlinePayment()))) {
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine_active, 0, 0, 0);
        }
        this.countryButton.setTextColor(defaultTextColor);
        filterPanelOpen = false;
        this.drawerLayout.setDrawerLockMode(0);
        overlayView.setVisibility(View.GONE);
        emptyStateLayout.startAnimation(LayoutAnimations.getInstance().hideLayoutAnimation(emptyStateLayout));
        emptyStateLayout.setVisibility(View.GONE);
        refreshClearButtons();
    }

    /**
     * Commits the refine panel. The filters are applied first, and hideRefinePanel then re-syncs
     * the widgets from filterConfiguration.
     */
    public void onApplyRefineClick(View view) {
        applyRefineFilters();
        hideRefinePanel();
    }

    /**
     * Runs RestaurantFilter.filterRestaurants with the pending payment method and the session's
     * new-categories setting, and reports the first three results the same way selectCategory
     * does. It then stores the refine state in AppPreferences and the session and sets the
     * countryButton icon.
     */
    private void applyRefineFilters() {
        ArrayList<Restaurant> filteredRestaurants = RestaurantFilter.filterRestaurants(HomeActivity.this, homeFragment, categoryList, filterConfiguration, selectedPaymentMethod, session.hasNewCategoriesEnabled());
        String restaurants = "[";
        String restaurantNames = "[";
        for (int i = 0; i < 3 && filteredRestaurants.size() > i; i++) {
            restaurants += filteredRestaurants.get(i).getId();
            restaurantNames += filteredRestaurants.get(i).getName();
            if (i < 2 && filteredRestaurants.size() > i + 1) {
                restaurants += ", ";
                restaurantNames += ", ";
            }
        }
        restaurants += "]";
        restaurantNames += "]";
        GtmEventTracker.getInstance().trackShopListLoaded(
                getApplicationContext(),
                session,
                selectedCategory,
                (filterConfiguration.getSortingOption() == null || filterConfiguration.getSortingOption().getName().equals(getString(R.string.sort_default)) ? false : true),
                filteredRestaurants.size(),
                homeFragment.restaurants.size(),
                restaurants,
                restaurantNames,
                homeFragment.featuredProducts != null ? homeFragment.featuredProducts.size() : 0);
        if (filterConfiguration.getPmfr() == null && !filterConfiguration.isDiscount() && !filterConfiguration.hasAnySpecialTagActivated() && !filterConfiguration.isOnlinePayment()) {
            if (Build.VERSION.SDK_INT >= 16) {
                // With no refine filter active, addressLabel gets a fixed width of 225 times
                // density, right of categoryLabel as setupFilterButtons places it. The cast
                // truncates density first, so at 2.625 the width is 2 × 225 = 450 px. Both
                // branches change the layout params only on API 16 or later.
                android.widget.RelativeLayout.LayoutParams rlParams = new android.widget.RelativeLayout.LayoutParams((int) displayMetrics.density * 225, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
                rlParams.addRule(android.widget.RelativeLayout.RIGHT_OF, categoryLabel.getId());
                addressLabel.setLayoutParams(rlParams);
            }
            AppPreferences.setFilteredDiscount(this, false);
            AppPreferences.setFilteredPayment(this, false);
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine, 0, 0, 0);
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                android.widget.RelativeLayout.LayoutParams rlParams = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rlParams.addRule(android.widget.RelativeLayout.RIGHT_OF, categoryLabel.getId());
                addressLabel.setLayoutParams(rlParams);
            }
            if (filterConfiguration.isDiscount()) {
                AppPreferences.setFilteredDiscount(this, true);
            } else {
                AppPreferences.setFilteredDiscount(this, false);
            }
            if (filterConfiguration.getPmfr() == null) {
                AppPreferences.setFilteredPayment(this, false);
            } else {
                AppPreferences.setFilteredPayment(this, true);
            }
            // The session's stamps flag becomes true when any activated tag is named "stamp". It
            // is rewritten only when some tag is active. An exception from the lookups, for
            // example from lists of unequal length, is printed and leaves the flag as it was.
            try {
                if (filterConfiguration.hasAnySpecialTagActivated()) {
                    boolean hasStamps = false;
                    for (int i = 0; i < filterConfiguration.getSpecialTagsActivated().size(); i++) {
                        hasStamps = (filterConfiguration.getSpecialTagsActivated().get(i) && filterConfiguration.getSpecialTagsActivatedName().get(i).equals("stamp")) || hasStamps;
                    }
                    if (hasStamps) {
                        session.setFilteredStamps(true);
                    } else {
                        session.setFilteredStamps(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.countryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refine_active, 0, 0, 0);
        }
        // The search field is cleared so the filtered list is not narrowed further by stale search
        // text.
        homeFragment.searchField.setText("");
    }

    /**
     * Closes the refine panel without applying. The pending payment method is put back to the
     * committed one, and hideRefinePanel restores the toggles from filterConfiguration.
     */
    public void onRefineCloseClick(View view) {
        if (filterConfiguration.getPmfr() == null) {
            selectedPaymentMethod = null;
        } else {
            selectedPaymentMethod = filterConfiguration.getPmfr();
        }
        hideRefinePanel();
    }

    // The switches are ignored while their state is being set programmatically
    public void onDiscountToggled(boolean on) {
        // Passes the other switch's current state, so the two refine switches are always filtered
        // together.
        if (!isHomeVisible) {
            RestaurantFilter.refreshRestaurantList(HomeActivity.this, homeFragment, filterList, filterConfiguration, selectedPaymentMethod, on, deliverySwitch.isChecked());
        }
    }

    public void onOnlinePaymentToggled(boolean on) {
        if (!isHomeVisible) {
            RestaurantFilter.refreshRestaurantListAlt(HomeActivity.this, homeFragment, filterList, filterConfiguration, selectedPaymentMethod, discountSwitch.isChecked(), on);
        }
    }

    /**
     * Adds one listener to each tag toggle. Each listener re-filters only when homeFragment.marks
     * is non-empty and restaurants are loaded. Entries added to filterChecks after this runs get
     * no listener.
     */
    public void bindSpecialTagListeners() {
        if (homeFragment.filterChecks.size() > 0) {
            for (int i = 0; i < homeFragment.filterChecks.size(); i++) {
                homeFragment.filterChecks.get(i).getSecond().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (homeFragment.marks.size() > 0 && homeFragment.restaurants != null) {
                            refreshResults();
                        }
                    }
                });
            }
        }
    }

    /**
     * Skipped while isHomeVisible is raised, which is how the programmatic toggle changes in
     * showRefinePanel and hideRefinePanel avoid triggering it.
     */
    public void refreshResults() {
        if (!isHomeVisible) {
            RestaurantFilter.updateRestaurantList(HomeActivity.this, homeFragment, filterList, filterConfiguration, selectedPaymentMethod, discountSwitch.isChecked(), deliverySwitch.isChecked(), false);
        }
    }

//PAYMENT METHODS

    public void onSeePaymentMethodsClick(View view) {
        // Opens the payment method list in bannerContainer with the matching entry selected. The
        // pending selectedPaymentMethod takes priority over the committed getPmfr(); entries are
        // compared by getDescriptionES and all others are deselected. If several entries match,
        // retryCount keeps the last one; if none match, no scroll is arranged.
        boolean foundSelectedPayment = false;
        // Cleared so that the scroll listener acts once for this opening.
        isSearchActive = false;
        if (selectedPaymentMethod != null) {
            for (int i = 0; i < homeFragment.paymentAdapter.getPaymentMethods().size(); i++) {
                if (selectedPaymentMethod.getDescriptionES().equals(homeFragment.paymentAdapter.getPaymentMethods().get(i).getDescriptionES())) {
                    homeFragment.paymentAdapter.getPaymentMethods().get(i).setSelected(true);
                    retryCount = i;
                    foundSelectedPayment = true;
                } else {
                    homeFragment.paymentAdapter.getPaymentMethods().get(i).setSelected(false);
                }

            }
        } else {
            for (int i = 0; i < homeFragment.paymentAdapter.getPaymentMethods().size(); i++) {
                if ((filterConfiguration.getPmfr() != null && filterConfiguration.getPmfr().getDescriptionES().equals(homeFragment.paymentAdapter.getPaymentMethods().get(i).getDescriptionES()))) {
                    homeFragment.paymentAdapter.getPaymentMethods().get(i).setSelected(true);
                    retryCount = i;
                    foundSelectedPayment = true;
                } else {
                    homeFragment.paymentAdapter.getPaymentMethods().get(i).setSelected(false);
                }
            }
        }
        homeFragment.paymentAdapter.notifyDataSetChanged();
        bannerContainer.setVisibility(View.VISIBLE);
        bannerContainer.bringToFront();
        if (foundSelectedPayment) {
            scrollToSelectedPayment(filterList);
        }
    }

    /**
     * Adds a layout listener to filterList that posts to the main looper and, while isSearchActive
     * is false, centres the row at retryCount. At density 3 the 40 dp row is 120 px, so a 1200 px
     * list places it 600 - 60 = 540 px from the top.
     */
    private void scrollToSelectedPayment(ListView list) {
        filterList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                try {
                    final Handler handler = new Handler(HomeActivity.this.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isSearchActive) {
                                isSearchActive = true;
                                int listSize = filterList.getHeight();
                                int itemSize = (int) (40 * displayMetrics.density);
                                filterList.setSelectionFromTop(retryCount, (listSize / 2) - (itemSize / 2));
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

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

    /**
     * Makes the drawer list a single-choice toggle. Header rows are ignored. Tapping the selected
     * row clears every selection, and tapping any other row leaves only that row selected and
     * records it.
     */
    private void setupPaymentMethodList() {
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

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
            if (homeFragment.paymentAdapter.getPaymentMethods().get(i).isSelected()) {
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
        drawerLayout.setDrawerLockMode(1);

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
        drawerLayout.setDrawerLockMode(0);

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
        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
                    if (i < 2 && homeFragment.restaurantGroups.size() > i + 1 && !homeFragment.restaurantGroups.get(i + 1).getSelected()) {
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
                    if (homeFragment.googleApiClient.isConnected() || homeFragment.googleApiClient.isConnecting()) {
                        if (!homeFragment.googleApiClient.isConnecting()) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                    homeFragment.googleApiClient, homeFragment.locationRequest, homeFragment);
                        }
                    } else {
                        homeFragment.locating = false;
                        homeFragment.googleApiClient.connect();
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

    /*
     * Runs the home screen's navigation drawer: a tap on a drawer row is matched against localized
     * menu labels, and the activity opens the matching screen, dialog or chat. Nearly every branch
     * closes the drawer first and posts the real navigation 450 ms later on a Handler. The branches
     * read and update the shared session, and some write the pending-action preference. Most menu
     * branches also set listLocked. The drawer listener uses listLocked on close to decide whether
     * to re-enable the restaurant list, which it disables while the drawer is open.
     */

	/**
	 * Picks an action by comparing the tapped label with menu strings in a fixed else-if order;
	 * the first equal label wins. An unmatched label does nothing beyond the preference reset.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String action = drawerAdapter.getItem(position);
			// Every tap resets the pending action to "None". The city-dependent branches overwrite
			// it with a menu label only when no saved city exists.
			AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), "None");
			if(action.equals(getString(R.string.menu_near_me))) {
								
				// reset deep links
				session.setDeepLinkCategory(null);
				session.setDeepLinkRestaurant(null);	
				session.setDeepLinkChain(null);
				session.setDeepLinkDiscount(false);
				session.setDeepLinkS2criteria(false);				

				AnalyticsTracker.getInstance().trackGpsLocation(getApplicationContext());			
				drawerLayout.closeDrawers();	
				// The delay gives the drawer time to close before the next screen starts. The
				// Handler is created on the UI thread, so the Runnable also runs there.
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			searchByMyLocation(true);
		        		}
		        	}, 450L);
			}
			else if(action.equals(getString(R.string.menu_search_city))) {
				AnalyticsTracker.getInstance().trackManualLocation(getApplicationContext());
				listLocked = true;
				drawerLayout.closeDrawers();	
				
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			// With no saved city, records the requested action and opens the city
		        			// picker instead. Otherwise the session is seeded from the saved city,
		        			// and its country, only if the session has no city yet, and the
		        			// session's city is then used.
		        			if(AppPreferences.getCity(getApplicationContext()) == null) {
		        				AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), getString(R.string.menu_search_city));
		        				openSelectCity(true);
		        			}
		        			else {
		        				if(session.getSelectedCity() == null) {
		        					session.setSelectedCity(AppPreferences.getCity(getApplicationContext()));
		        	    			session.setSelectedCountry(AppPreferences.getCity(getApplicationContext()).getCountry());
		        				}
		        				
		        				openSearchByCity(session.getSelectedCity());				
		        			}	
		        			
		        			
		        		}
		        	}, 450L);
			}
			else if(action.equals(getString(R.string.menu_browse_city)) || action.equals(getString(R.string.menu_browse_city_alt)) || action.equals(getString(R.string.menu_browse_restaurants)) || action.equals(getString(R.string.menu_browse_home)) || action.equals(getString(R.string.menu_browse_results))) {
				AnalyticsTracker.getInstance().trackManualLocation(getApplicationContext());
				listLocked = true;
				drawerLayout.closeDrawers();				
				
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			if(AppPreferences.getCity(getApplicationContext()) == null) {
		        				AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), getString(R.string.menu_search_city));
		        				openSelectCity(true);
		        			}
		        			else {
		        				if(session.getSelectedCity() == null) {
		        					session.setSelectedCity(AppPreferences.getCity(getApplicationContext()));
		        	    			session.setSelectedCountry(AppPreferences.getCity(getApplicationContext()).getCountry());
		        				}
		        				
		        				openSelectCity2(false);
		        			}
		        		}
		        	}, 450L);
			}

			else if(action.equals(getString(R.string.menu_login_register))) {
				listLocked = true;
				drawerLayout.closeDrawers();					
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			if(AppPreferences.getCity(getApplicationContext()) == null) {
		        				AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), getString(R.string.menu_login_register));
		        				openSelectCity(true);
		        			}
		        			else {
		        				if(session.getSelectedCity() == null) {
		        					session.setSelectedCity(AppPreferences.getCity(getApplicationContext()));
		        	    			session.setSelectedCountry(AppPreferences.getCity(getApplicationContext()).getCountry());
		        				}
		        				
		        				// Open Account Login/Register/Skip
		    					Intent i = new Intent(HomeActivity.this, UserLoginRegisterUserInterface.class);
		    					// The session travels as an extra. Request code 10 lets this login
		    					// result be told apart from the account screen's code 20.
		    					i.putExtra("extra_session", session);	
		    					i.putExtra("register_page", "Results");
		    					startActivityForResult(i, 10);			
		        			}	      			
		        		}
		        	}, 450L);
			}				
			else if(action.equals(getString(R.string.menu_my_addresses))) {
				listLocked = true;
				drawerLayout.closeDrawers();					
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			openMyAddresses();
		        		}
		        	}, 450L);
			}				
			else if(action.equals(getString(R.string.menu_my_orders))) {
				listLocked = true;
				drawerLayout.closeDrawers();	

				// For the country codes "co", "ec" and "pe", dialog 99 is shown at once while the
				// drawer closes, and the orders screen is not opened.
				if(session.returnCountryCode().equals("co") || session.returnCountryCode().equals("ec") || session.returnCountryCode().equals("pe")) {
					showDialog(99);
				}
				else {	
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							openUserOrders();
						}
					}, 450L);
				}
			}				
			else if(action.equals(getString(R.string.menu_favorites))) {
				listLocked = true;
				drawerLayout.closeDrawers();	

				// This check needs a selected city with a country before reading the country code.
				// With no city or country, favorites always opens after the delay.
				if(session.getSelectedCity() != null && session.getSelectedCity().getCountry() != null && (session.returnCountryCode().equals("co") || session.returnCountryCode().equals("ec") || session.returnCountryCode().equals("pe"))) {
					showDialog(99);
				}
				else {	
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							openUserFavorites();
						}
					}, 450L);
				}
			}
			else if(action.equals(getString(R.string.menu_stamps))) {
				listLocked = true;
				drawerLayout.closeDrawers();					
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			openStamps();
		        		}
		        	}, 450L);
			}				
			else if(action.equals(getString(R.string.menu_my_account)) && getResources().getBoolean(R.bool.feed3)) {
				listLocked = true;
				drawerLayout.closeDrawers();

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(HomeActivity.this, UserAccountActivity.class);
						i.putExtra("extra_session", session);		
						startActivityForResult(i, 20);	
					}
				}, 450L);
			}				
			else if(action.equals(getString(R.string.menu_chat))) {
				listLocked = true;
				drawerLayout.closeDrawers();				
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			// A non-empty user hash selects the prefilled path. The nickname is
		        			// preferred as the visitor name, otherwise first name plus a space
		        			// plus last name is used. A missing mobile is sent as "".
		        			if(session.getUserHash() != null && !session.getUserHash().equals("")) {
		        				VisitorInfo vi = null;
		        				if(session.getUserNickname() != null && !session.getUserNickname().equals("")) {
		    						if(session.getUserMobile() != null && !session.getUserMobile().equals("")) {
		    							vi = new VisitorInfo.Builder()
		    							.phoneNumber(session.getUserMobile())
		    							.email(session.getUserEmail())
		    							.name(session.getUserNickname())
		    							.build();
		    						}
		    						else {
		    							vi = new VisitorInfo.Builder()
		    							.phoneNumber("")
		    							.email(session.getUserEmail())
		    							.name(session.getUserNickname())
		    							.build();
		    						}
		    					}
		    					else {
		    						if(session.getUserMobile() != null && !session.getUserMobile().equals("")) {
		    							vi = new VisitorInfo.Builder()
		    							.phoneNumber(session.getUserMobile())
		    							.email(session.getUserEmail())
		    							.name(session.getUserName() + " " + session.getUserLastName())
		    							.build();	
		    						}
		    						else {
		    							vi = new VisitorInfo.Builder()
		    							.phoneNumber("")
		    							.email(session.getUserEmail())
		    							.name(session.getUserName() + " " + session.getUserLastName())
		    							.build();
		    						}
		    					}

		    					// The chat screen is tracked before ZopimChat is configured and
		    					// started, on both the logged-in and guest paths.
		    					Pair<String, String> pair = ActivityScreenMapper.getScreenForActivity("ChatActivity");
		    					GtmEventTracker.getInstance().trackScreenOpened(getApplicationContext(), session, pair.first(), pair.second());
		    					
		    					ZopimChat.setVisitorInfo(vi);
		    					
		    					// All five pre-chat fields are required even when visitor info was
		    					// prefilled above.
		    					PreChatForm preChatForm = new PreChatForm.Builder()
		    					.name(PreChatForm.Field.REQUIRED)
		    					.email(PreChatForm.Field.REQUIRED)
		    					.phoneNumber(PreChatForm.Field.REQUIRED)
		    					.department(PreChatForm.Field.REQUIRED)
		    					.message(PreChatForm.Field.REQUIRED)
		    					.build();
		    					
		    					ZopimChat.SessionConfig config = new ZopimChat.SessionConfig()
		    					.preChatForm(preChatForm)
		    					.department(HomeActivity.this.getString(R.string.chat_department));
		    					
		    					ZopimChatActivity.startActivity(HomeActivity.this, config);
		        				
		        			}
		        			else {

		    					Pair<String, String> pair = ActivityScreenMapper.getScreenForActivity("ChatActivity");
		    					GtmEventTracker.getInstance().trackScreenOpened(getApplicationContext(), session, pair.first(), pair.second());	
		    					
		    					// Guests get an empty VisitorInfo in place of any earlier one.
		    					ZopimChat.setVisitorInfo(new VisitorInfo.Builder().build());
		    					
		    					PreChatForm preChatForm = new PreChatForm.Builder()
		    					.name(PreChatForm.Field.REQUIRED)
		    					.email(PreChatForm.Field.REQUIRED)
		    					.phoneNumber(PreChatForm.Field.REQUIRED)
		    					.department(PreChatForm.Field.REQUIRED)
		    					.message(PreChatForm.Field.REQUIRED)
		    					.build();
		    					
		    					ZopimChat.SessionConfig config = new ZopimChat.SessionConfig()
		    					.preChatForm(preChatForm)
		    					.department(HomeActivity.this.getString(R.string.chat_department));
		    					
		    					ZopimChatActivity.startActivity(HomeActivity.this, config);
		        			}
		        		}
		        	}, 450L);				
			}
			else if(action.equals(session.getPromoButtonText()) && !session.getPromoButtonText().equals("")) {
				listLocked = true;
				drawerLayout.closeDrawers();					
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			// Open Promotions
		    				Intent i = new Intent(HomeActivity.this, PromotionsActivity.class);
		    				i.putExtra("extra_session", session);			
		    				startActivity(i);
		        		}
		        	}, 450L);				
			}	
			else if(action.equals(getString(R.string.menu_help))) {
				// Help does not set listLocked, so the restaurant list is re-enabled when the
				// drawer closes, and dialog 62 is shown after the delay.
				drawerLayout.closeDrawers();					
				new Handler().postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		    				showDialog(62);
		        		}
		        	}, 450L);				
			}
		}
	}

	/**
	 * Forwards every drawer event to drawerToggle so the action-bar toggle stays in sync. It also
	 * adds the open/close side effects on drawerOpen, the list and the banner.
	 */
	public class DrawerToggleListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerOpened(View drawerView) {
			drawerOpen = true;
			drawerToggle.onDrawerOpened(drawerView);	
			// Raises the drawer list above its siblings so it draws on top while open.
			drawerList.bringToFront();
			
			if(homeFragment.getListView() != null) {
				homeFragment.getListView().setEnabled(false);
			}
			
			// A banner container still INVISIBLE at open time gets its slide-in here.
			if(bannerContainer2.getVisibility() == View.INVISIBLE) {
				slideInPanel();
			}
		}

		@Override
		public void onDrawerClosed(View view) {
			drawerOpen = false;
			drawerToggle.onDrawerClosed(view);
			// Re-enables the list only if no menu branch set listLocked. Closing the drawer by
			// swipe, without a selection, restores it.
			if(!listLocked && homeFragment.getListView() != null) {
				homeFragment.getListView().setEnabled(true);
			}
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// Passing the offset lets the toggle animate in proportion to how far the drawer is
			// open.
			drawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			drawerToggle.onDrawerStateChanged(newState);
		}
	}

    /**
     * List fragment for the home screen; it gets the location, runs the restaurant, city, address,
     * favourite and log tasks, and drives the banner and featured pagers in its list header.
     */
    public static class RestaurantListFragment extends SwipeFragment2 implements AbsListView.OnScrollListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener, BannerDisplayListener, ServerCitiesCallback, LocationFinder.LocationCallback, RestaurantListeners.RestaurantListener, IndexListeners.IndexListener {

        /**
         * Static page counts read by the two pager adapters and by the end-of-list checks in the
         * page listeners, shared by every instance of this fragment.
         */
        private static int bannerCount = 0;
        /**
         * Static, so every fragment instance shares the page count that bounds the featured
         * pager's bounce.
         */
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
        /**
         * Current page of the banner pager; bannerScroller changes it by one per run and pushes it
         * to the pager.
         */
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
        /**
         * Set by the location task from the Location it obtains; later reads see the most recent
         * value.
         */
        Location lastLocation;
        /**
         * Fallback copy, moved into the session by BannerPageFragment when the session holds no
         * banner list yet.
         */
        ArrayList<Banner> banners;
        /**
         * onSearchResults walks this list to collect marks and flags, and refreshRestaurantList
         * checks whether it is non-empty to decide the button and menu state.
         */
        public ArrayList<Restaurant> restaurants;
        /**
         * List rows; the sorting handler reads the first up to three for analytics, using their
         * restaurant and selected flag.
         */
        public ArrayList<RestaurantListItem> restaurantGroups;
        /**
         * Replaced with a new, empty RestaurantGroups at the start of every usable search
         * callback.
         */
        RestaurantGroups pendingResults;
        public int selectedIndex = 0;
        public CategoryAdapter categoryAdapter;
        /**
         * Built from the same category list as categoryAdapter, with the same selection applied,
         * so a refresh can restore the list without rebuilding it.
         */
        public CategoryAdapter cachedCategoryAdapter;
        boolean locating = false;
        boolean locationEnabled = false;
        /**
         * Starts at 0; loadCities stores its argument here and in cityId.
         */
        Long cachedCityId = 0L;
        /**
         * Set to true whenever a reverse-geocoding task or a server-only city search is started.
         */
        boolean cityRequested = false;
        private GetCitiesTask citiesTask;
        private GoogleFindCountryTask countryTask;
        /**
         * The three running tasks are kept so the next load can cancel them before starting
         * another.
         */
        private SearchRestaurantsTask searchTask;
        private GetSavedAddressTask savedAddressTask;
        public PaymentMethodAdapter2 paymentAdapter;
        /**
         * Second payment adapter built from the same payment list as paymentAdapter; only
         * paymentAdapter is attached to the drawer.
         */
        public PaymentMethodAdapter2 savedSession;
        /**
         * Counts reverse-geocoding failures while no restaurants are shown; at three the failure
         * handler stops retrying and opens a saved address or the city picker.
         */
        int retryCount = 0;
        private UpdateFavoriteTask favoriteTask;
        /**
         * True until a pager is dragged and again when it reports scroll state 0 or a result is
         * shown; pull to refresh reloads only while it is true, and an accepted refresh clears it.
         */
        boolean pagerIdle = true;
        /**
         * nextHour text of the restaurant whose reopening is currently scheduled;
         * scheduleReopenCheck sets it and cancelReopenCheck empties it.
         */
        String currentHour = "";
        /**
         * Recomputed on each search result: deepLinkHandled becomes true when any restaurant has a
         * discount above zero, and gpsEnabled when any restaurant accepts an online payment
         * method. deepLinkHandled starts false through the language default.
         */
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
        /**
         * A no-argument Handler binds to the Looper of the thread that creates the fragment.
         */
        Handler bannerHandler = new Handler();
        boolean featuredAtEnd = false;
        Handler featuredHandler = new Handler();
        String cityName2;
        /**
         * Holds the city name the list is filtered by: the second value from CityResolver, or the
         * selected city's name in loadSelectedCity.
         */
        String cityNameFilter = "";
        String searchQuery;
        String logQuery;
        private GetRestaurantGroupsTask groupsTask;
		/**
		 * Only set by selectCity, together with clearing the session's areas.
		 */
        boolean countryChanged = false;
        /**
         * The no-argument Handler binds to the looper of the thread that constructs the fragment.
         */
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
         * The fields below are package-visible or public, so the enclosing activity reads and
         * writes them directly.
         */
        public String lastSearchText = "";
        /**
         * Set to true by every search callback that gets a usable reply.
         */
        public boolean addressRequested = false;
        /**
         * Cleared as the first step of each search callback, before the response is examined, so a
         * failed reply also releases it.
         */
        public boolean isBusy = false;
        public boolean isBlocked = false;
        String lastSearch = "";
        boolean citiesLoaded = false;
        boolean countryLoaded = false;
        /**
         * When the log callback succeeds while this is true, it is cleared and city selection is
         * opened.
         */
        boolean isFilterDirty = false;
        Location currentLocation;
        AutoCompleteTextView searchField;
        Animation buttonAnimation;
        String[] categoryNames;
        /**
         * Holds the last general-search reply, assigned before its response code is checked, so it
         * also keeps replies that took the error branch.
         */
        SearchRestaurantsResult searchResult;
        /**
         * Its size goes to the shop-list tracking event, with 0 sent while it is null; it is reset
         * to null before featured products are reloaded.
         */
        ArrayList<FeaturedProduct> featuredProducts;
        RestaurantGroups groupsData;
        View rootView;
        private View headerView;
        /**
         * 300000 ms is five minutes.
         */
        static long REFRESH_INTERVAL_MS = 300000L;
        private GetSavedAddressTask addressTask;
        /**
         * Holds the sort-option adapter built by setupSortOptions, not restaurant rows.
         */
        private SortingOptionAdapter featuredAdapter;
        /**
         * Set by goToMyAddress when the country's cities must be loaded first; the cities reply
         * then applies the home address city and loads its results.
         */
        boolean firstLoad = false;
        Restaurant selectedRestaurant;
        String filterText;
        String linkText;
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
                            showFloatingButton();
                        } else {
                            ((HomeActivity) getActivity()).floatingButton.
                                    setText(getString(R.string.restaurants_opening_count, nearbyRestaurants.size()));
                            showFloatingButton();
                        }
                        // Schedules the next run only after a run has seen a non-empty list.
                        scheduleReopenCheck();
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
                    ((HomeActivity) getActivity()).drawerLayout.setDrawerLockMode(0);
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
		/**
		 * Holds the checked state requested by the last favorite toggle, stored so it outlives the
		 * setFavorite2 call.
		 */
        boolean favoriteActionPending = false;
        /**
         * Milliseconds added to every reopen delay in scheduleRefreshAt, so the refresh fires five
         * minutes after the computed opening moment.
         */
        static long reopenCheckDelay = 300000L;
        /**
         * Passed with favoriteRestaurant to the favorite tracking call; both must be set before
         * the favorite request is sent, because the callback reads them only when the reply
         * arrives.
         */
        boolean favoriteAdded;
        /**
         * Set to true on every empty-result path; the shown code never resets it to false.
         */
        public boolean noResults = false;
        /**
         * Reset to false when a chain or general search ends with no restaurants.
         */
        boolean chainSearchDone = false;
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
                    RestaurantListFragment.this.updateRestaurantList(false);
                    RestaurantListFragment.this.logEvent("GetCities", "");
                } else {
                    // The same list object is given to the selected country and to every available
                    // country whose id matches cityId (the country id loadCities stored), so later
                    // edits through one are seen through the others.
                    ArrayList<City> cities = result.getCities();
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).session.getSelectedCountry().setCities(cities);
                    for (int i = 0; i < ((HomeActivity) RestaurantListFragment.this.getActivity()).session.getAvailableCuntries().size(); i++) {
                        if (((HomeActivity) RestaurantListFragment.this.getActivity()).session.getAvailableCuntries().get(i).getId()
                                .equals(RestaurantListFragment.this.cityId)) {
                            // Each city is linked back to the matched country before the list is
                            // stored on it.
                            for (int j = 0; j < cities.size(); j++) {
                                cities.get(j)
                                        .setCountry(((HomeActivity) RestaurantListFragment.this.getActivity()).session
                                        .getAvailableCuntries().get(i));
                            }
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).session.getAvailableCuntries().get(i)
                                    .setCities(cities);
                        }
                    }
                    // Follow-ups are exclusive and run in this priority: city picker (the city was
                    // missing), then a new search (the country was resolved), then the home
                    // address city (goToMyAddress set firstLoad). For example, with isCityMissing
                    // and isCountryResolved both set, only the picker opens and isCountryResolved
                    // stays set for a later reply.
                    if (RestaurantListFragment.this.isCityMissing) {
                        RestaurantListFragment.this.isCityMissing = false;
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).openSelectCity(true);
                    } else if (RestaurantListFragment.this.isCountryResolved) {
                        RestaurantListFragment.this.isCountryResolved = false;
                        RestaurantListFragment.this.firstLoad = false;
                        RestaurantListFragment.this.selectCity();
                    } else if (RestaurantListFragment.this.firstLoad) {
                        RestaurantListFragment.this.isCountryResolved = false;
                        // Reached only when isCountryResolved was false; that flag is cleared
                        // again before the home address city is applied and its results loaded.
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).applyHomeAddressCity(true);
                    }
                }
            }

            // On a failed request the cities error is shown; none of the pending follow-up flags
            // are touched.
            @Override
            public void onFail() {
                RestaurantListFragment.this.updateRestaurantList(true);
            }

            // Token refresh for this and every other callback here re-creates the session with
            // DialogType.NONE, so nothing is shown to the user.
            @Override
            public void onRefreshToken() {
                ((HomeActivity) RestaurantListFragment.this.getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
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
                // list is restored without the error dialog, and loadRestaurants continues with
                // the regular search.
                if (result != null && result.responseCode == 0) {
                    RestaurantListFragment.this.logEvent("SearchRestos", "");
                    RestaurantListFragment.this.refreshRestaurantList(false);
                    RestaurantListFragment.this.loadRestaurants();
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
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).restoreFavorites();
                    }
                    if (RestaurantListFragment.this.restaurants.isEmpty()) {
                        if (RestaurantListFragment.this.filterMenuItem != null) {
                            RestaurantListFragment.this.filterMenuItem.setVisible(false);
                        }
                        if (RestaurantListFragment.this.searchMenuItem != null) {
                            RestaurantListFragment.this.searchMenuItem.setVisible(false);
                        }
                        RestaurantListFragment.this.noResults = true;
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).setPanelVisibility(View.VISIBLE);
                        RestaurantListFragment.this.getListView().setAdapter(null);
                        RestaurantListFragment.this.getListView().invalidate();
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).progressLayout.setVisibility(View.GONE);
                        RestaurantListFragment.this.updateBadge(0);
                        // The last argument is the caller's own tag passed to the loader; each
                        // empty-state path uses a different one.
                        ListLoadingAnimator.getInstance().hideLoader(RestaurantListFragment.this.getActivity(),
                                ((HomeActivity) RestaurantListFragment.this.getActivity()).homeFragment, false,
                                "mCallbackRestaurantByLink");
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.bringToFront();
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).bannerFrame.bringToFront();
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Filters held back while a search was in flight are applied once, before
                        // the results are drawn, and the flag is cleared first so they are not
                        // applied twice.
                        if (RestaurantListFragment.this.filtersPending) {
                            RestaurantListFragment.this.filtersPending = false;
                            RestaurantListFragment.this.applyPendingFilters();
                        }
                        // Wraps the single restaurant into a full search result using the default
                        // category label and the session's country code, so onSearchResults can treat
                        // it like any other search.
                        SearchRestaurantsResult linkResult = RestaurantFilters.buildSearchResult(result.getRestaurant(),
                                RestaurantListFragment.this.getResources().getString(R.string.defaultCategory),
                                ((HomeActivity) RestaurantListFragment.this.getActivity()).session.returnCountryCode());
                        // The cleared list is the one that held the reply's restaurant; the field
                        // then points at the list from the built result, which is what onSearchResults
                        // and later code use.
                        RestaurantListFragment.this.restaurants.clear();
                        RestaurantListFragment.this.restaurants = linkResult.getRestaurants();
                        RestaurantListFragment.this.onSearchResults(linkResult);
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).backButton.setVisibility(View.GONE);
                    }
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).drawerLayout.setDrawerLockMode(0);
                }
            }

            @Override
            public void onFail() {}

            @Override
            public void onRefreshToken() {
                ((HomeActivity) RestaurantListFragment.this.getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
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
                    RestaurantListFragment.this.logEvent("SearchRestos", "");
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).session.setDeepLinkChain("");
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).session.setDeepLinkS2criteria(false);
                    RestaurantListFragment.this.refreshRestaurantList(false);
                    RestaurantListFragment.this.loadRestaurants();
                } else {
                    // Marks the deep link as handled on the activity so the chain reply is not
                    // processed as pending again.
                    RestaurantListFragment.this.addressRequested = true;
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).deepLinkHandled = true;
                    RestaurantListFragment.this.pendingResults = new RestaurantGroups();
                    RestaurantListFragment.this.restaurants = new ArrayList<>();
                    // The fresh list made just above is replaced at once by the first chain's
                    // restaurants; a reply with no chain entries would fail at get(0).
                    RestaurantListFragment.this.restaurants = result.getRestoChainResult().get(0).getRestaurants();
                    // Search tracking runs only when the user has enabled tracking in
                    // AppPreferences; the city search and country search events are logged.
                    if (AppPreferences.isTrackingEnabled(RestaurantListFragment.this.getActivity().getApplicationContext())) {
                        AppboyTracker.logSearchCity(RestaurantListFragment.this.getActivity());
                        AppboyTracker.logSearchCountry(RestaurantListFragment.this.getActivity());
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
                            RestaurantListFragment.this.loadRestaurants(latitude, longitude, null);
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
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).setPanelVisibility(View.VISIBLE);
                            RestaurantListFragment.this.getListView().setAdapter(null);
                            RestaurantListFragment.this.getListView().invalidate();
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).progressLayout.setVisibility(View.GONE);
                            RestaurantListFragment.this.updateBadge(0);
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.setVisibility(View.VISIBLE);
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.bringToFront();
                            ListLoadingAnimator.getInstance().hideLoader(RestaurantListFragment.this.getActivity(),
                                    ((HomeActivity) RestaurantListFragment.this.getActivity()).homeFragment, false,
                                    "mCallbackRestaurantGroups");
                        }
                    } else {
                        // A deep link can arrive before any country was chosen; the country is
                        // then taken from the chain's own country id.
                        if (((HomeActivity) RestaurantListFragment.this.getActivity()).session.getSelectedCountry() == null) {
                            Log.v("CHAIN LANDING", "Country is null");
                            ((HomeActivity) RestaurantListFragment.this.getActivity()).cityOrCountryChosen = false;
                            // The chosen country is set in the session and saved in AppPreferences
                            // both as a country and as its id, so it is still selected on the next
                            // launch.
                            Country countryFromId = ((HomeActivity) RestaurantListFragment.this.getActivity()).session
                                    .getCountryFromId(result.getRestoChainResult().get(0)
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
                        // chain into a search result so onSearchResults can draw it.
                        SearchRestaurantsResult chainResult = new SearchRestaurantsResult();
                        chainResult.setRestaurants(result.getRestoChainResult().get(0)
                                .getRestaurants());
                        chainResult.setCategoriesList(result.getRestoChainResult().get(0)
                                .getCategoriesList());
                        chainResult.setPaymentMethodsList(result.getRestoChainResult().get(0)
                                .getPaymentMethodsList());
                        RestaurantListFragment.this.onSearchResults(chainResult);
                        // With S2 criteria and exactly one restaurant, the list is skipped:
                        // position 0 is selected and that restaurant is opened at once.
                        if (((HomeActivity) RestaurantListFragment.this.getActivity()).session.isDeepLinkS2criteria()
                                && RestaurantListFragment.this.restaurants.size() == 1) {
                            RestaurantListFragment.this.selectedPosition = 0;
                            RestaurantListFragment.this.openRestaurant(RestaurantListFragment.this.restaurants.get(0), false, null);
                        }
                    }
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).drawerLayout.setDrawerLockMode(0);
                }
            }

            @Override
            public void onFail() {}

            @Override
            public void onRefreshToken() {
                ((HomeActivity) RestaurantListFragment.this.getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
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
                    RestaurantListFragment.this.logEvent("SearchRestos", "");
                    RestaurantListFragment.this.refreshRestaurantList(false);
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
                        AppboyTracker.logSearchCity(RestaurantListFragment.this.getActivity());
                        AppboyTracker.logSearchCountry(RestaurantListFragment.this.getActivity());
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
                        GtmEventTracker.getInstance().trackShopListLoaded(RestaurantListFragment.this.getActivity(),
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
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).setPanelVisibility(View.VISIBLE);
                        RestaurantListFragment.this.getListView().setAdapter(null);
                        RestaurantListFragment.this.getListView().invalidate();
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).progressLayout.setVisibility(View.GONE);
                        RestaurantListFragment.this.updateBadge(0);
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.setVisibility(View.VISIBLE);
                        ((HomeActivity) RestaurantListFragment.this.getActivity()).overlayLayout.bringToFront();
                        ListLoadingAnimator.getInstance().hideLoader(RestaurantListFragment.this.getActivity(),
                                ((HomeActivity) RestaurantListFragment.this.getActivity()).homeFragment, false,
                                "mCallbackSearchRestaurants");
                        if (RestaurantListFragment.this.bannerLayout2 != null) {
                            RestaurantListFragment.this.bannerLayout2.setVisibility(View.GONE);
                        }
                        if (RestaurantListFragment.this.bannerLayout != null) {
                            RestaurantListFragment.this.bannerLayout.setVisibility(View.GONE);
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
                        RestaurantListFragment.this.onSearchResults(result);
                    }
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).drawerLayout.setDrawerLockMode(0);
                }
            }

            @Override
            public void onFail() {
                // Only a failed request shows the search error; a reply with responseCode 0 hides
                // it instead.
                RestaurantListFragment.this.refreshRestaurantList(true);
            }

            @Override
            public void onRefreshToken() {
                ((HomeActivity) RestaurantListFragment.this.getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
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
        // Moves the banner pager one page, turning around at either end
        Runnable bannerScroller = new Runnable() {
            @Override
            public void run() {
                boolean reverse = false;
                // Trace with bannerCount 3 from page 0: forward to 1 (reverse stays false),
                // forward to 2 (last page, reverse becomes true), back to 1 (reverse stays true
                // since 1 is neither 0 nor the last page), back to 0 (reverse becomes false), and
                // the cycle starts again.
                if (!RestaurantListFragment.this.bannerAtEnd) {
                    RestaurantListFragment.this.bannerIndex++;
                    RestaurantListFragment.this.bannerAtEnd = RestaurantListFragment.bannerCount - 1
                            == RestaurantListFragment.this.bannerIndex ? true : reverse;
                } else {
                    RestaurantListFragment.this.bannerIndex--;
                    // Going backward, the flag drops to false once the index reaches 0, so the
                    // next run moves forward again.
                    RestaurantListFragment.this.bannerAtEnd = RestaurantListFragment.bannerCount - 1
                            > RestaurantListFragment.this.bannerIndex && RestaurantListFragment.this.bannerIndex != 0 ? true : reverse;
                }
                // The computed index is handed to the pager together with true; the page change
                // reaches setBannerPageListener, which schedules the next run.
                RestaurantListFragment.this.bannerPager.setCurrentItem(RestaurantListFragment.this.bannerIndex, true);
            }
        };
        // Moves the featured products pager one page, turning around at either end
        Runnable featuredScroller = new Runnable() {
            @Override
            public void run() {
                boolean reverse = false;
                // Same bounce as the banner scroller, bounded by the static featuredCount; with a
                // count of 2 the index alternates 0, 1, 0, 1.
                if (!RestaurantListFragment.this.featuredAtEnd) {
                    RestaurantListFragment.this.pageIndex++;
                    RestaurantListFragment.this.featuredAtEnd = RestaurantListFragment.featuredCount - 1
                            == RestaurantListFragment.this.pageIndex ? true : reverse;
                } else {
                    RestaurantListFragment.this.pageIndex--;
                    RestaurantListFragment.this.featuredAtEnd = RestaurantListFragment.featuredCount - 1
                            > RestaurantListFragment.this.pageIndex && RestaurantListFragment.this.pageIndex != 0 ? true : reverse;
                }
                // The new index goes to the featured pager; setFeaturedPageListener schedules the
                // next run.
                RestaurantListFragment.this.featuredPager.setCurrentItem(RestaurantListFragment.this.pageIndex, true);
            }
        };
        String searchText = "";
        /**
         * City and area name that go with searchText for the current search.
         */
        Long selectedCityId = 0L;
        String selectedAreaName = "";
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
                    RestaurantListFragment.this.logEvent("UpdateFavorites", "");
                } else if (AppPreferences.isTrackingEnabled(RestaurantListFragment.this.getContext())) {
                    AppboyTracker.logRestaurantFavorite((HomeActivity) RestaurantListFragment.this.getActivity(),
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
                ((HomeActivity) RestaurantListFragment.this.getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
            }
        };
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
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).logoView.setVisibility(View.GONE);
                    ((HomeActivity) RestaurantListFragment.this.getActivity()).cartText.setVisibility(View.GONE);
                    // The alternate flow skips location entirely and falls back to the last city.
                    if (HomeActivity.alternateFlow) {
                        RestaurantListFragment.this.locating = false;
                        RestaurantListFragment.this.fallbackToLastCity();
                    } else if (RestaurantListFragment.this.googleApiClient.isConnected()) {
                        Location location = LocationServices.FusedLocationApi.getLastLocation(RestaurantListFragment.this.googleApiClient);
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
         * Set by loadRestaurants to its lat, lng and city arguments, in that order.
         */
        String cityName;
        public boolean isBusyFlag = false;
        /**
         * Distinct marks across all listed restaurants, in first-seen order, plus the "##stamp"
         * entry when any restaurant qualifies for stamps.
         */
        public ArrayList<String> marks = new ArrayList<>();
        /**
         * Each pair is a label and its switch; the switch's tag carries the special-tag name read
         * back as a String.
         */
        public ArrayList<Pair<TextView, SwitchCompat>> filterChecks = new ArrayList<>();
        /**
         * True after a search when at least one restaurant passes the stamp test in
         * onSearchResults.
         */
        boolean hasStamps = false;
        String lastQuery;
        int scrollIndex;
        boolean refreshing = false;
        Long requestTime = 0L;
        /**
         * Cleared together with the refresh and filter preferences once results are shown.
         */
        boolean hasPendingFilter = false;
        boolean listScrolled = false;
        boolean listEndReached = false;
    boolean deepLinkPending = false;
    /**
     * Tap guard. onListItemClick sets it before opening a restaurant, so further taps do nothing
     * until onResume or the country-code branch of openRestaurant clears it.
     */
    boolean isBannerEnabled = false;
        /**
         * The index in restaurants of the entry last opened from a carousel tap.
         */
    int clickedPosition = 0;
    /**
     * Set by openRestaurant just before it collapses the search; the collapse listener consumes it
     * and resets it, skipping the banner re-show for that one collapse.
     */
    boolean isSortDirty = false;
        /**
         * Cleared at the start of each geocoding result, then filled from the long name of the
         * country component; the server-only path sets it from the selected city's country.
         */
    String countryName = "";
        /**
         * Static adapters and counts are shared by all instances of the fragment; the adapters'
         * getCount reads the counts, so each count must be written before its adapter is notified.
         */
        private static PagerAdapter featuredAdapter2;
        /**
         * Static, so this adapter and bannerCount are shared by every fragment instance in the
         * process; BannerPagerAdapter takes its page count from bannerCount.
         */
        private static PagerAdapter bannerAdapter;
        /**
         * Set when the country (and the city name filter) is resolved; when a cities reply finds
         * it set, it is cleared and restaurants are searched.
         */
        boolean isCountryResolved = false;
        /**
         * True when the country matched but no city did; loadSelectedCity then shows the city list
         * when no nearby address is found, and the cities reply clears it and opens the city
         * picker.
         */
        boolean isCityMissing = false;
        /**
         * Reset to false at the start of each locateUser call.
         */
        private boolean isDialogShown = false;
        public CategoryAdapter CategoryAdapter;
        public PaymentMethodAdapter2 savedAdapter;
		/**
		 * Filled by selectCity; 0L means no city matched, which sends the flow to resetCountry.
		 */
		Long cityIdFilter = 0L;
        public PaymentMethodAdapter2 savedPaymentAdapter;
        Animation animation;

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

        public static class BannerPageFragment extends Fragment {

            /**
             * -1 means no position was given, and onCreateView then returns the bare layout.
             */
            int position = -1;

            /**
             * Used when the framework creates the fragment again after a restore. Position then
             * stays -1, so the page shows no image and has no click handling.
             */
            public BannerPageFragment() {

            }

            public BannerPageFragment(int position) {
                this.position = position;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // attachToRoot is false because the pager adds the returned view itself.
                ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_banners, container, false);
                if (position != -1) {
                    final ImageView imageView = (ImageView) rootView.findViewById(R.id.banner_image);
                    final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.banner_progress);
                    progressBar.setVisibility(View.VISIBLE);
                    // SRC_IN keeps the spinner drawable's alpha and replaces its colour with
                    // progress_color.
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), PorterDuff.Mode.SRC_IN);

                    // The tag carries the page index into the click listener, which reads it back
                    // from the clicked view.
                    imageView.setTag(position);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = (Integer) view.getTag();

                            // Indexes the session banner list by page position, so that list must
                            // stay in the same order and length as the pager's pages.
                            Banner banner = ((HomeActivity) getActivity()).session.getBanner().get(pos);
                            // The banner name is saved and tracked before the click is handled,
                            // even when the click then opens nothing.
                            AppPreferences.setLastBannerClickedName(getActivity(), banner.getName());
                            AnalyticsTracker.getInstance().trackBannerResults(getActivity(), banner.getName());

                            // For a promo banner, each selected branch is matched to a loaded
                            // restaurant. The branch's restaurantId string is parsed to a long,
                            // and Long.equals compares it by value with the restaurant id.
                            if (banner.isPromoType()) {
                                for (int i = 0; i < banner.getResults().getBranches().size(); i++) {
                                    if (banner.getResults().getBranches().get(i).isSelected()) {
                                        for (int j = 0; j < ((HomeActivity) getActivity()).homeFragment.restaurants.size(); j++) {
                                            if (((HomeActivity) getActivity()).homeFragment.restaurants.get(j).getId()
                                                    .equals(Long.parseLong(banner.getResults().getBranches().get(i).getRestaurantId()))) {
                                                ((HomeActivity) getActivity()).homeFragment.clickedPosition = j;
                                                ((HomeActivity) getActivity()).homeFragment.openRestaurant(
                                                        ((HomeActivity) getActivity()).homeFragment.restaurants.get(j), false, null);
                                                // The break leaves only the inner loop. The outer
                                                // loop keeps going, so each selected branch that
                                                // matches a restaurant calls openRestaurant once.
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The deep link URI is the app's package name, ":/" and the
                                // banner's output link. For example, output link "promo/1" gives
                                // "packageName:/promo/1".
                                String landingLink = getActivity().getPackageName() + ":/" + banner.getMain().getOutputLink();
                                // Outside production, a fixed scheme takes the place of the
                                // package name.
                                if (!AppPreferences.isProd(getActivity())) {
                                    landingLink = "com.example.shop:/" + banner.getMain().getOutputLink();
                                }
                                // An empty output link does nothing here, although the click was
                                // already recorded above.
                                if (!banner.getMain().getOutputLink().equals("")) {
                                    // The banner's country is stored before DeepLinkingActivity
                                    // starts.
                                    AppPreferences.setBannerCustomLandingCountry(getActivity(), banner.getDisplay().getCountry());
                                    Intent intent = new Intent(getActivity(), DeepLinkingActivity.class);
                                    intent.setData(Uri.parse(landingLink));
                                    startActivity(intent);
                                    // finish() removes the home screen from the back stack behind
                                    // DeepLinkingActivity.
                                    getActivity().finish();
                                }
                            }
                        }
                    });

                    try {
                        // Copies the fragment's banner list into the session when the session has
                        // none. If both are null, the get below throws. The catch at the end
                        // prints it, and the spinner stays visible.
                        if (((HomeActivity) getActivity()).session.getBanner() == null) {
                            if (((HomeActivity) getActivity()).homeFragment.banners != null) {
                                ((HomeActivity) getActivity()).session.setBanner(((HomeActivity) getActivity()).homeFragment.banners);
                            }
                        }

                        // The banner's display country is turned into a path segment for the image
                        // URL.
                        String cCode = BannerManager.getInstance().toCountryCode(
                                ((HomeActivity) getActivity()).session.getBanner().get(position).getDisplay().getCountry());

                        String urlPath;
                        // Promo banners take their image file from results and other banners from
                        // main. Either way the URL is URL_BANNER, the code, "/" and the file, so
                        // code "xx" and file "b.png" give URL_BANNER + "xx/b.png".
                        if (((HomeActivity) getActivity()).session.getBanner().get(position).isPromoType()) {
                            String bannerPathMobileV2 = ((HomeActivity) getActivity()).session.getBanner().get(position)
                                    .getResults().getFileNameMobileV2();
                            urlPath = WebClient.URL_BANNER + cCode + "/" + bannerPathMobileV2;
                        } else {
                            String bannerPathMobileV2 = ((HomeActivity) getActivity()).session.getBanner().get(position)
                                    .getMain().getFileNameMobileV2();
                            urlPath = WebClient.URL_BANNER + cCode + "/" + bannerPathMobileV2;
                        }

                        // The Target is kept in the target field so a strong reference outlives
                        // this method. Picasso does not hold Targets strongly, and a Target that
                        // nothing else references could be collected before its callback runs.
                        target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                try {
                                    progressBar.setVisibility(View.GONE);

                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                                    if (params != null) {
                                        // The height is fixed at 50 dp converted to pixels. For
                                        // example, density 2.0 gives 100 px.
                                        params.height = (int) (((HomeActivity) getActivity()).displayMetrics.density * 50);
                                    } else {
                                        // When the image view has no layout params yet, new ones
                                        // are made at full width with the same 50 dp height.
                                        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                (int) (((HomeActivity) getActivity()).displayMetrics.density * 50));
                                        params.height = (int) (((HomeActivity) getActivity()).displayMetrics.density * 50);
                                    }

                                    imageView.setLayoutParams(params);
                                    imageView.setImageBitmap(bitmap);

                                    // After this page's bitmap is set, the shared pager adapter is
                                    // notified.
                                    bannerAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {
                                try {
                                    // On failure only the spinner is hidden, and the image view
                                    // stays empty.
                                    progressBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {
                                // Shows the spinner again when Picasso starts a new load into this
                                // target.
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        };

                        // Picasso loads the image asynchronously and delivers the Target callbacks
                        // on the main thread.
                        Picasso.with(getActivity()).load(urlPath).into(target);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return rootView;
            }

            Target target;
        }

        public static class FeaturedProductPageFragment extends Fragment {

            /**
             * Held in a field for the same reason as in BannerPageFragment, so Picasso's callback
             * is not lost.
             */
            Target target;
            int position = -1;
            /**
             * Set during one onClick call, and a click that arrives while it is true returns at
             * once.
             */
            boolean clicking = false;

            public FeaturedProductPageFragment() {

            }

            public FeaturedProductPageFragment(int position) {
                this.position = position;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_featured_products, container, false);
                if (position != -1) {
                    final RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.featured_product_layout);
                    // The tag stores the page index, and the click listener reads it back from the
                    // layout.
                    layout.setTag(position);
                    TextView productTitle = (TextView) rootView.findViewById(R.id.featured_product_title);
                    TextView restaurantName = (TextView) rootView.findViewById(R.id.featured_product_restaurant);
                    TextView price = (TextView) rootView.findViewById(R.id.featured_product_price);
                    TextView oldPrice = (TextView) rootView.findViewById(R.id.featured_product_old_price);
                    // Uses the activity's robotoBold typeface for the price text.
                    price.setTypeface(((HomeActivity) getActivity()).robotoBold);
                    final ImageView imageView = (ImageView) rootView.findViewById(R.id.featured_product_image);
                    final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.featured_product_progress);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_color), PorterDuff.Mode.SRC_IN);

                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clicking) {
                                clicking = true;
                            } else {
                                return;
                            }
                            // Uses the same position as the page to index the session's
                            // featured-product list.
                            int pos = (Integer) layout.getTag();
                            FeaturedProduct fe = ((HomeActivity) getActivity()).session.getFeaturedProduct().get(pos);

                            for (int i = 0; i < ((HomeActivity) getActivity()).homeFragment.restaurants.size(); i++) {
                                if (((HomeActivity) getActivity()).homeFragment.restaurants.get(i).getId().equals(fe.getRestaurantId())) {
                                    ((HomeActivity) getActivity()).homeFragment.clickedPosition = i;
                                    ((HomeActivity) getActivity()).homeFragment.openRestaurant(
                                            ((HomeActivity) getActivity()).homeFragment.restaurants.get(i), false,
                                            Long.valueOf(fe.getProductId()));
                                    break;
                                }
                            }

                            // Cleared after the search. When no loaded restaurant matches, nothing
                            // opens.
                            clicking = false;
                        }
                    });

                    try {
                        // Unlike banners, which get a country code from each banner, every
                        // featured image uses the session's single country code.
                        String countryCode = ((HomeActivity) getActivity()).session.returnCountryCode();
                        // Same fallback as banners: the fragment's list is copied into the session
                        // only when the session has none.
                        if (((HomeActivity) getActivity()).session.getFeaturedProduct() == null) {
                            if (((HomeActivity) getActivity()).homeFragment.featuredProducts != null) {
                                ((HomeActivity) getActivity()).session.setFeaturedProduct(((HomeActivity) getActivity()).homeFragment.featuredProducts);
                            }
                        }

                        productTitle.setText(((HomeActivity) getActivity()).session.getFeaturedProduct()
                                .get(position).getTitle());
                        restaurantName.setText(((HomeActivity) getActivity()).session.getFeaturedProduct()
                                .get(position).getRestauranteName().toUpperCase());
                        String priceValue = ((HomeActivity) getActivity()).twoDecimalFormat.format(
                                ((HomeActivity) getActivity()).session.getFeaturedProduct().get(position).getPrice());
                        // The price text is the currency symbol followed by the value from
                        // twoDecimalFormat. For example, symbol "$" and formatted value "12.50"
                        // give "$12.50".
                        price.setText(((HomeActivity) getActivity()).session.getCurrencySymbol() + priceValue);

                        // An old price of exactly 0.0 means there is none, and the struck label is
                        // hidden. Any other value shows the old_price_label text, a space, the
                        // symbol and the formatted old price.
                        if (((HomeActivity) getActivity()).session.getFeaturedProduct().get(position).getOldPrice() != 0.0) {
                            String oldPriceValue = ((HomeActivity) getActivity()).twoDecimalFormat.format(
                                    ((HomeActivity) getActivity()).session.getFeaturedProduct().get(position).getOldPrice());
                            oldPrice.setVisibility(View.VISIBLE);
                            oldPrice.setText(getString(R.string.old_price_label) + " "
                                    + ((HomeActivity) getActivity()).session.getCurrencySymbol() + oldPriceValue);
                        } else {
                            oldPrice.setVisibility(View.GONE);
                        }

                        String imageName = ((HomeActivity) getActivity()).session.getFeaturedProduct()
                                .get(position).getUrlBackground();
                        // Built as URL_FEATURED_PRODUCTS, the country code, "/" and the background
                        // image name.
                        String fullUrl = WebClient.URL_FEATURED_PRODUCTS + countryCode + "/" + imageName;
                        target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                try {
                                    progressBar.setVisibility(View.GONE);
                                    imageView.setImageBitmap(bitmap);
                                    // Shared static adapter, notified after each featured image
                                    // loads. An exception here is caught and printed.
                                    featuredAdapter2.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {
                                try {
                                    progressBar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        };

                        Picasso.with(getActivity()).load(fullUrl).into(target);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return rootView;
            }
        }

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

        /**
         * The animation is posted on a fresh Handler, so it starts after this method has made the
         * button visible.
         */
        private void showFloatingButton() {
            new Handler().post(new ButtonAnimator(((HomeActivity) getActivity()).floatingButton));
            ((HomeActivity) getActivity()).floatingButton.setVisibility(View.VISIBLE);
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
            target.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
            target.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
            target.set(Calendar.SECOND, now.get(Calendar.SECOND));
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
                        candidate.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                        candidate.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                        candidate.set(Calendar.SECOND, now.get(Calendar.SECOND));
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
                // playServicesAvailable set and not locating, GPS starts. With alternateFlow set, the
                // timed location task is used instead. When already locating but no city was
                // requested and location is not enabled, GPS is started again.
                if (!((HomeActivity) getActivity()).locationRequestPending && !locating && playServicesAvailable) {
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
            lastLocation = gpsManager.requestLocation();
            // The task is posted before the check, so when no location can be had it is removed at
            // once; only the no-GPS state then shows, without a delayed run.
            locationHandler.postDelayed(locationTask, timeout);

            if (!gpsManager.isListening()) {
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

            getSwipeLayout().setProgressViewOffset(false, currentPage, bannerHeight);
            setColorSchemeResources(R.color.refresh_primary, R.color.background, R.color.background, R.color.refresh_accent);

            // Set a listener to be invoked when a pull to refresh is triggered
            setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reload only while no pager is being dragged or settling
                    if (pagerIdle) {
                        MenuItemCompat.collapseActionView(searchMenuItem);
                        // Clearing pagerIdle and the shared refreshAllowed flag blocks a second
                        // refresh until a pager next reports state 0 or a result shows.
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
            bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Removing the pending advance first keeps one timer at most; otherwise each
                    // manual swipe would add another.
                    bannerHandler.removeCallbacks(bannerScroller);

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
            featuredPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    featuredHandler.removeCallbacks(featuredScroller);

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
                    featuredHandler.postDelayed(featuredScroller, (long) (((HomeActivity) getActivity()).session.getHomeFPRotationDelay() * 1000.0));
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
                    bannerHandler.postDelayed(bannerScroller, (long) (((HomeActivity) getActivity()).session.getHomeBannersRotationDelay() * 1000.0));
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

            locationRequest.setInterval(10000L);

            locationRequest.setFastestInterval(5000L);

            locationRequest.setPriority(100);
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
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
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
            bannerAdapter = null;
            featuredAdapter2 = null;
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
                ((HomeActivity) getActivity()).drawerLayout.setDrawerLockMode(0);
            } catch (Exception e) {
                // Any failure, including getActivity() returning null after detach, only prints a
                // stack trace and ends the method.
                e.printStackTrace();
            }
        }

        /**
         * Applies the filter choices held back while a search was in flight: the committed
         * filterConfiguration and the pending payment method go through
         * RestaurantFilter.applyFiltersToList, as updatePaymentSummary does.
         */
        private void applyPendingFilters() {
            RestaurantFilter.applyFiltersToList(getActivity(), this, ((HomeActivity) getActivity()).filterConfiguration, ((HomeActivity) getActivity()).selectedPaymentMethod);
        }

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
                searchTask.setCallback(searchRestaurantsCallback);

                // Passed to the task as the featured-products flag.
                boolean hasUseS2 = ((HomeActivity) getActivity()).session.isFeaturedProductsEnabled();

                // Branches are tested in order and only the first match runs.
                if ( ((HomeActivity) getActivity()).autoSelectCity && ((HomeActivity) getActivity()).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.PICK_UP) {
                    searchTask.execute("0.0", "0.0", ((HomeActivity) getActivity()).session.returnCountryId(), null, null, null, hasVisaNet, hasEdenred, hasUseS2, hasUsePedido, hasAutoclic, hasDecidir);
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

                ((HomeActivity) getActivity()).drawerLayout.setDrawerLockMode(0);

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
            ((HomeActivity) getActivity()).filterList.setAdapter(paymentAdapter);
        }

        /*
         * Holds the home screen, whose nested fragment turns a restaurant search result into the rows of
         * the restaurant list and then refreshes the screen around it. applyRestaurantResults is the core
         * step: it optionally groups restaurants into a "delivers" and a "not_delivers" section, each
         * headed by an item that carries its count, filters by the delivery type held in the session, and
         * tags stamp and just-opened restaurants. It then hands the rows to one RestaurantListAdapter,
         * reports tracking events, rebuilds the special-tag filter switches, loads banners or featured
         * products, and replays search text and deep links. The fragment reaches the activity's views and
         * fields by casting getActivity() to HomeActivity, so it only works while attached to that
         * activity. setupSortOptions fills the activity's orderList with sort options, and the two
         * pager adapters supply banner and featured-product pages.
         */

        /**
         * Builds the sort-option list shown in the activity's orderList and selects the
         * default option.
         */
        private void setupSortOptions() {
            // A non-empty deep-link chain switches to the chain-specific option array; null and
            // empty both fall back to the normal array.
            if (((HomeActivity) getActivity()).session.getDeepLinkChain() != null &&
                    !((HomeActivity) getActivity()).session.getDeepLinkChain().equals("")) {
                categoryNames = getResources().getStringArray(
                        R.array.sorting_options_chain);
            } else {

                categoryNames = getResources().getStringArray(
                        R.array.sorting_options);

            }

            ArrayList<SortingOption> options = new ArrayList<SortingOption>();

            // Each option gets a position style for drawing: first is "top", last is "bottom", the
            // rest "middle". With a single option i is 0, so it is "top", since that test comes
            // first.
            for (int i = 0; i < categoryNames.length; i++) {

                SortingOption sortOption;

                if (i == 0) {
                    sortOption = new SortingOption(categoryNames[i], false,
                            "top");
                } else if (i == categoryNames.length - 1) {
                    sortOption = new SortingOption(categoryNames[i], false,
                            "bottom");
                } else {
                    sortOption = new SortingOption(categoryNames[i], false,
                            "middle");
                }

                // Matching is by display name against a string resource, so the default must equal
                // one array entry exactly to be preselected.
                if (sortOption.getName().equals(getResources().getString(R.string.sort_option_default))) {
                    sortOption.setSelected(true);
                }

                // The country-limited option is left out for the country codes "br" and "co" and
                // kept for any other code.
                if (sortOption.getName().equals(getResources().getString(R.string.sort_option_country_limited))) {
                    if (!((HomeActivity) getActivity()).session.returnCountryCode()
                            .equals("br")
                            &&
                            !((HomeActivity) getActivity()).session.returnCountryCode()
                                    .equals("co")) {
                        options.add(sortOption);
                    }

                } else if (sortOption.getName().equals(
                        getResources().getString(R.string.sort_option_conditional))) {
                    // The conditional option is kept unless the stored preference says to hide it.
                    if (!AppPreferences.hideConditionalSortOption(getActivity())) {
                        options.add(sortOption);
                    }

                } else {
                    options.add(sortOption);
                }

            }

            // The adapter also takes the activity's light and regular typefaces, which must
            // already be loaded.
            featuredAdapter = new SortingOptionAdapter(getActivity(), options,
                    ((HomeActivity) getActivity()).robotoLight, ((HomeActivity) getActivity()).robotoRegular);
            ((HomeActivity) getActivity()).orderList.setAdapter(featuredAdapter);
        }

        /**
         * Applies one search result to the screen; fromCache true keeps the current special-tag
         * filter state instead of clearing and rebuilding it. Order matters: rows are built and
         * tagged first, then the adapter is set, then empty or non-empty handling, then search
         * text and deep links are replayed on the new rows.
         */
        @SuppressLint("DefaultLocale")
        private void applyRestaurantResults(RestaurantGroups obj, boolean fromCache) {

            ((HomeActivity) getActivity()).isLoading = false;
            ((HomeActivity) getActivity()).scrollPosition = 0;

            // Location tracking runs only when a last location exists, reporting the fresher
            // currentLocation if one is set.
            if (AppPreferences.isTrackingEnabled(getActivity()) && lastLocation != null) {
                if (currentLocation != null) {
                    EventTracker.getInstance().trackInaccurateLocation(((HomeActivity) getActivity()).session,
                            obj.getRestaurants().size(), currentLocation, getActivity());
                } else {
                    EventTracker.getInstance().trackInaccurateLocation(((HomeActivity) getActivity()).session,
                            obj.getRestaurants().size(), lastLocation, getActivity());
                }

            }
            Log.i(BaseActivity.logTag, "Set all Restaurants");

            // Results arriving means any pending refresh or filter request is done, so both stored
            // flags are cleared.
            AppPreferences.setRefreshPending(getActivity().getApplicationContext(), false);
            AppPreferences.setFilterPending(getActivity().getApplicationContext(), false);
            hasPendingFilter = false;

            // Reuses the existing list object rather than allocating a new one for each result.
            if (restaurantGroups == null) {
                restaurantGroups = new ArrayList<RestaurantListItem>();
            } else {
                restaurantGroups.clear();
            }
            // Add items to the list
            int deliversToRegionCount = 0;
            // Number of restaurants outside the delivery area; its header is added only when it is
            // above 0.
            int other = 0;
            // Set true only when no "delivers" header is added, so the adapter can drop the top
            // margin that header would need.
            boolean disableTopSeparator = false;
            boolean hasDiscounts = false;
            boolean hasStamps = false;

            // Four branches follow: auto-selected city or not, times grouping by delivery area or
            // not; only the auto-selected side filters by delivery type.
            if (((HomeActivity) getActivity()).autoSelectCity) {
                // Grouped mode: a pass over all results counts deliverers and sets flags, then
                // header plus rows are added for each section.
                if (getResources().getBoolean(R.bool.group_by_delivery_area)) {
                    hasDiscounts = false;

                    // Also marks just-opened restaurants by id against nearbyRestaurants, a nested
                    // scan of results times nearby entries.
                    for (Restaurant rest : obj.getRestaurants()) {
                        if (rest.isDeliversToCoordinates()) {
                            ++deliversToRegionCount;
                        }
                        if (rest.getDiscount().intValue() > 0) {
                            hasDiscounts = true;
                        }

                        for (Restaurant res2 : nearbyRestaurants) {
                            if (res2.getId().equals(rest.getId())) {
                                rest.setJustOpened(true);
                            }
                        }

                        if (((HomeActivity) getActivity()).session.stampsEnabled()) {

                            // A restaurant gets the "##stamp" mark when it has stamps whose state
                            // is not "ABANDONED", or is "ABANDONED" with an average above 0. For
                            // example an abandoned card with average 0 gets no mark.
                            if (rest.getStamps() != null &&
                                    (!rest.getStamps().getState()
                                            .equals("ABANDONED") || rest.getStamps()
                                            .getState().equals("ABANDONED")
                                            && rest.getStamps().getAverage() > 0.0)) {
                                hasStamps = true;

                                // Creates the marks list when absent so the mark is never lost; a
                                // restaurant already marked by an earlier apply gets a second
                                // "##stamp" entry.
                                if (rest.getMarks() == null) {

                                    ArrayList<String> marks = new ArrayList<String>();
                                    marks.add("##stamp");

                                    rest.setMarks(marks);
                                } else {
                                    rest.getMarks().add("##stamp");
                                }
                            }
                        }

                        rest.setDeliveryType(rest.getDeliveryType());

                    }

                    // Header item: null restaurant, position holds the count, note "delivers"
                    // names the section.
                    if (deliversToRegionCount > 0) {
                        RestaurantListItem groupRes = new RestaurantListItem(
                                null);
                        groupRes.setPosition(deliversToRegionCount);
                        groupRes.setNote("delivers");
                        groupRes.setSelected(true);
                        restaurantGroups.add(groupRes);

                        // A delivering restaurant is listed when its type equals the session type,
                        // or either side is ALL. For example session DELIVERY and restaurant
                        // PICK_UP is skipped.
                        for (Restaurant rest : restaurants) {
                            if (rest.isDeliversToCoordinates() && (rest.deliveryTypeEnum == ((HomeActivity) getActivity()).session
                                    .getHomeResultsDeliveryType()
                                    || rest.deliveryTypeEnum == Restaurant.DeliveryType.ALL
                                    || ((HomeActivity) getActivity()).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.ALL)) {
                                RestaurantListItem res = new RestaurantListItem(rest);
                                restaurantGroups.add(res);
                            }
                        }
                        disableTopSeparator = false;
                    } else {
                        disableTopSeparator = true;
                    }

                    // Counts non-delivering restaurants with the same type rule before any row is
                    // added, so the header can carry the count.
                    for (Restaurant rest : restaurants) {
                        if (!rest.isDeliversToCoordinates() && (rest.deliveryTypeEnum == ((HomeActivity) getActivity()).session
                                .getHomeResultsDeliveryType()
                                || ((HomeActivity) getActivity()).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.ALL
                                || rest.deliveryTypeEnum == Restaurant.DeliveryType.ALL)) {
                            ++other;

                        }
                    }

                    // The "not_delivers" header is added only when at least one restaurant
                    // qualifies; with none, no empty section appears.
                    if (other > 0) {

                        RestaurantListItem otherGroup = new RestaurantListItem(null);
                        otherGroup.setPosition(other);
                        otherGroup.setNote("not_delivers");
                        otherGroup.setSelected(true);
                        restaurantGroups.add(otherGroup);

                        // Same filter as the count above, so the header number equals the rows
                        // that follow it.
                        for (Restaurant rest : restaurants) {
                            if (!rest.isDeliversToCoordinates() && (rest.deliveryTypeEnum == ((HomeActivity) getActivity()).session
                                    .getHomeResultsDeliveryType()
                                    || ((HomeActivity) getActivity()).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.ALL
                                    || rest.deliveryTypeEnum == Restaurant.DeliveryType.ALL)) {
                                RestaurantListItem res = new RestaurantListItem(rest);
                                restaurantGroups.add(res);
                            }
                        }
                    }

                } else {
                    // Ungrouped, filtered mode: each result becomes one row unless the
                    // delivery-type rule below skips it.
                    hasDiscounts = false;

                    for (Restaurant rest : obj.getRestaurants()) {
                        // Done before the filter below, which compares deliveryTypeEnum.
                        rest.setDeliveryType(rest.getDeliveryType());

                        // Skip restaurants that don't match the selected delivery type
                        if (rest.deliveryTypeEnum != ((HomeActivity) getActivity()).session
                                .getHomeResultsDeliveryType()
                                && rest.deliveryTypeEnum != Restaurant.DeliveryType.ALL
                                && ((HomeActivity) getActivity()).session.getHomeResultsDeliveryType() != Restaurant.DeliveryType.ALL
                                ||
                                (Restaurant.DeliveryType.DELIVERY != ((HomeActivity) getActivity()).session
                                        .getHomeResultsDeliveryType()
                                        || !rest.isDeliversToCoordinates())
                                        && ((HomeActivity) getActivity()).session
                                        .getHomeResultsDeliveryType() != Restaurant.DeliveryType.ALL
                                        && Restaurant.DeliveryType.PICK_UP != rest.deliveryTypeEnum
                                        && Restaurant.DeliveryType.ALL != rest.deliveryTypeEnum) {

                            // Skipped when types differ and neither side is ALL, or when the
                            // session type is not ALL, the restaurant is neither PICK_UP nor ALL,
                            // and it is not a DELIVERY session restaurant that delivers here. With
                            // session DELIVERY: a DELIVERY restaurant that delivers here is kept,
                            // one that does not is skipped; a PICK_UP restaurant is skipped by the
                            // first test. With session PICK_UP a PICK_UP restaurant is kept.
                            continue;
                        }

                        if (rest.getDiscount().intValue() > 0) {
                            hasDiscounts = true;
                        }

                        // Just-opened marking happens only for restaurants that pass the filter.
                        for (Restaurant res2 : nearbyRestaurants) {
                            if (res2.getId().equals(rest.getId())) {
                                rest.setJustOpened(true);
                            }
                        }

                        if (((HomeActivity) getActivity()).session.stampsEnabled()) {

                            if (rest.getStamps() != null &&
                                    (!rest.getStamps().getState()
                                            .equals("ABANDONED") || rest.getStamps()
                                            .getState().equals("ABANDONED")
                                            && rest.getStamps().getAverage() > 0.0)) {
                                hasStamps = true;
                                if (rest.getMarks() == null) {

                                    ArrayList<String> marks = new ArrayList<String>();
                                    marks.add("##stamp");

                                    rest.setMarks(marks);
                                } else {
                                    rest.getMarks().add("##stamp");
                                }
                            }
                        }

                        // Rows here come from the result object itself, unlike the grouped
                        // branches.
                        RestaurantListItem res = new RestaurantListItem(rest);
                        restaurantGroups.add(res);


                    }
                }
            } else {
                // Grouped without delivery-type filtering: every restaurant lands in one of the
                // two sections.
                if (getResources().getBoolean(R.bool.group_by_delivery_area)) {
                    hasDiscounts = false;

                    for (Restaurant rest : obj.getRestaurants()) {

                        if (rest.isDeliversToCoordinates()) {
                            ++deliversToRegionCount;
                        }

                        if (rest.getDiscount().intValue() > 0) {
                            hasDiscounts = true;
                        }

                        for (Restaurant res2 : nearbyRestaurants) {
                            if (res2.getId().equals(rest.getId())) {
                                rest.setJustOpened(true);
                            }
                        }

                        if (((HomeActivity) getActivity()).session.stampsEnabled()) {

                            if (rest.getStamps() != null &&
                                    (!rest.getStamps().getState()
                                            .equals("ABANDONED") || rest.getStamps()
                                            .getState().equals("ABANDONED")
                                            && rest.getStamps().getAverage() > 0.0)) {
                                hasStamps = true;
                                if (rest.getMarks() == null) {

                                    ArrayList<String> marks = new ArrayList<String>();
                                    marks.add("##stamp");

                                    rest.setMarks(marks);
                                } else {
                                    rest.getMarks().add("##stamp");
                                }
                            }
                        }

                    }

                    if (deliversToRegionCount > 0) {
                        RestaurantListItem groupRes = new RestaurantListItem(
                                null);
                        groupRes.setPosition(deliversToRegionCount);
                        groupRes.setNote("delivers");
                        groupRes.setSelected(true);
                        restaurantGroups.add(groupRes);

                        // Without the type filter, the header count from the result matches these
                        // rows whenever restaurants holds the same list.
                        for (Restaurant rest : restaurants) {
                            if (rest.isDeliversToCoordinates()) {
                                RestaurantListItem res = new RestaurantListItem(rest);
                                restaurantGroups.add(res);
                            }
                        }
                        disableTopSeparator = false;
                    } else {
                        disableTopSeparator = true;
                    }

                    // Counted from restaurants, so this header matches the rows added below.
                    for (Restaurant rest : restaurants) {
                        if (!rest.isDeliversToCoordinates()) {
                            ++other;
                        }

                    }

                    if (other > 0) {

                        RestaurantListItem otherGroup = new RestaurantListItem(
                                null);
                        otherGroup.setPosition(other);
                        otherGroup.setNote("not_delivers");
                        otherGroup.setSelected(true);
                        restaurantGroups.add(otherGroup);

                        for (Restaurant rest : restaurants) {
                            if (!rest.isDeliversToCoordinates()) {
                                RestaurantListItem res = new RestaurantListItem(
                                        rest);
                                restaurantGroups.add(res);
                            }
                        }
                    }

                } else {
                    // Plain mode: every result becomes a row with no grouping or filtering.
                    hasDiscounts = false;
                    for (Restaurant rest : obj.getRestaurants()) {

                        if (rest.getDiscount().intValue() > 0) {
                            hasDiscounts = true;
                        }

                        for (Restaurant res2 : nearbyRestaurants) {
                            if (res2.getId().equals(rest.getId())) {
                                rest.setJustOpened(true);
                            }
                        }

                        if (((HomeActivity) getActivity()).session.stampsEnabled()) {

                            if (rest.getStamps() != null &&
                                    (!rest.getStamps().getState()
                                            .equals("ABANDONED") || rest.getStamps()
                                            .getState().equals("ABANDONED")
                                            && rest.getStamps().getAverage() > 0.0)) {
                                hasStamps = true;
                                if (rest.getMarks() == null) {

                                    ArrayList<String> marks = new ArrayList<String>();
                                    marks.add("##stamp");

                                    rest.setMarks(marks);
                                } else {
                                    rest.getMarks().add("##stamp");
                                }
                            }
                        }

                        RestaurantListItem res = new RestaurantListItem(rest);
                        restaurantGroups.add(res);

                    }
                }
            }


            // When any restaurant got a stamp mark, a "stamp" special tag is stored in the
            // session's tag list for the selected country.
            if (hasStamps) {
                ArrayList<SpecialTag> tags = ((HomeActivity) getActivity()).session.getTagsDictionary().get(
                        ((HomeActivity) getActivity()).session.getSelectedCountry().getCode());

                SpecialTag stampTag = new SpecialTag();

                // Display texts are filled only when loyalty data exists; otherwise the tag keeps
                // only its tag key and active flag. "@@" is passed as the format argument of the
                // has-stamps text.
                if (((HomeActivity) getActivity()).session.getLoyalty() != null) {
                    stampTag.setName(getString(R.string.stamps_tag_name));
                    stampTag.setHasStampsTag(getString(R.string.stamps_tag_has_stamps,
                            "@@"));
                    stampTag.setNoStampsTag(getString(R.string.stamps_tag_no_stamps));

                }

                stampTag.setTag("stamp");
                stampTag.setActive(true);

                // Removing an equal tag and then adding this one replaces any earlier stamp tag
                // with the current texts; the put writes the list back under the country code.
                if (tags.contains(stampTag)) {
                    tags.remove(stampTag);
                }

                if (!tags.contains(stampTag)) {
                    tags.add(stampTag);
                    ((HomeActivity) getActivity()).session.getTagsDictionary().put(
                            ((HomeActivity) getActivity()).session.getSelectedCountry()
                                    .getCode(), tags);
                }
            }

            // Emptied here so a restaurant is flagged just opened only on the apply that follows
            // its arrival.
            nearbyRestaurants.clear();

            // Set the adapter to show the restaurants/headers
            if (restaurantAdapter == null) {

                // Created once and reused; later applies push new rows, currency, login state and
                // special tag through updateData.
                restaurantAdapter = new RestaurantListAdapter(
                        getActivity(),
                        restaurantGroups,
                        ((HomeActivity) getActivity()).session.getCurrencySymbol(),
                        this,
                        ((HomeActivity) getActivity()).session.getUserHash() != null,
                        this, ((HomeActivity) getActivity()).session.returnCountryCode(),
                        ((HomeActivity) getActivity()).session.getSpecialTag(), ((HomeActivity) getActivity()).session.hasNewCategoriesEnabled(),
                        ((HomeActivity) getActivity()).robotoLight, ((HomeActivity) getActivity()).robotoRegular, ((HomeActivity) getActivity()).robotoMedium
                        );
            } else {

                restaurantAdapter.updateData(
                        restaurantGroups,
                        ((HomeActivity) getActivity()).session.getCurrencySymbol(),
                        ((HomeActivity) getActivity()).session.getUserHash() != null,
                        ((HomeActivity) getActivity()).session.getSpecialTag());
            }

            // No "delivers" header means the first row is a restaurant or the other header, so the
            // top margin is hidden.
            if (disableTopSeparator) {
                restaurantAdapter.setHideTopMargin(true);
            } else {
                restaurantAdapter.setHideTopMargin(false);
            }

            ((HomeActivity) getActivity()).setNavButtonsEnabled(true);

            // Set on every apply, then notified, so the list view redraws from the refilled rows.
            getListView().setAdapter(restaurantAdapter);

            restaurantAdapter.notifyDataSetChanged();
            // A shown result allows the next pull to refresh.
            pagerIdle = true;
            SwipeFragment2.refreshAllowed = true;

            updateBadge(restaurantAdapter.getCount());
            ((HomeActivity) getActivity()).cancelButton.setVisibility(View.GONE);

            // Distance between the two locations is reported, or 0 when either is missing.
            if (AppPreferences.isTrackingEnabled(getActivity())) {
                float distance = 0f;

                if (currentLocation != null && lastLocation != null) {
                    distance = currentLocation.distanceTo(lastLocation);
                }

                EventTracker.getInstance().trackResultsPage(((HomeActivity) getActivity()).session,
                        obj.getRestaurants().size(), getActivity().getApplicationContext(),
                        true, distance);
                EventTracker.getInstance().trackInitialPage(((HomeActivity) getActivity()).session, "Results",
                        "", getActivity().getApplicationContext());
            }

            // Cleared so the next apply's tracking does not reuse this location.
            currentLocation = null;

            // The last city is sent only when the Appboy preference is on and a city is selected.
            if (AppPreferences.isAppboyEnabled(getActivity().getApplicationContext())) {
                if (((HomeActivity) getActivity()).session.getSelectedCity() != null) {
                    AppboyTracker.getInstance();
                    AppboyTracker.setLastCity(((HomeActivity) getActivity()),
                            ((HomeActivity) getActivity()).session);
                }
            }

            // Fresh results drop the special-tag views and both activated lists; cached results
            // keep the user's current filter switches.
            if (!fromCache) {
                SpecialTagViewBuilder.getInstance().clearSpecialTagViews((HomeActivity) getActivity());
                ((HomeActivity) getActivity()).filterConfiguration.getSpecialTagsActivatedName()
                        .clear();
                ((HomeActivity) getActivity()).filterConfiguration.getSpecialTagsActivated()
                        .clear();
            }

            // No rows after filtering: the overlay is shown, list, banners and menu items are
            // hidden. restaurants may still hold entries that the delivery-type rule removed.
            if (restaurantGroups.isEmpty()) {
                String names = "[";
                String ids = "[";

                // Collects up to the first three ids and names, with ", " after the first and
                // second entry. For three restaurants a, b, c this gives "[a, b, c]".
                for (int position = 0; position < 3; position++) {

                    if (restaurants.size() > position) {
                        ids = ids + restaurants.get(position).getId();
                        names = names
                                + restaurants.get(position).getName();

                        if (position < 2 && restaurants.size() > position + 1) {
                            ids = ids + ", ";
                            names = names + ", ";

                        }

                    } else {
                        break;
                    }
                }

                ids = ids + "]";
                names = names + "]";

                // Reports the empty list under the "all" category, with total and shown both set
                // to restaurants.size().
                GtmEventTracker.getInstance().trackShopListLoaded(getActivity(),
                        ((HomeActivity) getActivity()).session, new Category(getString(R.string.category_all)),
                        false,
                        restaurants.size(), restaurants.size(), ids, names,
                        featuredProducts != null ? featuredProducts.size() : 0);

                // hasResults is static, so every SwipeFragment2 sees the outcome of the latest
                // apply.
                chainSearchDone = false;
                SwipeFragment2.hasResults = false;
                ((HomeActivity) getActivity()).progressLayout.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).overlayLayout.setVisibility(View.VISIBLE);
                ((HomeActivity) getActivity()).overlayLayout.bringToFront();

                getListView().setVisibility(View.GONE);

                // Hides the loading indicator; the last string names the caller.
                ListLoadingAnimator.getInstance().hideLoader(getActivity(),
                        ((HomeActivity) getActivity()).homeFragment, true, "setallrestaurants");

                if (bannerLayout2 != null) {
                    bannerLayout2.setVisibility(View.GONE);
                }

                if (bannerLayout != null) {
                    bannerLayout.setVisibility(View.GONE);
                }

                if (filterMenuItem != null) {
                    filterMenuItem.setVisible(false);
                }

                if (searchMenuItem != null) {
                    searchMenuItem.setVisible(false);
                }

            } else {
                // Fresh results with special-tag filters enabled rebuild one switch per tag from
                // marks and reset every activated flag to false.
                if (!fromCache
                        && getResources().getBoolean(
                        R.bool.special_tag_filters_enabled)) {
                    filterChecks = SpecialTagViewBuilder.getInstance().buildSpecialTagViews(((HomeActivity) getActivity()),
                            marks, ((HomeActivity) getActivity()).robotoRegular);

                    ((HomeActivity) getActivity()).bindSpecialTagListeners();

                    // Clear all activated filters
                    ((HomeActivity) getActivity()).filterConfiguration.getSpecialTagsActivated()
                            .clear();
                    ((HomeActivity) getActivity()).filterConfiguration
                            .getSpecialTagsActivatedName().clear();

                    // Fills both lists in switch order so index i in each refers to filterChecks
                    // entry i.
                    for (int i = 0; i < filterChecks.size(); i++) {
                        ((HomeActivity) getActivity()).filterConfiguration.getSpecialTagsActivated()
                                .add(false);
                        ((HomeActivity) getActivity()).filterConfiguration
                                .getSpecialTagsActivatedName().add(
                                (String) filterChecks.get(i).getSecond()
                                        .getTag());
                    }
                }

                // Rows exist, so the logo and cart text are hidden and banner loading starts.
                chainSearchDone = true;
                SwipeFragment2.hasResults = true;

                ((HomeActivity) getActivity()).logoView.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).cartText.setVisibility(View.GONE);

                // With banners on, this fragment is handed to the banner manager as its listener;
                // with banners off, the banner area is hidden and featured products are reloaded
                // from null.
                if (getResources().getBoolean(
                        R.bool.banners_enabled)) {

                    BannerManager.getInstance().loadBanners(getActivity(),
                            ((HomeActivity) getActivity()).session,
                            ((HomeActivity) getActivity()).homeFragment.restaurants, ((HomeActivity) getActivity()).homeFragment);
                } else {

                    if (bannerLayout != null) {
                        bannerLayout.setVisibility(View.GONE);
                    }
                    featuredProducts = null;
                    loadFeaturedProducts();
                }
            }

            // Text already typed in the search field is applied to the new rows; searchField must
            // be non-null here.
            if (!searchField.getText().toString().equals("")) {
                applySearchFilter(searchField.getText().toString());
            }

            ((HomeActivity) getActivity()).drawerLayout.setDrawerLockMode(0);

            // A non-empty deep-link category takes precedence over a discount deep link.
            if (((HomeActivity) getActivity()).session.getDeepLinkCategory() != null &&
                    !((HomeActivity) getActivity()).session.getDeepLinkCategory().equals("")) {


                    int index = 0;

                    // Matches the normalized lower-case category name; the last match wins.
                    // toLowerCase without a locale is why the method suppresses DefaultLocale.
                    for (int i = 0; i < ((HomeActivity) getActivity()).homeFragment.cachedCategoryAdapter
                            .getCount(); i++) {
                        if (CardImageUtils.normalize(((HomeActivity) getActivity()).homeFragment.cachedCategoryAdapter
                                .getItem(i).getName()).toLowerCase().equals(((HomeActivity) getActivity()).session
                                .getDeepLinkCategory())) {
                            index = i;
                        }
                    }

                    // Index 0 also means "no match", so a deep link to the first category selects
                    // nothing.
                    if (index != 0) {
                        ((HomeActivity) getActivity()).selectCategory(
                                cachedCategoryAdapter, index);
                    }
            } else {

                // Was the discount deep link selected? If so check the box
                if (((HomeActivity) getActivity()).session.isDeepLinkDiscount() && hasDiscounts) {

                    ((HomeActivity) getActivity()).discountSwitch.setChecked(true);
                    ((HomeActivity) getActivity()).applyRefineFilters();
                    ((HomeActivity) getActivity()).hideRefinePanel();
                }

            }


            // Localized texts are refreshed only when no deep link is still pending.
            if (!AppPreferences.hasPendingDeepLink(
                    getContext(),
                    AppPreferences.getPendingDeepLink(getContext()),
                    AppPreferences.getPendingDeepLinkExtra(getContext())))  {

                ((HomeActivity) getActivity()).updateLocalizedTexts();
            }


        }

        /*
         * Runs the home screen, where a nested list fragment shows restaurants and handles toolbar search,
         * the map action, banner pagers and opening a restaurant. The fragment reaches the activity by
         * casting getActivity() to HomeActivity, then reads and writes its fields directly: searchQuery,
         * layoutTop, progressLayout, overlayLayout, searchContainer, filterPanelOpen and drawerLayout.
         * displayRestaurants fills restaurantGroups and the adapter. onCreateOptionsMenu builds the search
         * field once. Each keystroke goes to applySearchFilter, which filters the adapter. A list tap goes
         * to openRestaurant, which starts RestaurantDetailActivity. Every fragment method needs a
         * HomeActivity host, or the casts throw.
         */

    /**
     * Refreshes the activity's header labels for the given position, passing an empty string as
     * the third text.
     */
    public void updateBadge(int position)
    {
      DeliveryLabels.bindDeliveryLabels(getActivity(), ((HomeActivity)getActivity()).addressLabel, ((HomeActivity)getActivity()).categoryLabel, "", position);
    }

    /**
     * Rebuilds restaurantGroups as one RestaurantListItem per restaurant, reusing the list object
     * if it exists. It then feeds the adapter and attaches it to the ListView.
     */
    public void displayRestaurants(ArrayList<Restaurant> restaurants)
    {
      // Records the count, not a position. For example, 12 restaurants set selectedIndex to 12.
      selectedIndex = restaurants.size();

      if (restaurantGroups != null)
        restaurantGroups.clear();
      else {
        restaurantGroups = new ArrayList();
      }

      for (Restaurant restaurant : restaurants) {
        restaurantGroups.add(new RestaurantListItem(restaurant));
      }

      // A user counts as logged in when the session holds a non-null user hash; the adapter
      // receives this on both creation and update.
      boolean isLoggedIn = ((HomeActivity)getActivity()).session.getUserHash() != null;

      // The adapter is built once with session values and fonts; later calls only pass new data,
      // currency, login state and special tag through updateData.
      if (restaurantAdapter == null) {
        restaurantAdapter = new RestaurantListAdapter(getActivity(), restaurantGroups, ((HomeActivity)getActivity()).session.getCurrencySymbol(), this, isLoggedIn, this, ((HomeActivity)getActivity()).session.returnCountryCode(), ((HomeActivity)getActivity()).session.getSpecialTag(), ((HomeActivity)getActivity()).session.hasNewCategoriesEnabled(), ((HomeActivity)getActivity()).robotoLight, ((HomeActivity)getActivity()).robotoRegular, ((HomeActivity)getActivity()).robotoMedium);
      }
      else {
        restaurantAdapter.updateData(restaurantGroups, ((HomeActivity)getActivity()).session.getCurrencySymbol(), isLoggedIn, ((HomeActivity)getActivity()).session.getSpecialTag());
      }

      // The adapter is set again on every call, even when it was only updated.
      this.getListView().setAdapter(restaurantAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      try {

        // Guards the whole menu setup so it runs once per fragment instance; a second run would
        // inflate the home menu into the same toolbar again.
        if (!deepLinkPending)
        {
          ((HomeActivity)getActivity()).toolbar.inflateMenu(R.menu.home);

          searchMenuItem = ((HomeActivity)getActivity()).toolbar.getMenu().findItem(R.id.action_search);
          filterMenuItem = ((HomeActivity)getActivity()).toolbar.getMenu().findItem(R.id.action_map);

          // Both actions start disabled; the listeners below also check addressRequested before
          // acting.
          searchMenuItem.setEnabled(false);
          filterMenuItem.setEnabled(false);

          // The search field lives inside the search item's action view, so the menu must be
          // inflated before it can be found.
          searchField = ((AutoCompleteTextView)MenuItemCompat.getActionView(searchMenuItem).findViewById(R.id.search_field));
          searchField.setTypeface(((HomeActivity)getActivity()).robotoMedium);
          searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search,  0, 0, 0);

          searchField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
              // Action 1 is ACTION_UP, and index 2 of the compound drawables is the right-side
              // icon. For example, with the field's right edge at 1000 and a 48-pixel icon, a
              // release at raw x 952 or more clears the text. While the field is empty only the
              // left search icon is set, so index 2 is null and the resulting exception is
              // swallowed.
              try
              {
                // A tap on the clear icon at the right edge empties the search
                if ((event.getAction() == MotionEvent.ACTION_UP) && (event.getRawX() >= searchField.getRight() -
                  searchField.getCompoundDrawables()[2].getBounds().width()))
                {
                  ((HomeActivity)getActivity()).isDrawerOpen = true;
                  searchField.setText("");
                  ((HomeActivity)getActivity()).layoutTop.setVisibility(View.GONE);
                  // Records that the search bar is no longer in use and drops any pending filter.
                  AppPreferences.setSearchBar(getActivity().getApplicationContext(), false);
                  hasPendingFilter = false;
                }

              }
              catch (Exception e)
              {
              }

              // Returns false so normal touch handling, such as focus and cursor placement, still
              // runs after the check.
              return false;
            }
          });
          searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
              boolean result = false;
              // Action id 3 is the keyboard's search action. It closes the search bar, which runs
              // the collapse listener, and consumes the event.
              if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                MenuItemCompat.collapseActionView(searchMenuItem);
                result = true;
              }
              return result;
            }
          });
          // Must run after searchField is assigned above, because the watcher is attached to that
          // view.
          setupSearchWatcher();

          MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

              // A normal collapse re-shows the banner areas, but only when no search text remains
              // and the views exist. A collapse triggered by openRestaurant skips this and clears
              // the flag.
              if (!isSortDirty) {
                if ((emptyView != null) && (bannerPager != null) && (lastSearch.equals(""))) {
                  if ((featuredCount > 0) && (bannerPager != null)) {
                    bannerLayout2.setVisibility(View.VISIBLE);
                  }

                  if ((getResources().getBoolean(R.bool.show_banners)) && (bannerCount > 0) &&
                    (featuredPager != null)) {
                    bannerLayout.setVisibility(View.VISIBLE);
                  }
                }
              }
              else {
                isSortDirty = false;
              }

              // Drawer lock mode 0 unlocks the drawer again after expand locked it.
              filterMenuItem.setVisible(true);
              ((HomeActivity)getActivity()).drawerLayout.setDrawerLockMode(0);

              AnalyticsTracker.getInstance().trackHideSearchBar(getActivity());
              hideKeyboard();

              searchField.clearFocus();

              // Chooses what sits over the list after the search closes. If the adapter shows
              // items, progress is visible only when the list has rows. If the filter left
              // nothing, the result depends on whether the "no results" container is showing.
              if ((addressRequested) && (!((HomeActivity)getActivity()).filterPanelOpen)) {
                if ((restaurantAdapter == null) || (restaurantAdapter.getDisplayedItems().size() != 0)) {
                  if (!((HomeActivity)getActivity()).isLoading)
                    if (getListView().getCount() == 0) {
                      ((HomeActivity)getActivity()).setPanelVisibility(8);
                      ((HomeActivity)getActivity()).progressLayout.setVisibility(View.GONE);
                    }
                    else {
                      ((HomeActivity)getActivity()).setPanelVisibility(8);
                      ((HomeActivity)getActivity()).progressLayout.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                  // Zero displayed items with the no-results container showing: hide the panel and
                  // progress. Otherwise show progress and the overlay on top, and show the panel.
                  if (((HomeActivity)getActivity()).searchContainer.getVisibility() == View.VISIBLE) {
                    chainSearchDone = false;
                    ((HomeActivity)getActivity()).setPanelVisibility(8);
                    ((HomeActivity)getActivity()).progressLayout.setVisibility(View.GONE);
                  }
                  else {
                    ((HomeActivity)getActivity()).progressLayout.setVisibility(View.VISIBLE);
                    ((HomeActivity)getActivity()).overlayLayout.setVisibility(View.VISIBLE);
                    ((HomeActivity)getActivity()).overlayLayout.bringToFront();
                    ((HomeActivity)getActivity()).setPanelVisibility(0);
                  }
                }
              }

              return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
              // Returning false keeps the search bar closed. This happens before an address is
              // requested, while blocked, while the drawer or filter panel is open, or when there
              // is at most one restaurant group.
              if ((!addressRequested) || (isBlocked) || (((HomeActivity)getActivity()).drawerOpen) || (((HomeActivity)getActivity()).filterPanelOpen) ||
                      (restaurantGroups.size() <= 1)) {
                return false;
              }

              // Hides both banner areas so the filtered list starts at the top while searching.
              if ((emptyView != null) && (emptyView != null)) {
                if ((bannerPager != null) && (featuredCount > 0)) {
                  bannerLayout2.setVisibility(View.GONE);
                }

                if ((getResources().getBoolean(R.bool.show_banners)) &&
                  (featuredPager != null) && (bannerCount > 0)) {
                  bannerLayout.setVisibility(View.GONE);
                }
              }

              // Marks the search as open; the filter panel's tab handler and the collapse path
              // reset it.
              chainSearchDone = true;

              // The map action is hidden and the drawer locked closed (mode 1) for as long as the
              // search is expanded.
              filterMenuItem.setVisible(false);

              ((HomeActivity)getActivity()).drawerLayout.setDrawerLockMode(1);
              AnalyticsTracker.getInstance().trackShowSearchBar(getActivity());

              InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

              if (imm != null) {
                // Flag 2 forces the keyboard to show even though the field has not been tapped.
                imm.toggleSoftInput(2, 0);
              }

              // Move the cursor to the end of the current text
              new Handler().postDelayed(new Runnable()
              {
                // Runs 200 ms later so the restored text is already in the field when the
                // selection is moved.
                public void run() {
                  int pos = searchField.getText().length();
                  searchField.setSelection(pos);
                }
              }
                , 200L);

              // When no city list is loaded, the overlay and top layout are removed so they do not
              // cover the search.
              if (!citiesLoaded) {
                ((HomeActivity)getActivity()).overlayLayout.setVisibility(View.GONE);
                ((HomeActivity)getActivity()).layoutTop.setVisibility(View.GONE);
              }

              return true;
            }
          });

          ((HomeActivity)getActivity()).toolbar
                  .setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
                  {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                      // 16908332 is the platform's android.R.id.home, the toolbar's navigation
                      // button, which toggles the drawer.
                      if (item.getItemId() == 16908332) {
                        if ((addressRequested) && (!((HomeActivity)getActivity()).filterPanelOpen))
                          ((HomeActivity)getActivity()).drawerToggle.onOptionsItemSelected(item);

                      }
                      else if (item.getItemId() == R.id.action_search) {
                        if ((addressRequested) && (!((HomeActivity)getActivity()).filterPanelOpen)) {
                          // Focus is cleared first so the delayed synthetic touch below focuses
                          // the field again and opens the keyboard.
                          searchField.clearFocus();

                          // Simulate a tap on the search field to focus it
                          new Handler().postDelayed(new Runnable()
                          {
                            public void run() {
                              // Sends a down event (action 0) and then an up event (action 1) at
                              // 0,0, 100 ms after the click.
                              searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                      SystemClock.uptimeMillis(), 0, 0.0F, 0.0F, 0));

                              searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                      SystemClock.uptimeMillis(), 1, 0.0F, 0.0F, 0));
                            }
                          }
                            , 100L);
                        }
                      } else if ((item.getItemId() == R.id.action_map) && (addressRequested) && (!((HomeActivity)getActivity()).filterPanelOpen)) {
                        // Only restaurants from unselected items that hold a restaurant go to the
                        // map. Each has its logo-loaded flag reset so the map reloads the logos.
                        Intent intent = new Intent(getActivity(), MapActivity.class);
                        intent.putExtra("extra_session", ((HomeActivity)getActivity()).session);

                        ArrayList<Restaurant> r = new ArrayList();

                        // Reads the list through the activity's homeFragment rather than this
                        // instance.
                        for (RestaurantListItem temp : ((HomeActivity)getActivity()).homeFragment.restaurantGroups) {
                          if ((!temp.getSelected()) && (temp.getRestaurant() != null)) {
                            temp.getRestaurant().setLogoAlreadyLoaded(false);
                            r.add(temp.getRestaurant());
                          }
                        }
                        // The list is handed over through a static field on MapActivity, not as an
                        // intent extra.
                        MapActivity.restaurants = r;
                        ((HomeActivity)getActivity()).startActivityForResult(intent, MAP_ACTIVITY_RESULT);
                      }

                      return true;
                    }
                  });
          // Restores the previous query. Setting the text fires the watcher, which filters the
          // list again.
          if (!((HomeActivity)getActivity()).searchQuery.equals("")) {
            searchField.setText(((HomeActivity)getActivity()).searchQuery);
          }
          deepLinkPending = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      // Any other item clears focus, hides the keyboard and goes to the default handling. The home
      // id falls out of the switch and toggles the drawer unless the filter panel is open.
      switch (item.getItemId())
      {
        default:
          searchField.clearFocus();
          InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

          inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

          return super.onOptionsItemSelected(item);
        case 16908332:
      }
      if (!((HomeActivity)getActivity()).filterPanelOpen)
        ((HomeActivity)getActivity()).drawerToggle.onOptionsItemSelected(item);

      return true;
    }

    public void setupSearchWatcher()
    {
      searchField.addTextChangedListener(new TextWatcher()
      {
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Every change is copied to the activity's searchQuery. The right-side clear icon replaces
        // the search icon once there is at least one character, and the text is then filtered.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          try {
            ((HomeActivity)getActivity()).searchQuery = s.toString();

            if (s.length() >= 1)
              searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
            else {
              searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
            }
            // Fewer characters added than removed means the text shrank. The adapter's full item
            // set is restored before the shorter query is filtered again.
            if (count < before) {
              restaurantAdapter.showAllItems();
            }

            if (s != null)
              applySearchFilter(s.toString());
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }

        public void afterTextChanged(Editable s) {
        }
      });
    }

    /**
     * Always stores the query as lastSearch, which the no-results message uses. It only filters,
     * on the trimmed text, when there are restaurant groups to filter.
     */
    public void applySearchFilter(String lastSearch)
    {
      this.lastSearch = lastSearch;

      if ((lastSearch != null) && (restaurantGroups != null) && (restaurantGroups.size() > 0))
        restaurantAdapter.getFilter().filter(lastSearch.toString().trim());
    }

    public void clearRestaurants()
    {
      // Does nothing until both the restaurant and category adapters exist; otherwise it empties
      // both and refreshes the list.
      if ((restaurantAdapter != null) && (cachedCategoryAdapter != null)) {
        restaurantAdapter.clear();
        cachedCategoryAdapter.clear();
        restaurantAdapter.notifyDataSetChanged();
      }
    }

    public void refreshRestaurants(boolean shown, boolean instant)
    {
      // true hides the loader so the list shows, optionally without animation; false shows the
      // loader over the home fragment.
      if (shown)
        ListLoadingAnimator.getInstance().hideLoader(getActivity(), ((HomeActivity)getActivity()).homeFragment, instant, "setlistshownfragment");
      else
        ListLoadingAnimator.getInstance().showLoader(getActivity(), ((HomeActivity)getActivity()).homeFragment, ((HomeActivity)getActivity()).robotoRegular, "setlistshwonfragment");
    }

    @Override
    public void onIndexSelected(int selectedTab)
    {
      // Ignored until an address is requested. Tab 0 hides the list and shows the "no results for"
      // message with the last query. Any other tab hides that message, marks a pending filter and,
      // if the list is on screen, shows progress.
      if (addressRequested)
        if (selectedTab == 0) {
          chainSearchDone = false;
          citiesLoaded = true;
          ((HomeActivity)getActivity()).layoutTop.bringToFront();
          ((HomeActivity)getActivity()).layoutTop.setVisibility(View.VISIBLE);
          getListView().setVisibility(View.GONE);
          ((HomeActivity)getActivity()).progressLayout.setVisibility(View.GONE);
          ((HomeActivity)getActivity()).searchContainer.setVisibility(View.VISIBLE);
          ((HomeActivity)getActivity()).emptyText.setTypeface(((HomeActivity)getActivity()).robotoMedium);
          ((HomeActivity)getActivity()).emptyText.setText(getString(R.string.no_results_for) + " \"" + lastSearch + "\".");
        }
        else {
          chainSearchDone = true;
          citiesLoaded = false;
          hasPendingFilter = true;
          ((HomeActivity)getActivity()).layoutTop.setVisibility(View.GONE);

          ListLoadingAnimator.getInstance().hideLoader(getActivity(), this, false, "OnFilterClick");
          ((HomeActivity)getActivity()).searchContainer.setVisibility(View.GONE);

          if (getListView().isShown())
            ((HomeActivity)getActivity()).progressLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
      try
      {
        // The list position is one ahead of the adapter index, so tapping position 1 reads item 0.
        selectedRestaurant = restaurantAdapter.getItemAt(position - 1).getRestaurant();
        clickedPosition = position;

        if ((!isBannerEnabled) && (selectedRestaurant != null))
          if ((selectedRestaurant.getOpened() == 2) || ((selectedRestaurant.deliveryTypeEnum == Restaurant.DeliveryType.PICK_UP) && (((HomeActivity)getActivity()).autoSelectCity)) || (selectedRestaurant.getDeliveryTime().contains("horas"))) {
            ((HomeActivity)getActivity()).showDialog(78);
          } else {
            // Set before opening so a quick second tap is ignored while the detail screen starts.
            isBannerEnabled = true;
            openRestaurant(selectedRestaurant, false, null);
          }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    public void openRestaurant(Restaurant restaurant, boolean comesFromMap, Long featuredProductId)
    {
      // isBusy blocks opening altogether.
      if (isBusy)
        return;

      // For session country codes "co", "ec" and "pe" the detail screen is not opened: the tap
      // guard is cleared and dialog 99 is shown instead.
      if ((((HomeActivity)getActivity()).session.returnCountryCode().equals("co")) || (((HomeActivity)getActivity()).session.returnCountryCode().equals("ec")) || (((HomeActivity)getActivity()).session.returnCountryCode().equals("pe"))) {
        isBannerEnabled = false;
        getActivity().showDialog(99);
      } else {
        // Stores whether a search was active when the restaurant was opened; a null field counts
        // as no search.
        if ((searchField == null) || (searchField.getText().toString().equals("")))
          AppPreferences.setSearchBar(getActivity(), false);
        else {
          AppPreferences.setSearchBar(getActivity(), true);
        }
        hideKeyboard();
        try
        {
          // With no query the search bar is collapsed. isSortDirty is set first so the collapse
          // listener does not re-show the banners.
          if (((HomeActivity)getActivity()).searchQuery.equals("")) {
            isSortDirty = true;
            MenuItemCompat.collapseActionView(searchMenuItem);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        GtmEventTracker.getInstance().trackShopClicked(getActivity(), ((HomeActivity)getActivity()).session, restaurant.getId().longValue(), restaurant.isGoldVip(), featuredProductId != null);

        Intent intent = new Intent(getActivity(), RestaurantDetailActivity.class);
        intent.putExtra("extra_session", ((HomeActivity)getActivity()).session);
        intent.putExtra("extra_restaurant", restaurant);

        // -1 means no featured product, so only a real id is sent as an extra; the tracking call
        // above only checks for null.
        if ((featuredProductId != null) && (!featuredProductId.equals(Long.valueOf(-1L)))) {
          intent.putExtra("featured_product_id", featuredProductId);
        }

        // clickedPosition is the raw list position from the last tap, still offset by one, and is
        // 0 when no tap set it.
        intent.putExtra("restaurant_position", clickedPosition);
        // The arrival source prefers a pending deep-link restaurant, then the map, then the list.
        if (((HomeActivity)getActivity()).session.getDeepLinkRestaurant() != null)
          intent.putExtra("restaurant_arrival", "Direct");
        else if (comesFromMap)
          intent.putExtra("restaurant_arrival", "Map Link");
        else {
          intent.putExtra("restaurant_arrival", "Listing Link");
        }

        // Restaurant views are logged to the Appboy tracker only when the preference enables it.
        if (AppPreferences.isUsesAppboy(getActivity().getApplicationContext()))
        {
          AppboyTracker.getInstance();

          AppboyTracker.logRestaurantViewed(getActivity(), restaurant);
        }

        // Started from the fragment, so the result for request code 8 is delivered to this
        // fragment.
        startActivityForResult(intent, OPEN_RESTAURANT_RESULT);
      }
    }

    /**
     * Exceptions are swallowed, for example when the menu was never built and searchField is still
     * null.
     */
    private void hideKeyboard() {
      try {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onResume() {
      super.onResume();

      // Returning from the detail screen re-enables list taps by clearing the guard.
      isBannerEnabled = false;

      // A non-empty query kept in the activity re-opens the search bar, which runs the expand
      // listener and its checks again.
      if ((((HomeActivity)getActivity()).searchQuery != null) && (!((HomeActivity)getActivity()).searchQuery.equals("")) && (searchMenuItem != null))
        MenuItemCompat.expandActionView(searchMenuItem);
    }

        /*
         * Drives the home screen: a nested list fragment works out the user's country and city from the
         * last known location, loads restaurants for it, and fills two horizontal pagers with banners and
         * featured products. locateUser picks one of two paths from the session mode: a reverse-geocoding
         * task whose address components go to CityResolver, or a server city search. Server searches
         * answer through onServerCitiesResult, keyed by the token string passed to the search. Both paths
         * end in loadSelectedCity, loadCities, loadRestaurants or a city or address picker on the
         * activity. onBannerResult must run before loadFeaturedProducts, which ends by showing the
         * restaurant list. The fragment reaches the shared session and the activity's views by casting
         * getActivity() to HomeActivity, so it must be attached when these callbacks run.
         */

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
                                            ((HomeActivity)getActivity()).drawerLayout.setDrawerLockMode(0);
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
        public void onServerCitiesResult(String token, Session session, boolean success) {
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
        public void onBannerResult(String token, Session session, boolean success) {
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
                    bannerHandler.removeCallbacks(bannerScroller);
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
                        featuredHandler.removeCallbacks(featuredScroller);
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

        /*
         * Runs the home screen, where a nested restaurant list fragment drives location-based discovery.
         * The fragment connects to Google Play location services and waits for a fix, arming a delayed
         * locationTask as it does. It then either resolves a city and loads restaurants near the closest
         * saved address, or sends the user to the stored city or a city picker. The fragment reaches its
         * host through getActivity() casts to read the shared session and to toggle the progress, overlay
         * and cancel views, so it only works while attached to a HomeActivity. Location callbacks, the
         * timer and favorite updates share fragment fields such as lastLocation, locating, countryLoaded
         * and isDialogShown.
         */

		/**
		 * Called once restaurants are loaded. It reports the first three shops to analytics,
		 * clears the deep-link category and discount, hides the loader and picks a layout by
		 * result count.
		 */
		public void showRestaurantList() {

			// Track analytics for shop list loaded
			String shopIds = "[";
			// Builds bracketed lists of up to three ids and names; with ids 7, 9 and 4 the result
			// is "[7, 9, 4]", a separator being added only after the first two entries.
			String shopNames = "[";
			for (int i = 0; i < 3; i++) {
				if (restaurants.size() > i) {
					shopIds += "" + restaurants.get(i).getId();
					shopNames += "" + restaurants.get(i).getName();
					if (i < 2 && restaurants.size() > i + 1) {
						shopIds += ", ";
						shopNames += ", ";
					}
				}
			}
			shopIds += "]";
			shopNames += "]";
			// The restaurant count is passed for both total and shown counts, and the featured
			// count falls back to 0 when featuredProducts is null.
			GtmEventTracker.getInstance().trackShopListLoaded(getActivity(), ((HomeActivity) getActivity()).session, new Category(getString(R.string.shopListCategory)), false, restaurants.size(), restaurants.size(), shopIds, shopNames, featuredProducts != null ? featuredProducts.size() : 0);

			((HomeActivity)getActivity()).session.setDeepLinkCategory("");
			((HomeActivity)getActivity()).session.setDeepLinkDiscount(false);

			ListLoadingAnimator.getInstance().hideLoader(getActivity(), ((HomeActivity) getActivity()).homeFragment, false, "onserverfeaturedproductsfinished");



			// Three results or fewer leave room below the list, so the cancel button is pinned
			// near the bottom of the screen.
			if (restaurants.size() <= 3) {

				// Example: display height 1920 px and density 3 give 1920 - 375 = 1545 px, placing
				// the button 125 dp above the screen's bottom edge.
				float marginTop = ((HomeActivity) getActivity()).display.getHeight() - (125 * ((HomeActivity) getActivity()).displayMetrics.density);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, (int) (marginTop), 0, 0);

				((HomeActivity) getActivity()).cancelButton.setLayoutParams(params);
				if(((HomeActivity)getActivity()).deepLinkHandled){
					((HomeActivity) getActivity()).cancelButton.setVisibility(View.GONE);
				}else{
					((HomeActivity) getActivity()).cancelButton.setVisibility(View.VISIBLE);
				}
				((HomeActivity) getActivity()).cancelButton.bringToFront();

				FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

				params2.setMargins(0, 0, 0, (((HomeActivity) getActivity()).actionBarHeight - (int) (20 * ((HomeActivity) getActivity()).displayMetrics.density)));

				getListView().setLayoutParams(params2);

			}else {

				// With more than three results the list fills the frame and gets only a 10 dp
				// bottom padding, which is 20 px at density 2.
				FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

				params2.setMargins(0, 0, 0, 0);

				int bottomPadding = (int) (10 * ((HomeActivity)getActivity()).displayMetrics.density);

				getListView().setPadding(0, 0, 0, bottomPadding);
				getListView().setLayoutParams(params2);
			}

			((HomeActivity) getActivity()).progressLayout.bringToFront();
			((HomeActivity) getActivity()).progressLayout.setVisibility(View.VISIBLE);

			((HomeActivity) getActivity()).overlayLayout.setVisibility(View.GONE);
			((HomeActivity) getActivity()).layoutTop.setVisibility(View.GONE);

			// The stamps onboarding needs four conditions and is shown at most once, because the
			// preference is set before dialog 108 is requested.
			if (!AppPreferences.isStampsOnboarding(getActivity()) && ((HomeActivity) getActivity()).session.stampsEnabled() && hasStamps && getResources().getBoolean(R.bool.stampsOnboardingEnabled)) {
				AppPreferences.setStampsOnboarding(getActivity(), true);
				getActivity().showDialog(108);
			}

			// Search mode opens on every list load until the home tutorial is marked seen, and
			// never in a test run.
			if (!AppPreferences.isHomeTutorialSeen(getActivity()) && !AppPreferences.isTest(getActivity())) {
				((HomeActivity) getActivity()).enterSearchMode();
			}
		}

		/**
		 * Saves lastLocation's coordinates and then always opens city selection; lastLocation must
		 * be set. When a country is selected, the city is cleared and analytics re-initialized
		 * first, so the tracker sees the cleared city.
		 */
		public void resetCountry() {

			AppPreferences.setCoordinates(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));

			if (((HomeActivity) getActivity()).session.getSelectedCountry() == null) {

				((HomeActivity) getActivity()).openSelectCity(true);

			} else {

				((HomeActivity) getActivity()).session.setSelectedCity(null);
				AnalyticsTracker.getInstance().init(getActivity().getApplication(), ((HomeActivity) getActivity()).session);
				((HomeActivity) getActivity()).openSelectCity(true);
			}
		}

		/**
		 * Resolves cityNameFilter to a city, stores it in the session and preferences, then
		 * searches near the closest saved address or the raw fix. If no city is found it falls
		 * back to resetCountry.
		 */
		public void selectCity() {

			// For "pe" the country's first city is the default id; elsewhere 0L means no default.
			// Any name match in the loop below overrides it, and the last match wins.
			if (((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("pe")) {
				cityIdFilter = ((HomeActivity) getActivity()).session.getSelectedCountry().getCities().get(0).getId();
			} else {
				cityIdFilter = 0L;
			}

			for (City city : ((HomeActivity) getActivity()).session.getSelectedCountry().getCities()) {
				String cityName = CityResolver.stripAccents(city.getName());
				if (cityName.equals(CityResolver.stripAccents(cityNameFilter))) {
					cityIdFilter = city.getId();
				}
			}

			// No usable id means no city can be chosen, so addressRequested is reset before
			// falling back to the city picker.
			if (cityIdFilter != null && !cityIdFilter.equals(0L)) {

				City cityTemp = null;

				// Looks through every available country, not just the selected one, to turn the id
				// into a City object; the last match wins.
				for (Country country : ((HomeActivity) getActivity()).session.getAvailableCuntries()) {

					for (City city : country.getCities()) {

						if (city.getId().equals(cityIdFilter)) {
							cityTemp = city;
						}
					}
				}

				if (cityTemp != null) {

					if (((HomeActivity) getActivity()).session.getSelectedCountry() != null && !((HomeActivity) getActivity()).session.getSelectedCountry().equals(((HomeActivity) getActivity()).session.getSelectedCountry()) && ((HomeActivity) getActivity()).session.getUserHash() != null) {

						countryChanged = true;

						((HomeActivity) getActivity()).session.setAreas(null);
					}

					((HomeActivity) getActivity()).session.setSelectedCity(cityTemp);
					((HomeActivity) getActivity()).session.setSelectedCountry(((HomeActivity) getActivity()).session.getSelectedCountry());

					AnalyticsTracker.getInstance().init(getActivity().getApplication(), ((HomeActivity) getActivity()).session);

					// The chosen city and its country are persisted so later launches can fall
					// back to them in fallbackToLastCity and onConnectionFailed.
					AppPreferences.setCountry(getActivity(), cityTemp.getCountry());
					AppPreferences.setCityCode(getActivity(), cityTemp.getCountry().getCode());
					AppPreferences.setCityId(getActivity(), cityTemp.getCountry().getId());
					AppPreferences.setCity(getActivity(), cityTemp);

					// The first flag of updateCityLabel is true only when the session has a user
					// hash.
					if (((HomeActivity) getActivity()).session.getUserHash() == null) {
						((HomeActivity) getActivity()).updateCityLabel(false, true);
					} else {
						((HomeActivity) getActivity()).updateCityLabel(true, true);
					}

					// The stored area id is reset to -1 except for the codes "ve", "mx", "pa" and
					// "ec".
					if (!((HomeActivity) getActivity()).session.returnCountryCode().equals("ve") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("mx") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("pa") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("ec")) {
						AppPreferences.setAreaId(getActivity(), -1L);
					}

					((HomeActivity) getActivity()).drawerAdapter.notifyDataSetChanged();

					// SEARCH

					final String countrySearch = cityTemp.getCountry().getCode();
					AppPreferences.setCityCode(getActivity(), countrySearch);

					// Coordinates are overwritten with the current fix before being read back, so
					// coords and findNearestAddress both use lastLocation.
					AppPreferences.setCoordinates(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));

					Pair<String, String> coords = AppPreferences.getCoordinates(getActivity());

					Address nearestAdress = findNearestAddress();

					if (nearestAdress != null) {

						AppPreferences.setAddress(getActivity(), nearestAdress);
						AppPreferences.setSearchRestosForMyAddresses(getActivity(), true);

						((HomeActivity) getActivity()).session.setHomeAddress(nearestAdress);

						AppPreferences.setAddressStep(getActivity().getApplicationContext(), "Auto Selected");

						// Client-server sessions search through ServerCitiesController with
						// homeFragment as the callback and a tag naming the source; others call
						// loadRestaurants directly.
						if (((HomeActivity) getActivity()).session.isClientServer()) {
							ServerCitiesController.getInstance().search((HomeActivity) getActivity(), null, nearestAdress.getLatitude(), nearestAdress.getLongitude(), cityTemp.getId(), cityTemp.getName(),
									"city_country_address", ((HomeActivity) getActivity()).homeFragment);
						} else {
							loadRestaurants(nearestAdress.getLatitude(), nearestAdress.getLongitude(), nearestAdress.getZipCode());
						}

					} else {

						// Without a nearby saved address the stored address is cleared and the
						// search uses the raw fix, tagged "city_country" instead of
						// "city_country_address".
						AppPreferences.setAddress(getActivity(), null);

						if (((HomeActivity) getActivity()).session.isClientServer()) {
							ServerCitiesController.getInstance().search((HomeActivity) getActivity(), null, coords.first(), coords.second(), cityTemp.getId(), cityTemp.getName(), "city_country", ((HomeActivity) getActivity()).homeFragment);
						} else {
							loadRestaurants(coords.first(), coords.second(), null);
						}
					}

					// The country dialog opens for the codes "mx", "ec", "co" and "pe", or when
					// the stored city code is in promotion.
					if (((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("mx")
							|| ((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("ec")
							|| ((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("co") || ((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("pe")
							|| ((HomeActivity) getActivity()).session.isInPromotion(AppPreferences.getCityCode(getActivity()))) {

						if (((HomeActivity) getActivity()).errorDialog2 != null && ((HomeActivity) getActivity()).errorDialog2.isShowing()) {
							((HomeActivity) getActivity()).errorDialog2.dismiss();
						}

						((HomeActivity) getActivity()).showCountryDialog(((HomeActivity) getActivity()).session.getSelectedCountry().getCode());
					}

				} else {
					// The id matched no city in any available country, so the user has to pick
					// again.
					resetCountry();
				}

			} else {
				addressRequested = false;
				resetCountry();
			}
		}

		/**
		 * Returns the saved session location closest to the stored coordinates by haversine
		 * distance, or null. It also clears the session's home address when nothing qualifies.
		 */
		public Address findNearestAddress() {

			Address selectedAddress = null;
			// Only saved addresses closer than 500 to the stored coordinates qualify
			double minDistance = 501;

			Pair<String, String> coords = AppPreferences.getCoordinates(getActivity());

			if (coords != null) {

				try {

					String lat = coords.first();
					String lng = coords.second();

					for (int i = 0; i < ((HomeActivity) getActivity()).session.getMyLocations().size(); i++) {

						Address a = ((HomeActivity) getActivity()).session.getMyLocations().get(i);

						// Skips addresses with missing coordinates or with coordinates written as
						// "0.0" or "0".
						if (a.getLatitude() != null && a.getLongitude() != null && !a.getLatitude().equals("0.0") && !a.getLongitude().equals("0.0") && !a.getLatitude().equals("0") && !a.getLongitude().equals("0")) {

							double distance = GeoUtils.haversineDistance(Double.parseDouble(lat), Double.parseDouble(lng), Double.parseDouble(a.getLatitude()), Double.parseDouble(a.getLongitude()));

							// Example: distances 120, 480 and 600 give 120; 600 is beyond the
							// cutoff and never compared.
							if (distance <= 500) {
								if (minDistance > distance) {
									selectedAddress = ((HomeActivity) getActivity()).session.getMyLocations().get(i);
									minDistance = distance;
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Callers rely on this side effect: selectCity sets the home address itself only when
			// one is found.
			if (selectedAddress == null) {
				((HomeActivity) getActivity()).session.setHomeAddress(null);
			}

			return selectedAddress;
		}

		// Returns the last entry other than "Lima", or "Lima" when there is none
		private String resolveCityName(ArrayList<String> cities) {

			String cityName = "Lima";

			// Example: ["Lima", "A", "B"] yields "B", and an empty list yields "Lima".
			for (String city : cities) {
				if (!city.equals("Lima")) {
					cityName = city;
				}
			}

			return cityName;
		}

		/**
		 * Checkbox toggles from the list go straight to the favorite update.
		 */
		@Override
		public void onRestaurantChecked(Restaurant info, boolean checked) {
			setFavorite2(info, checked);
		}

		/**
		 * Records the task name, restaurant and requested state first, so they are kept even when
		 * no request is sent. If the last service call has expired, the app is re-initialized with
		 * no dialog instead of sending the update.
		 */
		private void setFavorite2(Restaurant info, boolean checked)
		{
			((HomeActivity)getActivity()).lastTaskName = "mTaskGetMyUpdateFavorite";
			this.favoriteRestaurant = info;
			this.favoriteActionPending = checked;

			if(AppPreferences.isLastServiceCallExpired(getContext()))
			{
				((HomeActivity)getActivity()).initApplicationWithDialog(JSONClient.DialogType.NONE);
			}
			else
			{
				// A new task is built per toggle, and its result goes to updateFavoriteCallback.
				favoriteTask = new UpdateFavoriteTask(getActivity(), checked);
				favoriteTask.setCallback(updateFavoriteCallback);
				favoriteTask.execute(this.favoriteRestaurant.getId());
			}
		}

		/**
		 * Clears locating. When Play services offers a resolution it is started with request code
		 * 23, whose result comes back through the activity. Otherwise the stored city is used, or
		 * the picker opens if none is stored.
		 */
		@Override
		public void onConnectionFailed(ConnectionResult result) {

			locating = false;


			if (result.hasResolution()) {
				try {

					int PLAY_SERVICES_RESOLUTION_REQUEST = 23;

					result.startResolutionForResult(getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			} else {

				// With no stored city, countryLoaded is marked before the picker opens.
				if(AppPreferences.getCity(getActivity()) == null) {
					countryLoaded = true;
					((HomeActivity) getActivity()).openSelectCity(true);
				}
				else{
					((HomeActivity) getActivity()).session.setSelectedCity(AppPreferences.getCity(getActivity()));
					((HomeActivity) getActivity()).session.setSelectedCountry(AppPreferences.getCity(getActivity()).getCountry());

					// Stored cities in the codes "mx", "ve", "pa" and "ec" go to openSelectCity2;
					// all others go to address search for that city.
					if (!((HomeActivity) getActivity()).session.returnCountryCode().equals("mx") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("ve") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("pa") && !((HomeActivity) getActivity()).session.returnCountryCode().equals("ec")) {
						((HomeActivity) getActivity()).openSearchByAddressAux(AppPreferences.getCity(getActivity()), null, true);
					} else {

						((HomeActivity) getActivity()).openSelectCity2(true);
					}
				}

			}
		}

		/**
		 * Clears the panel, progress layout and cancel button, disables navigation and shows the
		 * loader before checking providers. Any exception here falls back to the stored city.
		 */
		@Override
		public void onConnected(Bundle arg0) {

			try {

				if (((HomeActivity) getActivity()).overlayLayout.getVisibility() == View.VISIBLE) {
					((HomeActivity) getActivity()).setPanelVisibility(View.GONE);
				}

				((HomeActivity) getActivity()).progressLayout.setVisibility(View.GONE);
				((HomeActivity) getActivity()).setNavButtonsEnabled(false);

				((HomeActivity) getActivity()).cancelButton.setVisibility(View.GONE);

				ListLoadingAnimator.getInstance().showLoader(getActivity(), ((HomeActivity) getActivity()).homeFragment, ((HomeActivity) getActivity()).robotoRegular, "onconnected");

				getListView().bringToFront();

				LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				// Either the network or the GPS provider counts as location being available.
				boolean enabledGPS = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || service.isProviderEnabled(LocationManager.GPS_PROVIDER);

				// With no provider the list is hidden and the loader removed before the no-GPS
				// state is shown, so the two never overlap.
				if (!enabledGPS) {

					getListView().setVisibility(View.GONE);

					ListLoadingAnimator.getInstance().hideLoader(getActivity(), this, true, "onconnected");

					((HomeActivity)getActivity()).gpsOn = false;

					((HomeActivity) getActivity()).showNoGpsState();

				} else {

					// Marks locating and starts updates; locationTask is armed for
					// ApiConfig.timeoutMillis unless a chain deep link is pending.
					locating = true;

					startLocationUpdates();

					if (!((HomeActivity)getActivity()).chainDeepLinkPending) {
						locationHandler.postDelayed(locationTask, ApiConfig.timeoutMillis);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				fallbackToLastCity();
			}
		}

		/**
		 * A suspended connection is ignored, so no state is reset.
		 */
		@Override
		public void onConnectionSuspended(int cause) {

		}

		/**
		 * Synchronized and guarded by isDialogShown, so only the first fix is handled; later calls
		 * just cancel the pending locationTask.
		 */
		@Override
		public synchronized void onLocationFound(Location location) {

			((HomeActivity)getActivity()).gpsOn = true;

			if (isDialogShown) {
				locationHandler.removeCallbacks(locationTask);
				return;
			}

			locating = true;
			isDialogShown = true;

			locationHandler.removeCallbacks(locationTask);

			countryLoaded = false;
			lastLocation = location;
			((HomeActivity) getActivity()).logoView.setVisibility(View.GONE);
			((HomeActivity) getActivity()).cartText.setVisibility(View.GONE);

			// A null fix falls back to the fused provider's last known location and its accuracy.
			float accuracy;
			if (location != null) {
				lastLocation = location;
				accuracy = location.getAccuracy();
			}else {
				lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

				accuracy = lastLocation.getAccuracy();
			}

			// Updates are stopped before deciding, so no second fix arrives while the flow
			// continues.
			gpsManager.stopUpdates();
			// A chain deep link with S2 criteria skips the accuracy check: the coordinates are
			// saved and restaurant groups load at once.
			if (((HomeActivity) getActivity()).session.getDeepLinkChain() != null && !((HomeActivity) getActivity()).session.getDeepLinkChain().equals("") && ((HomeActivity) getActivity()).session.isDeepLinkS2criteria()) {

				AppPreferences.setCoordinates(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
				loadRestaurantGroups();

			} else {
				// Example: with a confirm limit of 100, accuracy 150 opens the map to confirm the
				// spot, while 40 goes to locateUser. A limit of 0 or an accuracy of -1 skips the
				// map.
				if (accuracy != -1 && ((HomeActivity) getActivity()).session.getConfirmMapLimit()
						!= 0 && accuracy
						>= ((HomeActivity) getActivity()).session.getConfirmMapLimit()) {

					// A copy of the imprecise fix is kept in currentLocation, and the activity
					// receives the fix as well.
					currentLocation = new Location("innacurateLocation");
					currentLocation.set(location);

					((HomeActivity) getActivity()).lastLocation = location;

					((HomeActivity) getActivity()).openOddCitiesMap();

				} else {
					Log.i(BaseActivity.logTag, "Location GPS Support" + location.getLatitude() + " " + location.getLongitude());
					locateUser();
				}
			}
		}

		/**
		 * Makes the same choice as onLocationFound but without the isDialogShown guard. Any
		 * exception is only logged, so the flow can stall without a fallback.
		 */
		@Override
		public void onLocationChanged(Location location) {

			try{
			((HomeActivity)getActivity()).gpsOn = true;
			((HomeActivity) getActivity()).logoView.setVisibility(View.GONE);
			((HomeActivity) getActivity()).cartText.setVisibility(View.GONE);

			// Cancels the timeout first so locationTask cannot run after a fix has arrived.
			locationHandler.removeCallbacks(locationTask);
			countryLoaded = false;
			float accuracy;

			if (location != null) {
				lastLocation = location;
				accuracy = location.getAccuracy();
			}else {
				lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

				accuracy = lastLocation.getAccuracy();
			}

			if (googleApiClient.isConnected()) {
				stopLocationUpdates();
			}

			Log.i(BaseActivity.logTag, "Location" + location.getLatitude() + " " + location.getLongitude());

			stopLocationUpdates();

			Log.i(BaseActivity.logTag, "GPS END");

			if (((HomeActivity) getActivity()).session.getDeepLinkChain() != null && !((HomeActivity) getActivity()).session.getDeepLinkChain().equals("") && ((HomeActivity) getActivity()).session.isDeepLinkS2criteria()) {

				AppPreferences.setCoordinates(getActivity(), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
				loadRestaurantGroups();
			}else {

				if (accuracy != -1 && ((HomeActivity) getActivity()).session.getConfirmMapLimit()
						!= 0 && accuracy
						>= ((HomeActivity) getActivity()).session.getConfirmMapLimit()) {

					currentLocation = new Location("innacurateLocation");
					currentLocation.set(location);
					((HomeActivity) getActivity()).lastLocation = location;
					((HomeActivity) getActivity()).openOddCitiesMap();
				} else {

					locateUser();
				}
			}

			}catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Used when location fails. Updates are stopped before the attachment check, so they halt
		 * even if the fragment has detached. It then restores the stored city, or opens the picker
		 * when none is stored.
		 */
		private void fallbackToLastCity() {
			countryLoaded = true;

			try {
				if (googleApiClient.isConnected()) {
					stopLocationUpdates();
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			if (getActivity() == null) {
				return;
			}

			if (AppPreferences.getCity(getActivity()) != null) {

				((HomeActivity) getActivity()).session.setSelectedCity(AppPreferences.getCity(getActivity()));
				((HomeActivity) getActivity()).session.setSelectedCountry(AppPreferences.getCity(getActivity()).getCountry());

				// The codes "mx", "ve", "pa" and "ec", or "uy" with a city other than
				// "Montevideo", go to openSelectCity2.
				if (((HomeActivity) getActivity()).session.returnCountryCode().equals("mx") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("ve") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("pa") || ((HomeActivity) getActivity()).session.returnCountryCode().equals("ec") || (((HomeActivity) getActivity()).session.returnCountryCode().equals("uy") && !((HomeActivity) getActivity()).session.getSelectedCity().getName().equals("Montevideo"))) {

					((HomeActivity) getActivity()).openSelectCity2(true);

				} else {
					// For "br" the selected country is passed to address search; other countries
					// pass null.
					if (((HomeActivity) getActivity()).session.getSelectedCountry() != null && ((HomeActivity) getActivity()).session.getSelectedCountry().getCode().equals("br")) {

						((HomeActivity) getActivity()).openSearchByAddressAux(AppPreferences.getCity(getActivity()), ((HomeActivity) getActivity()).session.getSelectedCountry(), true);
					} else {
						((HomeActivity) getActivity()).openSearchByAddressAux(AppPreferences.getCity(getActivity()), null, true);
					}
				}

			} else {
				((HomeActivity) getActivity()).openSelectCity(true);
			}
		}

        /*
         * Runs the home screen. A nested list fragment loads restaurants for a chosen location and shows
         * two swipeable carousels, one of promotional banners and one of featured products. The fragment
         * code reaches back into the host by casting getActivity() to HomeActivity, then reads and changes
         * its session, views and flags directly, so it only works while attached to this activity.
         * Carousel pages come from FragmentStatePagerAdapters whose page counts are static fields. Each
         * page reads its item from a session list by position, loads an image with Picasso into a Target,
         * and opens the matching restaurant or a deep link when tapped.
         */

        /**
         * Puts the home screen back into its unfiltered default state. It rebuilds the filter
         * buttons, clears deepLinkHandled, hides the search, logo, cart, cancel button and
         * overlay, resets the filters, restores the toolbar through exitSearchMode and disables
         * the nav buttons. All three reload entry points call it first, so each load starts from
         * the same screen.
         */
        private void resetHomeState() {
            ((HomeActivity) getActivity()).setupFilterButtons();
            ((HomeActivity) getActivity()).deepLinkHandled = false;
            // slideInPanel runs only when the panel container is INVISIBLE, so a panel that is
            // already shown is not slid in again.
            if (((HomeActivity) getActivity()).bannerContainer2.getVisibility() == View.INVISIBLE)
                ((HomeActivity) getActivity()).slideInPanel();

            if (getActivity() != null) {
                addressRequested = false;
                ((HomeActivity) getActivity()).floatingButton.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).resetFilters();
                if (((HomeActivity) getActivity()).searchContainer.getVisibility() == View.VISIBLE)
                    ((HomeActivity) getActivity()).searchContainer.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).logoView.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).cartText.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).exitSearchMode();
                if (((HomeActivity) getActivity()).cancelButton.getVisibility() == View.VISIBLE)
                    ((HomeActivity) getActivity()).cancelButton.setVisibility(View.GONE);
                ((HomeActivity) getActivity()).setNavButtonsEnabled(false);
                // searchField stays null until the search view is assigned, and then there is no
                // text to clear.
                if (searchField != null)
                    searchField.setText("");
                if (((HomeActivity) getActivity()).overlayLayout.getVisibility() == View.VISIBLE)
                    ((HomeActivity) getActivity()).overlayLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Chooses where the next location comes from. If the activity has autoSelectCity set and
         * the user asked for the reset, the delivery picker opens. Otherwise the static
         * alternateFlow flag chooses a one-shot request limited by ApiConfig.TIMEOUT_MILLIS, or
         * continuous GPS updates. For example, with autoSelectCity true but userReset false, the
         * choice falls through to the alternateFlow test.
         */
        public void reloadHome(boolean userReset) {
            resetHomeState();
            if (((HomeActivity) getActivity()).autoSelectCity && userReset)
                ((HomeActivity) getActivity()).openSelectDelivery();
            else if (HomeActivity.alternateFlow)
                requestLocation(ApiConfig.TIMEOUT_MILLIS);
            else
                startGpsUpdates();
        }

        /**
         * Loads restaurants around the saved home address, passing its zip code too. Without a
         * saved home address only the reset happens and nothing loads.
         */
        public void showHomeAddress() {
            resetHomeState();
            if (((HomeActivity) getActivity()).session.getHomeAddress() != null)
                loadRestaurants(((HomeActivity) getActivity()).session.getHomeAddress().getLatitude(),
                        ((HomeActivity) getActivity()).session.getHomeAddress().getLongitude(),
                        ((HomeActivity) getActivity()).session.getHomeAddress().getZipCode());
        }

        /**
         * Like showHomeAddress, but uses the street the user typed and passes no zip code.
         */
        public void showEnteredStreet() {
            resetHomeState();
            if (((HomeActivity) getActivity()).session.getEnteredStreet() != null)
                loadRestaurants(((HomeActivity) getActivity()).session.getEnteredStreet().getLatitude(),
                        ((HomeActivity) getActivity()).session.getEnteredStreet().getLongitude(), null);
        }

        /**
         * Only position changes matter, and onScroll handles those, so scroll state changes are
         * ignored.
         */
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        // Shows the panel when scrolling up and hides it when scrolling down past the fourth row.
        @Override
        public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            if (absListView.getId() == absListView.getId()) {
                // Reads the first visible row from the list itself, the same value the framework
                // passes as the first int argument.
                final int currentFirstVisible = absListView.getFirstVisiblePosition();

                // Worked example: moving up from row 6 to row 5 slides the panel in. Moving down
                // from row 2 to row 3 does nothing because 3 is not above 3. Moving from 3 to 4
                // slides the panel out.
                if (currentFirstVisible < lastFirstVisible)
                    ((HomeActivity) getActivity()).slideInPanel();
                else if (currentFirstVisible > 3 && currentFirstVisible > lastFirstVisible)
                    ((HomeActivity) getActivity()).slideOutPanel();

                // Stored after the comparison so the next callback compares against this one.
                // Repeated callbacks at the same row match neither branch.
                lastFirstVisible = currentFirstVisible;
            }
        }
    }

}
