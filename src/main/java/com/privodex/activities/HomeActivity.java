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

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.privodex.activities.drawerlayout.ScrimInsetsFrameLayout;
import com.privodex.customtypeface.CustomTypefaceSpan;
import com.privodex.model.FilterConfiguration;
import com.privodex.model.Session;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.services.core.JSONClient;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.DialogUtils;
import java.util.ArrayList;
import java.util.Calendar;

import unnamed.DrawerMenu;
import unnamed.LocationApi;
import unnamed.MenuListAdapter;
import unnamed.R;

/**
 * Implements the insets and drawer item callbacks so this activity can register itself as the
 * listener. Almost every view reference below is assigned once in onCreate and never replaced.
 */
@SuppressLint("Recycle")
public class HomeActivity extends BaseActivity implements ScrimInsetsFrameLayout.InsetsListener, DrawerMenu.ItemCallback {

    /**
     * Static fields are shared by all instances of this activity rather than reset per instance;
     * playServicesAvailable is overwritten in every onCreate.
     */
    static String myAccountAction;
    static boolean playServicesAvailable = false;
    static boolean bannerPosition = false;
    Dialog infoDialog;
    Dialog gpsDialog;
    Dialog errorDialog;
    Dialog citySelectDialog;
    ImageView logoImage;
    TextView titleView;
    RestaurantListFragment homeFragment;
    FragmentManager fragmentManager;
    Dialog cityDialog;
    LinearLayout bottomBar;
    Button categoryButton;
    Button countryButton;
    Button sortButton;
    boolean categoryChanged;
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
    public SwitchCompat discountSwitch;
    public SwitchCompat deliverySwitch;
    public RelativeLayout bannerContainer;
    public TextView cityView;
    RelativeLayout searchContainer;
    TextView emptyText;
    Display display;
    MenuListAdapter drawerAdapter;
    RelativeLayout emptyState;
    FrameLayout overlayView;
    RelativeLayout progressLayout;
    TextView locationsText;
    TextView addressText;
    RelativeLayout loadingLayout;
    TextView ratingTitleText;
    TextView ratingHintText;
    TextView ratingText;
    Button giveFeedbackButton;
    Button dontRejectButton;
    Button cancelButton;
    /**
     * Only set when state is restored, from the "coordinates" entry of the saved bundle.
     */
    Location lastLocation;
    private int accentColor;
    private ColorStateList defaultTextColor;
    private RelativeLayout layoutTop;
    private RelativeLayout overlayLayout;
    private ImageView logoView;
    PaymentMethodForRefine selectedPaymentMethod;
    RelativeLayout bannerLayout;
    ListView categoryList;
    Category selectedCategory;
    Button panelDoneButton;
    TextView categoryPanelTitle;
    Button orderApplyButton;
    RelativeLayout orderPanel;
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
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private GoogleApiClient googleApiClient;
    /**
     * Starts empty and is replaced by the "search" entry when onCreate restores saved state.
     */
    private String searchQuery = "";
    boolean restoredFromState = false;
    public boolean autoSelectCity = false;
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
    int actionBarHeight = 0;
    boolean ratingPromptShown = false;
    /**
     * keyboardVisible and skipKeyboardHide are read and written only by the global layout listener
     * set up in onCreate.
     */
    boolean keyboardVisible = false;
    boolean skipKeyboardHide = false;
    boolean categoryModeActive = false;
    boolean chainModeActive = false;
    boolean filterPanelOpen = false;
    boolean deepLinkHandled = false;
    private boolean chainDeepLinkPending = false;
    ArrayList<String> categoryHistory = new ArrayList<>();
    boolean navigateToOddCities = false;
    boolean needsAppInit = false;
    boolean cityOrCountryChosen = false;
    public boolean pendingClaim = false;
    boolean wasPaused = false;
    boolean isInSearchMode = false;
    boolean locationRequestPending = false;
    boolean isResumePending = false;
    boolean alternateFlow = false;
    boolean hasCity = false;
    boolean favoritesLoaded = false;
    boolean favoritesPending = false;
    boolean locationDialogShown = false;
    public boolean listLocked = false;
    public boolean refreshPending = false;
    int retryCount = 0;
    boolean cityPanelOpen = false;
    boolean countryPanelOpen = false;
    boolean orderPanelOpen = false;
    int requestCount = 0;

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

        drawerLayout.a(new DrawerToggleListener());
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
        // Calls a(1) when no country is stored and a(0) otherwise; onResume repeats the same
        // check, while onPause always calls a(1).
        if (AppPreferences.getCountry(this) == null) {
            drawerLayout.a(1);
        } else {
            drawerLayout.a(0);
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
        setupCategoryList();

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

        googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationApi.API).build();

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

        userMenuItems.add(getString(R.string.account_login));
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
        drawerLayout.a(1);
        wasPaused = true;
        hideSoftKeyboard();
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
            drawerLayout.a(1);
        } else {
            drawerLayout.a(0);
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
            homeFragment.mainMenuItem.setVisible(false);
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
            if (homeFragment != null && homeFragment.mainMenuItem != null && homeFragment.searchMenuItem != null) {
                homeFragment.mainMenuItem.setVisible(true);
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

}
