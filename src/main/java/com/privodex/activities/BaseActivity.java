/*
 * Base screen for the app's activities: it loads shared fonts and number formats, styles the
 * toolbar by checking the running subclass's simple name, and ties lifecycle callbacks to
 * attribution, messaging-session and analytics calls. Several background tasks are started here,
 * each with a callback that passes results to an empty hook (onTrackingFinished,
 * onRestaurantLoaded and others) for subclasses to override. Application start-up runs as a chain:
 * init task, optional version dialog, copying login data into the session, tracking task, then
 * onTrackingFinished. Dialogs are created and reused by numeric id through the platform's
 * managed-dialog calls, and they share session, activeVersioning and appInitResult with the tasks.
 */
package com.privodex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.appboy.Appboy;
import com.privodex.broadcastreceiver.ReceiverRegistry;
import com.privodex.model.Address;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.model.OrdersListData;
import com.privodex.model.Restaurant;
import com.privodex.model.Review;
import com.privodex.model.Session;
import com.privodex.model.VersionButton;
import com.privodex.model.Versioning;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.functionmanager.ApplicationInitResult;
import com.privodex.services.functionmanager.ApplicationInitTask;
import com.privodex.services.landings.GetCustomLandingByLinkResult;
import com.privodex.services.landings.GetCustomLandingByLinkTask;
import com.privodex.services.logs.LogResult;
import com.privodex.services.logs.LogTask;
import com.privodex.services.restaurantmanager.GetRestaurantByLinkResult;
import com.privodex.services.restaurantmanager.GetRestaurantByLinkTask;
import com.privodex.services.restaurantmanager.ValidateCoordinatesResult;
import com.privodex.services.restaurantmanager.ValidateCoordinatesTask;
import com.privodex.services.reviewsmanager.PushReviewsResult;
import com.privodex.services.reviewsmanager.PushReviewsTask;
import com.privodex.services.tracking.TrackingResult;
import com.privodex.services.tracking.TrackingTask;
import com.privodex.utils.PriceParser;
import com.privodex.utils.AppPreferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import unnamed.R;
import unnamed.FabricLogger;
import unnamed.ExperimentManager;
import unnamed.EventTracker;
import unnamed.AppboyTracker;
import unnamed.AnalyticsTracker;
import unnamed.TvCollector;
import unnamed.CountryAlertFactory;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance; each onCreate overwrites it with the newest
     * activity's simple class name.
     */
    static String logTag = "BaseActivity";

    /**
     * Booleans
     */
    boolean pendingInit = false, versionDialogDeferred = false, initFlag = false;
    
    /**
     * Strings
     */
    String dialogMessage = "";
    /**
     * Records the latest task started; only validateCoordinates sets it here.
     */
    String lastTaskName = "";

    /**
     * Dialogs
     */
    Dialog versionDialog, errorDialog, infoDialog, termsDialog, freeOrderDialog, languageDialog;

    /**
     * Other Objects
     */
    protected Restaurant restaurant;
    /**
     * Shared session passed into tasks and read by most helpers; the code here never assigns it,
     * so it must be set before a task or lifecycle step reads it.
     */
    public Session session;
    /**
     * Holds the init result between the version dialog and applyLoginResult, so the
     * "closeDialogue" button can resume the login step later.
     */
    ApplicationInitResult appInitResult;
    /**
     * The versioning entry picked by handleAppInitResult; dialog 111 and its button actions read
     * it, so it must be set before showDialog(111).
     */
    Versioning activeVersioning;
    /**
     * Dialog mode chosen by the last init call; startTracking reuses it, so tracking shows the
     * same kind of progress dialog as the init task did.
     */
    JSONClient.DialogType dialogType = JSONClient.DialogType.NONE;

    // TASKS
    public ApplicationInitTask appInitTask;
    /**
     * Each task field holds only the most recently started instance, because every start replaces
     * it; onDestroy can therefore cancel only that one.
     */
    private TrackingTask trackingTask;
    private PushReviewsTask pushReviewsTask;
    private GetCustomLandingByLinkTask customLandingTask;
    private GetRestaurantByLinkTask restaurantByLinkTask;
    private ValidateCoordinatesTask validateCoordinatesTask;
    private LogTask logTask;

    // UI components
    Country selectedCountry;
    /**
     * Startup-check task; once it is non-null onResume will not start another, which keeps the
     * check to one per activity instance.
     */
    TvCollector pendingTask = null;
    /**
     * Only read in onPause, and only for HomeActivity, to tag the session log with a
     * GPS-permission suffix.
     */
    boolean gpsPermissionRequested = false;
    /**
     * Set by setupToolbar from the inflated layout; setupCustomActionBar reads it for one
     * subclass, so it must have been found there first.
     */
    Toolbar toolbar;
    /**
     * Stored by setupToolbar; setupCustomActionBar dereferences it without a null check, so the
     * toolbar setup has to run first.
     */
    ActionBar actionBar;

    /**
     * Public types
     */
    public Typeface robotoBold, robotoRegular, robotoMedium, robotoLight, tabithaTtf, tabithaOtf;

    /**
     * Public values
     */
    public DisplayMetrics displayMetrics;
    /**
     * Comes from the package info in onCreate; it stays null if the lookup fails, and
     * handleAppInitResult parses it as the app version.
     */
    protected String appVersionName;
    /**
     * Records the id of the last dialog built by onCreateDialog, not the one shown most recently,
     * because the platform builds each id only once.
     */
    int dialogId;

    // Decimal formats
    DecimalFormat twoDecimalFormat, paddedDecimalFormat, oneDecimalFormat;

    /**
     * Declared but never assigned in this class.
     */
    Calendar calendar;
    /**
     * Set in onStart when a messaging session opens and cleared in onResume after one in-app
     * message refresh, so the refresh happens once per opened session.
     */
    boolean appboySessionOpened;

    /**
     * Loads all six typefaces from assets for each activity instance, builds the shared number
     * formats, reads the version name and applies the stored locale before any subclass inflates
     * views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Typefaces
        robotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        robotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        tabithaTtf = Typeface.createFromAsset(getAssets(), "fonts/Tabitha.ttf");
        tabithaOtf = Typeface.createFromAsset(getAssets(), "fonts/Tabitha.otf");

        displayMetrics = getResources().getDisplayMetrics();
        // "#.##" has no required integer digit, so 0.5 prints as ".5"; "0.##" below forces one,
        // giving "0.5". Both drop trailing zeros, so 2.0 prints as "2", and both use the default
        // locale's separator.
        twoDecimalFormat = new DecimalFormat("#.##");
        paddedDecimalFormat = new DecimalFormat("0.##");
        // Fixed to US symbols, so the decimal separator is always a dot whatever the device
        // locale; 3.25 formats as "3.2" or "3.3" depending on rounding, with one digit at most.
        oneDecimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));

        logTag = this.getClass().getSimpleName();

        // If the package lookup fails the exception message is only logged and appVersionName
        // stays null.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(logTag, e.getMessage());
        }

        // Applies the stored city code and language to the base context at creation, so layouts
        // inflated afterwards use that locale.
        AppPreferences.updateLocale(getBaseContext(), AppPreferences.getCityCode(this), AppPreferences.getLanguage(this));
    }

    /**
     * Hook that subclasses override to return false when their layout has no toolbar;
     * setContentView then skips setupToolbar.
     */
    protected boolean usesToolbar() {
        return true;
    }

    @Override
    public void setContentView(int viewLayoutResId) {
        // Inflated with a null parent so the toolbar can be found and configured before the view
        // is attached; super.setContentView then installs this same view.
        View simBar = getLayoutInflater().inflate(viewLayoutResId, null);
        if (usesToolbar()) {
            setupToolbar(simBar);
        }
        super.setContentView(simBar);
    }

    /**
     * Behaviour is keyed on literal subclass simple names, so renaming an activity class silently
     * changes its toolbar. Any exception, such as a missing view or a null action bar, is caught
     * and printed, leaving the toolbar partly set up.
     */
    protected void setupToolbar(View simBar) {
        try {
            toolbar = (Toolbar) simBar.findViewById(R.id.toolbar);
            if (toolbar != null) {
                ImageView icon = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
                TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);

                // Hides the logo and shows the text title on the successful-checkout screen when
                // the resource switch for that screen is off.
                if (!getResources().getBoolean(R.bool.show_logo_checkout_successful) &&
                        this.getClass().getSimpleName().equals("CheckOutSuccessfulActivity")) {
                    icon.setVisibility(View.GONE);
                    title.setVisibility(View.VISIBLE);
                }
                // For every other screen except the delivery-selection and checkout ones, the
                // general logo switch decides; the next check then forces the logo back on for
                // SelectDeliveryActivity.
                if (!getResources().getBoolean(R.bool.show_toolbar_logo) &&
                        (!this.getClass().getSimpleName().equals("SelectDeliveryActivity") && !this.getClass().getSimpleName().equals("CheckOutSuccessfulActivity"))) {
                    icon.setVisibility(View.GONE);
                    title.setVisibility(View.VISIBLE);
                }
                if (this.getClass().getSimpleName().equals("SelectDeliveryActivity")) {
                    icon.setVisibility(View.VISIBLE);
                    title.setVisibility(View.GONE);
                }
            }

            // Only these named screens install the layout toolbar as the support action bar;
            // others keep whatever action bar the window already provides, which
            // getSupportActionBar returns below.
            if (this.getClass().getSimpleName().equals("HomeActivity") || this.getClass().getSimpleName().equals("SearchByAddressActivityAux")) {
                setSupportActionBar(toolbar);
                toolbar.setNavigationIcon(R.drawable.ic_navigation);
            } else if (this.getClass().getSimpleName().equals("CheckOutSuccessfulActivity")) {
                setSupportActionBar(toolbar);
            } else if (this.getClass().getSimpleName().equals("CustomLandingActivity")) {
                setSupportActionBar(toolbar);
            } else if (this.getClass().getSimpleName().equals("SelectDeliveryActivity")) {
                setSupportActionBar(toolbar);
            }

            // Elevation 0 removes the bar's shadow; a null action bar throws here and is caught by
            // the surrounding try.
            actionBar = getSupportActionBar();
            actionBar.setElevation(0);

            if (this.getClass().getSimpleName().equals("CheckOutSuccessfulActivity")) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
            } else if (this.getClass().getSimpleName().equals("CustomLandingActivity")) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
            } else if (this.getClass().getSimpleName().equals("ServiceNotAvailableActivity")) {
                actionBar.setDisplayShowHomeEnabled(false);
            } else if (this.getClass().getSimpleName().equals("HomeActivity") || this.getClass().getSimpleName().equals("SearchByAddressActivityAux")) {
                actionBar.setDisplayShowTitleEnabled(false);
            } else if (this.getClass().getSimpleName().equals("SelectDeliveryActivity")) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setHomeButtonEnabled(true);
            } else if (!this.getClass().getSimpleName().equals("SearchByAddressActivity")) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setHomeButtonEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the action bar contents with the custom title layout. Requires actionBar (and for
     * SearchByAddressActivityAux, toolbar) set by setupToolbar, and a non-null title, since
     * title.equals is called on it.
     */
    protected void setupCustomActionBar(String title, boolean useColorAccent, ViewGroup root, boolean hideNavigation) {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Clears any previous custom view first, so repeated calls do not stack views.
        actionBar.setCustomView(null);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_custom, root, false);
        TextView titleToShow = (TextView) v.findViewById(R.id.action_bar_title);
        // The scrollable-title string enables scrolling for long text; the literal "Opción" is
        // swapped for the localized option title resource before display.
        if (title.equals(getString(R.string.title_scrollable))) {
            titleToShow.setMovementMethod(new ScrollingMovementMethod());
        } else {
            if (title.equals("Opción")) {
                title = getString(R.string.option_title);
            }
        }
        titleToShow.setText(title);
        if (useColorAccent) {
            titleToShow.setTextColor(getResources().getColor(R.color.color_accent));
        }
        titleToShow.setTypeface(robotoMedium);

        // hideNavigation removes the home and up affordances and hides the title; for
        // SearchByAddressActivityAux it also clears the navigation icon and applies the search
        // header colour.
        if (hideNavigation) {
            if (this.getClass().getSimpleName().equals("SearchByAddressActivityAux")) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                toolbar.setNavigationIcon(null);
                toolbar.setBackgroundColor(getResources().getColor(R.color.search_header_background));
                titleToShow.setVisibility(View.GONE);
            } else {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                titleToShow.setVisibility(View.GONE);
            }
        } else {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);

            // With navigation shown, SearchByAddressActivityAux hides the title, restores the
            // navigation icon and switches back to the normal toolbar colour; other screens just
            // show the title.
            if (this.getClass().getSimpleName().equals("SearchByAddressActivityAux")) {
                titleToShow.setVisibility(View.GONE);
                toolbar.setNavigationIcon(R.drawable.ic_navigation);
                toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
            } else {
                titleToShow.setVisibility(View.VISIBLE);
            }
        }
        actionBar.setCustomView(v);
    }

    /**
     * Order matters: attribution resume, session-state logging, messaging receiver registration
     * with a one-time in-app refresh, then the startup check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();

        // HomeActivity is skipped here because it logs its session state in onPause instead.
        if (!this.getClass().getSimpleName().equals("HomeActivity")) {
            FabricLogger.logSessionState(AppPreferences.isDebug(this.getApplicationContext()), this.getClass().getSimpleName().toString(), this.session, this.restaurant, AppPreferences.getCoordinates(this.getApplicationContext()), this);
        }

        // Registration needs both the stored preference and the resource switch; onPause
        // unregisters under the preference alone.
        if (AppPreferences.isUsesAppboy(this) && getResources().getBoolean(R.bool.appboy_enabled)) {
            ReceiverRegistry.getInstance().register(this);

            if (this.appboySessionOpened && getResources().getBoolean(R.bool.appboy_enabled)) {
                Appboy.getInstance(this).requestInAppMessageRefresh();
                this.appboySessionOpened = false;
            }
        }

        // Start the check once per activity instance
        if (!AppPreferences.isDebug(this.getApplicationContext())) {
            // Skipped in debug builds and when no country is selected; any exception, including
            // one from a null session, is caught so resuming continues.
            try {
                if (pendingTask == null && getResources().getBoolean(R.bool.startup_check_enabled) && session.getSelectedCountry() != null) {
                    pendingTask = CountryAlertFactory.createCountryAlert(session, this);
                    pendingTask.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the app-wide visibility flag before calling super; onStart sets it back to true.
     */
    @Override
    protected void onPause() {
        PedidosYa.activityVisible = false;
        super.onPause();
        Adjust.onPause();

        if (this.getClass().getSimpleName().equals("HomeActivity")) {
            // For HomeActivity the logged screen name gets a " (GPS Permission)" suffix when a GPS
            // permission request was made, so those pauses can be told apart.
            if (gpsPermissionRequested) {
                FabricLogger.logSessionState(AppPreferences.isDebug(this.getApplicationContext()), this.getClass().getSimpleName().toString() + " (GPS Permission)", this.session, this.restaurant, AppPreferences.getCoordinates(this.getApplicationContext()), this);
            } else {
                FabricLogger.logSessionState(AppPreferences.isDebug(this.getApplicationContext()), this.getClass().getSimpleName().toString(), this.session, this.restaurant, AppPreferences.getCoordinates(this.getApplicationContext()), this);
            }
        }
        if (AppPreferences.isUsesAppboy(this)) {
            ReceiverRegistry.getInstance().unregister(this);
        }
    }

    /**
     * Marks the app visible, opens a messaging session when both switches allow it, and tracks the
     * screen view; any failure is caught so onStart still completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PedidosYa.activityVisible = true;
        try {
            // APPBOY
            if (AppPreferences.isUsesAppboy(this) && getResources().getBoolean(R.bool.appboy_enabled)) {
                // openSession returning true sets the flag that onResume uses to trigger one
                // in-app message refresh.
                if (Appboy.getInstance(this).openSession(this)) {
                    appboySessionOpened = true;
                }
            }
            // Screen tracking needs a city code other than "No", a non-debug build, and a screen
            // other than RestaurantDetailActivity.
            if (!AppPreferences.getCityCode(getApplicationContext()).equals("No")) {
                if (!AppPreferences.isDebug(this.getApplicationContext()) && !this.getClass().getSimpleName().equals("RestaurantDetailActivity")) {
                    AnalyticsTracker.getInstance().trackScreen(this.getApplication(), this, this.session, this.getClass().getSimpleName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the messaging session opened in onStart whenever the resource switch is on, without
     * rechecking the stored preference.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (getResources().getBoolean(R.bool.appboy_enabled)) {
            Appboy.getInstance(this).closeSession(this);
        }
    }

    /**
     * A successful result for request code 101 restarts the screen by finishing it and relaunching
     * its original intent; the result is still passed to super afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (101 == requestCode && Activity.RESULT_OK == resultCode) {
            // Restart activity
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dismisses the progress dialog and cancels each task that was started, so no callback runs
     * against a destroyed activity; only the latest instance of each task is reachable.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel running tasks
        if (appInitTask != null) {
            appInitTask.cancelDialog();
            appInitTask.cancel(true);
        }
        if (trackingTask != null) {
            trackingTask.cancelDialog();
            trackingTask.cancel(true);
        }
        if (pushReviewsTask != null) {
            pushReviewsTask.cancelDialog();
            pushReviewsTask.cancel(true);
        }
        if (logTask != null) {
            logTask.cancelDialog();
            logTask.cancel(true);
        }
        if (restaurantByLinkTask != null) {
            restaurantByLinkTask.cancelDialog();
            restaurantByLinkTask.cancel(true);
        }
        if (validateCoordinatesTask != null) {
            validateCoordinatesTask.cancelDialog();
            validateCoordinatesTask.cancel(true);
        }
        if (customLandingTask != null) {
            customLandingTask.cancelDialog();
            customLandingTask.cancel(true);
        }
    }

    /**
     * [TASK] Application Init
     */
    public void initApplication() {
        // Sets the normal dialog mode, which startTracking later reuses. The stored user hash is
        // sent when non-empty; otherwise the task runs with no arguments.
        this.dialogType = JSONClient.DialogType.NORMAL;
        appInitTask = new ApplicationInitTask(this, session, this.dialogType);
        appInitTask.setCallback(appInitCallback);
        if (!AppPreferences.getUserHash(this).equals("")) {
            appInitTask.execute(AppPreferences.getUserHash(this));
        } else {
            appInitTask.execute();
        }
    }

    public void initApplicationWithDialog(JSONClient.DialogType mDialogType) {
        // Same as initApplication but with a caller-chosen dialog mode; a null hash is treated
        // like an empty one.
        this.dialogType = mDialogType;
        appInitTask = new ApplicationInitTask(this, session, this.dialogType);
        appInitTask.setCallback(appInitCallback);
        String userHash = AppPreferences.getUserHash(this);
        if (userHash == null || userHash.equals("")) {
            appInitTask.execute();
        } else {
            appInitTask.execute(userHash);
        }
    }

    public void initApplicationForUrl(String pUrl, JSONClient.DialogType mDialogType) {
        // A non-empty URL is passed to the init task in place of the user hash; null or empty
        // falls back to the stored hash, even if that is empty.
        this.dialogType = mDialogType;
        appInitTask = new ApplicationInitTask(this, session, this.dialogType);
        appInitTask.setCallback(appInitCallback);

        if (pUrl == null || pUrl.equals("")) {
            appInitTask.execute(AppPreferences.getUserHash(this.getApplicationContext()));
        } else {
            appInitTask.execute(pUrl);
        }
    }

    /**
     * Entry of the start-up chain: a result goes to handleAppInitResult, and any failure shows the
     * error dialog with id 59, with exceptions from showing it swallowed.
     */
    public ServiceTaskCallback<ApplicationInitResult> appInitCallback = new ServiceTaskCallback<ApplicationInitResult>() {
        @Override
        public void onSuccess(ApplicationInitResult result) {
            handleAppInitResult(result);
        }

        @Override
        public void onFail() {
            try {
                showDialog(59);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshToken() {
        }

        public void handleAppInitResult(ApplicationInitResult result) {
            // A response code of 0 only sends an "AppInit" log event and stops the chain; any
            // other code goes on to version checks and login.
            if (result != null && result.responseCode == 0) {
                logEvent("AppInit", "");
            } else {
                // Current app version as a double, compared against each versioning rule in
                // isVersionApplicable.
                Double app_version = PriceParser.parsePrice(appVersionName);
                if (result.getVersioning() != null && result.getVersioning().size() > 0) {
                    activeVersioning = null;
                    for (Versioning versioning : result.getVersioning()) {
                        // Keeps the applicable entry with the lowest priority() value; an entry
                        // replaces the current one only when its value is strictly lower, so ties
                        // keep the earlier one. Example: values 3, 1, 1 choose the second entry.
                        if (activeVersioning == null ||
                                activeVersioning.getVersionType().priority() > versioning.getVersionType().priority()) {
                            if (isVersionApplicable(versioning, app_version)) {
                                // Validate against reinit count
                                if (versioning.getVersionType() != Versioning.VersionMessageType.REINITIALIZE || (versioning.getVersionType() == Versioning.VersionMessageType.REINITIALIZE && AppPreferences.getVersionReinitCount(getApplicationContext()) < versioning.getReinitCount())) {
                                    activeVersioning = versioning;
                                }
                            }
                        }
                    }
                    if (activeVersioning != null) {
                        appInitResult = result;
                        // With no deferral, dialog 111 is shown and the chain waits for a button;
                        // when deferred, pendingInit is set and login is applied at once without
                        // the dialog.
                        if (!versionDialogDeferred) {
                            showDialog(111);
                        } else {
                            pendingInit = true;
                            applyLoginResult();
                        }
                    } else {
                        appInitResult = result;
                        applyLoginResult();
                    }
                } else {
                    appInitResult = result;
                    applyLoginResult();
                }
            }
        }
    };

    /**
     * Requires appInitResult to be set. A login result is copied into preferences and the session,
     * experiments start and saved locations are cleared; without one, only the newsletter opt-in
     * is sent. Tracking starts either way.
     */
    private void applyLoginResult() {
        if (appInitResult.getLoginUserResult() != null) {
            // The hash is saved before the session fields so later inits send it to the init task.
            AppPreferences.setUserHash(getApplicationContext(), appInitResult.getLoginUserResult().getHash());
            AppPreferences.setUserIsNew(getApplicationContext(), false);
            AppPreferences.setUserId(getApplicationContext(), appInitResult.getLoginUserResult().getId());
            ExperimentManager.initExperiments(getApplicationContext());
            session.setUserHash(appInitResult.getLoginUserResult().getHash());
            session.setUserMobile(appInitResult.getLoginUserResult().getUserMobile());
            session.setUserReceiveSMS(appInitResult.getLoginUserResult().isUserReceiveSMS());
            session.setUserName(appInitResult.getLoginUserResult().getName());
            session.setUserLastName(appInitResult.getLoginUserResult().getLastName());
            session.setUserNickname(appInitResult.getLoginUserResult().getNickname());
            session.setUserEmail(appInitResult.getLoginUserResult().getEmail());
            session.setUserUserIdentityCard(appInitResult.getLoginUserResult().getUserIdentityCard());
            session.setUserFacebookAutoShare(appInitResult.getLoginUserResult().isFacebookAutoShare());
            session.setUserReceivesReviewReminder(appInitResult.getLoginUserResult().isUserReceivesReviewReminder());
            session.setUserReceivesNewsletter(appInitResult.getLoginUserResult().isUserReceivesNewsletter());
            session.setUserAvatar(appInitResult.getLoginUserResult().getUserAvatar());
            session.setUserReceivesPushNewsletter(appInitResult.getLoginUserResult().isUserReceivesPushNewsletter());
            session.setUserOrderNotificationSMS(appInitResult.getLoginUserResult().getOrderNotificationSMS());
            session.setUserReceivesPushOrderConfirmation(appInitResult.getLoginUserResult().isReceivesPushOrderConfirmation());
            // Clears the session's saved locations so they can be filled for the user who just
            // logged in.
            session.getMyLocations().clear();

            if (AppPreferences.isUsesAppboy(getApplicationContext()) && getResources().getBoolean(R.bool.appboy_enabled)) {
                AppboyTracker.getInstance().identifyUser(this, appInitResult.getLoginUserResult(), true);
            }

            session.setUserReceivesPushReviewReminder(appInitResult.getLoginUserResult().isUserReceivesPushReviewReminder());
            session.setMigrationId(appInitResult.getLoginUserResult().getMigrationId());
            session.setUserId(appInitResult.getLoginUserResult().getId());
        } else {
            if (AppPreferences.isUsesAppboy(getApplicationContext()) && getResources().getBoolean(R.bool.appboy_enabled)) {
                AppboyTracker.getInstance().setNewsletterOptin(this, true);
            }
        }
        startTracking();
    }

    /**
     * [TASK] Tracking
     */
    private void startTracking() {
        // Uses the dialog mode left by the last init call; the result flows to
        // handleTrackingResult and then onTrackingFinished.
        trackingTask = new TrackingTask(this, session, this.dialogType);
        trackingTask.setCallback(trackingCallback);
        trackingTask.execute();
    }

    /**
     * Hook run after the tracking result has been saved; subclasses continue their start-up flow
     * from here.
     */
    public void onTrackingFinished() {
    }

    private ServiceTaskCallback<TrackingResult> trackingCallback = new ServiceTaskCallback<TrackingResult>() {
        @Override
        public void onSuccess(TrackingResult result) {
            handleTrackingResult(result);
        }

        @Override
        public void onFail() {
            try {
                showDialog(59);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshToken() {
        }

        public void handleTrackingResult(TrackingResult result) {
            // Code 0 only logs and ends the chain, so onTrackingFinished is not called in that
            // case.
            if (result != null && result.responseCode == 0) {
                logEvent("invokeAmplitudeTracking", "");
            } else {
                TrackingResult savedObj = AppPreferences.getTrackingObject(getApplicationContext());
                // The stored tracking object is overwritten when it differs from a non-null
                // result, or written for the first time when none is stored; an equal result
                // leaves preferences as they are.
                if (result != null && savedObj != null && !savedObj.equals(result)) {
                    // Share Preferences Update Required
                    AppPreferences.setTrackingObject(getApplicationContext(), result);
                } else if (savedObj == null) {
                    if (result != null) {
                        // Share Preferences First Update Required
                        AppPreferences.setTrackingObject(getApplicationContext(), result);
                    }
                }
                // Onwards
                onTrackingFinished();
            }
        }
    };

    /**
     * [TASK] Push Reviews
     */
    public void fetchPushReviews(String orderId) {
        // The order id is passed to the task; the result reaches onPushReviewsLoaded through
        // handlePushReviewsResult.
        pushReviewsTask = new PushReviewsTask(this, JSONClient.DialogType.NORMAL);
        pushReviewsTask.setCallback(pushReviewsCallback);
        pushReviewsTask.execute(orderId);
    }

    /**
     * Hook that receives the order built from a review notification and whether it already has a
     * review.
     */
    public void onPushReviewsLoaded(OrdersListData pOrder, boolean hasReview) {
    }

    public ServiceTaskCallback<PushReviewsResult> pushReviewsCallback = new ServiceTaskCallback<PushReviewsResult>() {
        @Override
        public void onSuccess(PushReviewsResult result) {
            handlePushReviewsResult(result);
        }

        @Override
        public void onFail() {
            // Fail - Show Error Dialog
            showDialog(59);
        }

        @Override
        public void onRefreshToken() {
        }

        public void handlePushReviewsResult(PushReviewsResult result) {
            // Code 0 only logs an event; other codes build an order object for the review screen.
            if (result != null && result.responseCode == 0) {
                logEvent("invokegetPush", "");
            } else {
                OrdersListData deepLinkOrder;
                // An existing review carries its message, rating and a Review with the general
                // score; a new review carries the expected delivery window instead. Each branch
                // tracks its own initial page when the event-tracking preference is on.
                if (result.isHasReview()) {
                    // VIEW REVIEW
                    if (AppPreferences.isAmplitudeEnabled(getApplicationContext())) {
                        EventTracker.getInstance().trackInitialPage(session, "ViewReview", "", getApplication());
                    }

                    deepLinkOrder = new OrdersListData();
                    deepLinkOrder.setOrderId(result.getOrderId());
                    deepLinkOrder.setRestaurantName(result.getRestaurantName());
                    deepLinkOrder.setReviewMessage(result.getDescription());
                    deepLinkOrder.setReviewRating(result.getRating());
                    deepLinkOrder.setRegisteredDate(result.getRegisteredDate());
                    deepLinkOrder.setRestaurant(result.getRestaurant());
                    deepLinkOrder.setDetailsMinimized(result.getDetailsMinimized());
                    deepLinkOrder.setFavorite(result.isFavorite());

                    Review review = new Review();
                    review.setGeneralScore(result.getGeneralScore());
                    review.setDescription(result.getDescription());
                    deepLinkOrder.setReview(review);
                } else {
                    // NEW REVIEW
                    if (AppPreferences.isAmplitudeEnabled(getApplicationContext())) {
                        EventTracker.getInstance().trackInitialPage(session, "AddReview", "", getApplicationContext());
                    }

                    deepLinkOrder = new OrdersListData();
                    deepLinkOrder.setOrderId(result.getOrderId());
                    deepLinkOrder.setRestaurantName(result.getRestaurantName());
                    deepLinkOrder.setRestaurant(result.getRestaurant());
                    deepLinkOrder.setRegisteredDate(result.getRegisteredDate());
                    deepLinkOrder.setDetailsMinimized(result.getDetailsMinimized());
                    deepLinkOrder.setFavorite(result.isFavorite());
                    deepLinkOrder.setDeliveryExpectedFrom(result.getDeliveryExpectedFrom());
                    deepLinkOrder.setDeliveryExpectedTo(result.getDeliveryExpectedTo());
                }
                // Onwards
                onPushReviewsLoaded(deepLinkOrder, result.isHasReview());
            }
        }
    };

    /**
     * [TASK] Get Restaurant From Link
     */
    public void fetchRestaurantByLink() {
        // Each session-backed flag needs both the session item for the current production or test
        // setting and its resource switch; the other two flags come from resources alone. The same
        // five flags are built in fetchCustomLanding.
        boolean usesVisaNet = session.getVisaNetItem(AppPreferences.isProd(getApplicationContext())).isEnabled() && getResources().getBoolean(R.bool.visanet_enabled);
        boolean usesEdenred = session.getEdenredItem(AppPreferences.isProd(getApplicationContext())).isEnabled() && getResources().getBoolean(R.bool.edenred_enabled);
        boolean usesSrPago = getResources().getBoolean(R.bool.srpago_enabled);
        boolean usesOchoComer = getResources().getBoolean(R.bool.ochocomer_enabled);
        boolean usesDecidir = session.isDecidirEnabled() && getResources().getBoolean(R.bool.decidir_enabled);
        
        // Sends the deep-link restaurant and the flags; the loaded restaurant reaches
        // onRestaurantLoaded.
        restaurantByLinkTask = new GetRestaurantByLinkTask(this, JSONClient.DialogType.NORMAL, session.hasNewCategoriesEnabled());
        restaurantByLinkTask.setCallback(restaurantByLinkCallback);
        restaurantByLinkTask.execute(session.getDeepLinkRestaurant(), usesVisaNet, usesEdenred, usesSrPago, usesOchoComer, usesDecidir);
    }

    public ServiceTaskCallback<GetRestaurantByLinkResult> restaurantByLinkCallback = new ServiceTaskCallback<GetRestaurantByLinkResult>() {
        @Override
        public void onSuccess(GetRestaurantByLinkResult result) {
            handleRestaurantByLinkResult(result);
        }

        @Override
        public void onFail() {
            // Fail - Show Error Dialog
            showDialog(59);
        }

        @Override
        public void onRefreshToken() {
        }

        public void handleRestaurantByLinkResult(GetRestaurantByLinkResult result) {
            // Code 0 only logs; other codes pass the restaurant to onRestaurantLoaded.
            if (result != null && result.responseCode == 0) {
                logEvent("invokeRestaurantByLink", "");
            } else {
                onRestaurantLoaded(result.getRestaurant());
            }
        }
    };

    /**
     * Hook that receives the restaurant loaded from a deep link.
     */
    public void onRestaurantLoaded(Restaurant result) {
    }

    /**
     * [TASK] Get Custom Landing from Link
     */
    public void fetchCustomLanding() {
        // The deep-link country code wins over the one taken from the link's host name; the
        // country name saved for a banner then overrides both.
        String domainCode = extractCountryCode(session.getDeepLinkURL());
        selectedCountry = findCountryByCode(session.getDeepLinkCountry() != null ? session.getDeepLinkCountry() : domainCode);
        String bannerCountryName = AppPreferences.getBannerCustomLandingCountry(this);
        // Matches the saved banner country name without regard to case; the last match in the list
        // wins, and the preference is cleared so it applies only once.
        if (!bannerCountryName.equals("")) {
            for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
                if (session.getAvailableCuntries().get(i).getName().toLowerCase().equals(bannerCountryName.toLowerCase())) {
                    selectedCountry = session.getAvailableCuntries().get(i);
                }
            }
            AppPreferences.setBannerCustomLandingCountry(this, "");
        }
        // With no resolvable country the error dialog is shown and no request is sent.
        if (selectedCountry == null) {
            showDialog(59);
            return;
        }
        // Switching country resets the selected city, saved locations and stored city, and stores
        // the country's id as the city id.
        if (!AppPreferences.getCountry(this).equals(selectedCountry)) {
            session.setSelectedCountry(selectedCountry);
            session.setSelectedCity(null);
            session.getMyLocations().clear();
            AppPreferences.setCity(this, (City) null);
            AppPreferences.setCountry(this, selectedCountry);
            AppPreferences.setCityId(this, selectedCountry.getId());
        }
        boolean usesVisaNet = session.getVisaNetItem(AppPreferences.isProd(getApplicationContext())).isEnabled() && getResources().getBoolean(R.bool.visanet_enabled);
        boolean usesEdenred = session.getEdenredItem(AppPreferences.isProd(getApplicationContext())).isEnabled() && getResources().getBoolean(R.bool.edenred_enabled);
        boolean usesSrPago = getResources().getBoolean(R.bool.srpago_enabled);
        boolean usesOchoComer = getResources().getBoolean(R.bool.ochocomer_enabled);
        boolean usesDecidir = session.isDecidirEnabled() && getResources().getBoolean(R.bool.decidir_enabled);
        
        customLandingTask = new GetCustomLandingByLinkTask(this);
        customLandingTask.setCallback(this.customLandingCallback);
        // The landing result is delivered to onCustomLandingLoaded through
        // handleCustomLandingResult.
        customLandingTask.execute(session.getDeepLinkLanding(), selectedCountry.getId(), usesVisaNet, usesEdenred, usesSrPago, usesOchoComer, usesDecidir);
    }

    public ServiceTaskCallback<GetCustomLandingByLinkResult> customLandingCallback = new ServiceTaskCallback<GetCustomLandingByLinkResult>() {
        @Override
        public void onSuccess(GetCustomLandingByLinkResult result) {
            handleCustomLandingResult(result);
        }

        @Override
        public void onFail() {
            // Fail - Show Error Dialog
            showDialog(59);
        }

        @Override
        public void onRefreshToken() {
        }

        public void handleCustomLandingResult(GetCustomLandingByLinkResult result) {
            // Code 0 only logs; any other code hands the whole result to onCustomLandingLoaded.
            if (result != null && result.responseCode == 0) {
                logEvent("invokeCustomLandingByLink", "");
            } else {
                onCustomLandingLoaded(result);
            }
        }
    };

    /**
     * Hook that receives a custom landing loaded from a deep link.
     */
    public void onCustomLandingLoaded(GetCustomLandingByLinkResult result) {
    }

    /**
     * Splits the link on "/" and returns the last dot-separated label of the first segment
     * containing one of three known host names. Example: a host segment "name.domain.xx" yields
     * "xx". It returns null when no segment matches.
     */
    public String extractCountryCode(String deepLink) {
        String[] deepLinkSplitted = deepLink.split("/");
        for (int i1 = 0; i1 < deepLinkSplitted.length; i1++) {
            if (deepLinkSplitted[i1].contains("orderapp.example") || deepLinkSplitted[i1].contains("orderapp-alt.example") || deepLinkSplitted[i1].contains("orderapp-cl.example")) {
                String[] domainSpplited = deepLinkSplitted[i1].split("\\.");
                return domainSpplited[domainSpplited.length - 1];
            }
        }
        return null;
    }

    /**
     * Linear search over the session's available countries by exact code; a null or unknown code
     * returns null.
     */
    public Country findCountryByCode(String url) {
        for (int i = 0; i < session.getAvailableCuntries().size(); i++) {
            if (session.getAvailableCuntries().get(i).getCode().equals(url)) {
                return session.getAvailableCuntries().get(i);
            }
        }
        return null;
    }

    /**
     * [TASK] Log
     */
    public void logEvent(String pMethodName, String pBannerId) {
        // Each call replaces logTask; the result is ignored, and a failure shows the error dialog.
        logTask = new LogTask(this);
        logTask.setCallback(logCallback);
        logTask.execute(pMethodName, session, pBannerId);
    }

    public ServiceTaskCallback<LogResult> logCallback = new ServiceTaskCallback<LogResult>() {
        @Override
        public void onSuccess(LogResult result) {
            handleLogResult(result);
        }

        @Override
        public void onFail() {
            try {
                showDialog(59);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshToken() {
        }

        public void handleLogResult(LogResult result) {
        }
    };

    /**
     * [TASK] Validate Coordinates
     */
    public void validateCoordinates(Address pAddress, String ilatitude, String ilongitude) {
        // Needs restaurant set. An address supplies its own coordinates and zip code; otherwise
        // the given coordinate strings are sent with a null zip code.
        this.lastTaskName = "mTaskValidateCoordinates";
        validateCoordinatesTask = new ValidateCoordinatesTask(this, JSONClient.DialogType.NORMAL);
        validateCoordinatesTask.setCallback(validateCoordinatesCallback);
        if (pAddress != null) {
            validateCoordinatesTask.execute(restaurant.getId(), pAddress.getLatitude(), pAddress.getLongitude(), pAddress.getZipCode());
        } else {
            validateCoordinatesTask.execute(restaurant.getId(), ilatitude, ilongitude, null);
        }

    }

    public ServiceTaskCallback<ValidateCoordinatesResult> validateCoordinatesCallback = new ServiceTaskCallback<ValidateCoordinatesResult>() {
        @Override
        public void onSuccess(ValidateCoordinatesResult result) {
            handleValidateCoordinatesResult(result);
        }

        @Override
        public void onFail() {
            // Fail - Show Error Dialog
            showDialog(59);
        }

        @Override
        public void onRefreshToken() {
        }

        public void handleValidateCoordinatesResult(ValidateCoordinatesResult result) {
            // Code 0 only logs "ValidateCoordinates"; other codes, including a null result, go to
            // onCoordinatesValidated.
            if (result != null && result.responseCode == 0) {
                logEvent("ValidateCoordinates", "");
            } else {
                // Onwards
                onCoordinatesValidated(result);
            }
        }
    };

    /**
     * Hook run after the language dialog has stored a language and updated the locale.
     */
    public void onLanguageChanged() {
    }

    /**
     * Hook that receives the coordinate validation result.
     */
    public void onCoordinatesValidated(ValidateCoordinatesResult result) {
    }

    /**
     * Dialog list
     */
    /*
    * 111: Changes to versioning available
    *
    * */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show of a managed dialog, unlike onCreateDialog, which runs once per
        // id. This is why the info dialog text is refreshed here from dialogMessage on every show.
        super.onPrepareDialog(id, dialog);
        if (59 == id) {
            errorDialog = dialog;
        } else if (60 == id) {
            infoDialog = dialog;
            // Set texts
            TextView txtContent = (TextView) infoDialog.findViewById(R.id.info_dialog_text);
            txtContent.setText(dialogMessage);
        }
    }

    /**
     * Builds each dialog id once; later showDialog calls reuse it. Dialog 111 therefore keeps the
     * title, message and buttons of the activeVersioning in place when it was first built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        dialogId = id;
        Dialog dialog;
        if (111 == id) {
            versionDialog = new Dialog(this);
            versionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            versionDialog.setCancelable(false);
            versionDialog.setContentView(R.layout.dialog_version);

            // Fill Content
            TextView title = (TextView) versionDialog.findViewById(R.id.version_dialog_title);
            title.setPadding(0, 0, 0, 0);
            title.setGravity(Gravity.CENTER);
            // Portuguese texts are used when the locale language is "pt"; any other language gets
            // the Spanish texts.
            String app_language = this.getResources().getConfiguration().locale.getLanguage();
            title.setText(app_language.equals("pt") ? this.activeVersioning.getPortugueseTitle() : this.activeVersioning.getSpanishTitle());
            title.setTypeface(robotoMedium);

            TextView description = (TextView) versionDialog.findViewById(R.id.version_dialog_message);

            description.setText(app_language.equals("pt") ? this.activeVersioning.getPortugueseMessage() : this.activeVersioning.getSpanishMessage());
            description.setGravity(Gravity.CENTER);
            description.setTypeface(robotoRegular);

            // Buttons
            RelativeLayout buttonsHolder = (RelativeLayout) versionDialog.findViewById(R.id.version_dialog_buttons);
            // Button ids count up from a resource integer, and each button sits below the view
            // with the previous id, which stacks them vertically in list order.
            int buttonId = getResources().getInteger(R.integer.version_button_first_id);
            for (final VersionButton button : this.activeVersioning.getButtons()) {
                // Create dynamic button
                Button b = (Button) getLayoutInflater().inflate(R.layout.button_version, null);
                b.setId(buttonId);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.BELOW, buttonId - 1);
                params.setMargins(0, 10, 0, 0);
                b.setPadding(0, 0, 0, 0);
                b.setGravity(Gravity.CENTER);
                b.setText(app_language.equals("pt") ? button.getPortugueseLabel() : button.getSpanishLabel());
                b.setTypeface(robotoRegular);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Maps the clicked view id back to a list index by subtracting one; for
                        // example, with ids starting at 1, the second button has id 2 and reads
                        // entry 1.
                        int buttonIndex = v.getId() - 1;
                        String action = activeVersioning.getButtons().get(buttonIndex).getAction();
                        switch (action) {
                            case "closeApp":
                                finish();
                                break;
                            case "closeDialogue":
                                // Dismissing continues the start-up chain that was paused when
                                // this dialog was shown.
                                versionDialog.dismiss();
                                applyLoginResult();
                                break;
                            case "reinitialize":
                                // Preferences are cleared before the reinit count is written, so
                                // the count survives and blocks the same REINITIALIZE entry on the
                                // next start.
                                AppPreferences.clearPreferences(getApplicationContext());
                                AppPreferences.setVersionReinitCount(getApplicationContext(), activeVersioning.getReinitCount());
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                                break;
                            default:
                                // Any other action string is opened as a URI; if no activity
                                // handles it directly, the same intent is retried through a
                                // chooser.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
                                } catch (ActivityNotFoundException anfe) {
                                    anfe.printStackTrace();
                                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(action)), null));
                                }
                                break;
                        }
                    }
                });
                buttonsHolder.addView(b, params);
                buttonId++;
            }

            dialog = versionDialog;
        } else if (59 == id) {
            // Not cancelable, so it closes only through its button.
            errorDialog = new Dialog(this);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.setCancelable(false);
            errorDialog.setContentView(R.layout.dialog_error);
            TextView txtConnectionProblemTitle = (TextView) errorDialog.findViewById(R.id.error_dialog_title);
            txtConnectionProblemTitle.setTypeface(robotoMedium);
            TextView txtConnectionProblemBody = (TextView) errorDialog.findViewById(R.id.error_dialog_body);
            txtConnectionProblemBody.setTypeface(robotoRegular);
            Button btnTryAgainLater = (Button) errorDialog.findViewById(R.id.error_dialog_button);
            btnTryAgainLater.setTypeface(robotoRegular);
            btnTryAgainLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                }
            });
            dialog = errorDialog;
        } else if (108 == id) {
            termsDialog = new Dialog(this);
            termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            termsDialog.setCancelable(false);
            termsDialog.setContentView(R.layout.dialog_stamp_info);

            // Typefaces
            TextView txtViewTitle = (TextView) termsDialog.findViewById(R.id.stamp_dialog_title);
            // API levels 21 and 22 use the OTF title font; all other levels use the TTF one.
            if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
                txtViewTitle.setTypeface(tabithaOtf);
            } else {
                txtViewTitle.setTypeface(tabithaTtf);
            }
            TextView txtViewTerm1 = (TextView) termsDialog.findViewById(R.id.stamp_dialog_text1);
            txtViewTerm1.setTypeface(robotoRegular);
            TextView txtViewTerm2 = (TextView) termsDialog.findViewById(R.id.stamp_dialog_text2);
            txtViewTerm2.setTypeface(robotoRegular);
            TextView txtViewTerm3 = (TextView) termsDialog.findViewById(R.id.stamp_dialog_text3);
            txtViewTerm3.setTypeface(robotoRegular);
            TextView txtViewTerm4 = (TextView) termsDialog.findViewById(R.id.stamp_dialog_text4);
            txtViewTerm4.setTypeface(robotoRegular);
            TextView txtViewTerm5 = (TextView) termsDialog.findViewById(R.id.stamp_dialog_text5);
            txtViewTerm5.setTypeface(robotoRegular);
            TextView txtViewExtra1 = (TextView) termsDialog.findViewById(R.id.stamp_dialog_terms);
            txtViewExtra1.setTypeface(robotoRegular);
            Button btnOk = (Button) termsDialog.findViewById(R.id.stamp_dialog_ok);
            btnOk.setTypeface(robotoRegular);

            // Texts
            txtViewTitle.setText(getString(R.string.stamp_info_title));
            txtViewTerm1.setText(getString(R.string.stamp_info_text1));
            txtViewTerm2.setText(getString(R.string.stamp_info_text2));
            txtViewTerm3.setText(getString(R.string.stamp_info_text3));
            txtViewTerm4.setText(getString(R.string.stamp_info_text4));
            txtViewTerm5.setText(getString(R.string.stamp_info_text5));
            txtViewExtra1.setText(getString(R.string.stamp_info_terms));
            btnOk.setText(getString(R.string.stamp_info_ok));

            // Buttons
            txtViewExtra1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), TermsAndLegalActivity.class);
                    intent.putExtra("extra_session", session);
                    startActivity(intent);
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the stamp information as seen in the session before closing.
                    session.setViewedStampInfo(true);

                    termsDialog.dismiss();
                }
            });
            dialog = termsDialog;
        } else if (109 == id) {
            freeOrderDialog = new Dialog(this);
            freeOrderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            freeOrderDialog.setCancelable(false);
            freeOrderDialog.setContentView(R.layout.dialog_free_order);

            // Typefaces
            TextView txtViewTitle = (TextView) freeOrderDialog.findViewById(R.id.free_order_title);
            if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
                txtViewTitle.setTypeface(tabithaOtf);
            } else {
                txtViewTitle.setTypeface(tabithaTtf);
            }
            TextView txtViewRestoName = (TextView) freeOrderDialog.findViewById(R.id.free_order_restaurant);
            txtViewRestoName.setTypeface(robotoRegular);
            TextView txtViewAverage = (TextView) freeOrderDialog.findViewById(R.id.free_order_average);
            txtViewAverage.setTypeface(robotoRegular);
            TextView txtViewPreviousOrder = (TextView) freeOrderDialog.findViewById(R.id.free_order_previous);
            txtViewPreviousOrder.setTypeface(robotoRegular);
            Button btnOk = (Button) freeOrderDialog.findViewById(R.id.free_order_ok);
            btnOk.setTypeface(robotoRegular);

            // Buttons
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    freeOrderDialog.dismiss();
                }
            });

            // Texts
            txtViewTitle.setText(getString(R.string.free_order_title));
            txtViewRestoName.setText(getString(R.string.free_order_restaurant, session.getFreeOrderRestoName()));
            // The average is formatted with "0.##" after the currency symbol, so 12.0 shows as 12
            // and 0.75 as 0.75.
            txtViewAverage.setText(getString(R.string.free_order_average, session.getCurrencySymbol() + paddedDecimalFormat.format(session.getFreeOrderAverage())));
            txtViewPreviousOrder.setText(getString(R.string.free_order_previous_orders, String.valueOf(session.getFreeOrderPreviousOrderAmount())));
            btnOk.setText(getString(R.string.free_order_ok));

            dialog = freeOrderDialog;
        } else if (112 == id) {
            // Not cancelable and its cancel button is hidden, so one of the two languages must be
            // picked.
            languageDialog = new Dialog(this);
            languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            languageDialog.setCancelable(false);
            languageDialog.setContentView(R.layout.dialog_language);

            // Asignamos Typeface
            TextView txtTitle = (TextView) languageDialog.findViewById(R.id.language_dialog_title);
            txtTitle.setTypeface(robotoRegular);
            TextView txtBody = (TextView) languageDialog.findViewById(R.id.language_dialog_body);
            txtBody.setTypeface(robotoRegular);

            // Botones
            Button btnSpanish = (Button) languageDialog.findViewById(R.id.language_dialog_spanish);
            btnSpanish.setTypeface(robotoRegular);
            btnSpanish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the language, applies it to the base context, clears
                    // versionDialogDeferred so a later init may show the version dialog again,
                    // then calls the onLanguageChanged hook.
                    AppPreferences.setLanguage(getApplicationContext(), "es");
                    AppPreferences.updateLocale(getBaseContext(), AppPreferences.getCityCode(getApplicationContext()), "es");
                    versionDialogDeferred = false;
                    languageDialog.dismiss();
                    onLanguageChanged();
                }
            });
            Button btnPortuguese = (Button) languageDialog.findViewById(R.id.language_dialog_portuguese);
            btnPortuguese.setTypeface(robotoRegular);
            btnPortuguese.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.setLanguage(getApplicationContext(), "pt");
                    AppPreferences.updateLocale(getBaseContext(), AppPreferences.getCityCode(getApplicationContext()), "pt");
                    versionDialogDeferred = false;
                    languageDialog.dismiss();
                    onLanguageChanged();
                }
            });
            Button cancel = (Button) languageDialog.findViewById(R.id.language_dialog_cancel);
            cancel.setVisibility(View.GONE);
            dialog = languageDialog;
        } else if (60 == id) {
            // Closes on an outside touch or a tap on its content; its text comes from
            // dialogMessage, which onPrepareDialog refreshes on later shows.
            infoDialog = new Dialog(this);
            infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            infoDialog.setCanceledOnTouchOutside(true);
            infoDialog.setContentView(R.layout.dialog_info);
            TextView txtContent = (TextView) infoDialog.findViewById(R.id.info_dialog_text);
            txtContent.setTypeface(robotoRegular);
            txtContent.setText(dialogMessage);
            RelativeLayout dialogContent = (RelativeLayout) infoDialog.findViewById(R.id.info_dialog_content);
            dialogContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoDialog.dismiss();
                }
            });
            dialog = infoDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Object helpers
     */

    private boolean isVersionApplicable(Versioning versionInfo, Double appVersion) {
        // The version field is a comma-separated list of ranges, each "<v", ">v" or "v",
        // optionally followed by "|" and country codes. The first range matching both version and
        // country returns true. Example: "<3.2|XX" with app 3.1 in country XX matches. Any
        // exception gives false.
        boolean result = false;
        try {
            String[] ranges = versionInfo.getVersion().split(",");
            for (String range : ranges) {
                String[] parts = range.split("\\|");
                boolean countryMatch = true;
                boolean versionMatch = false;
                // Parse range
                String version = parts[0];
                boolean lessThan = false;
                boolean greaterThan = false;
                if (version.startsWith("<")) {
                    lessThan = true;
                    version = version.substring(1, version.length());
                } else if (version.startsWith(">")) {
                    greaterThan = true;
                    version = version.substring(1, version.length());
                }
                // Parse country
                if (parts.length > 1 && AppPreferences.getCountry(getApplicationContext()) != null) {
                    // Without a country part, or with no stored country, every country matches;
                    // otherwise the stored country's code must appear within that text.
                    countryMatch = parts[1].contains(AppPreferences.getCountry(getApplicationContext()).getCode());
                }

                // An empty version part never matches, so a range like "|XX" alone never applies.
                if (version != null && !version.equals("")) {
                    double versionValue = PriceParser.parsePrice(version);
                    if (lessThan && appVersion < versionValue) {
                        versionMatch = true;
                    } else if (greaterThan && appVersion > versionValue) {
                        versionMatch = true;
                    } else if (!greaterThan && !lessThan && appVersion == versionValue) {
                        versionMatch = true;
                    }
                }

                if (versionMatch && countryMatch) {
                    result = true;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


}
