/*
 * Runs the launch screen. It builds the session from the launching intent and the stored city,
 * checks for Google Play Services, and makes sure a GCM registration id saved under the current
 * app version code exists, registering in a background task when it does not. Application
 * initialisation from the base activity starts either at the end of onCreate or after
 * registration, and onResume retries registration once Play Services becomes usable. When tracking
 * finishes, a user with a stored hash and city has saved addresses fetched first, then
 * HomeActivity opens with the session. Opening home waits while the base activity defers its
 * version dialog, and onLanguageChanged resumes it.
 */
package com.privodex.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.privodex.model.Session;
import com.privodex.services.core.JSONClient.DialogType;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.usermanager.GetSavedAddressResult;
import com.privodex.services.usermanager.GetSavedAddressTask;
import com.privodex.utils.AppPreferences;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import unnamed.AdjustTracker;
import unnamed.R;
import unnamed.AppboyTracker;
import unnamed.GtmEventTracker;

public class PedidosYaActivity extends BaseActivity  {

    /**
     * Cloud messaging client. It stays null until Play Services has been found usable, which tells
     * onResume that registration still has to start.
     */
    GoogleCloudMessaging gcm;
    /**
     * Set to this activity in onCreate and used by the registration task on its background thread.
     */
    Context context;
    String registrationId;
    /**
     * True when the launch intent carried the deep-link extra; onStart then skips resetting the
     * Adjust tracker.
     */
    boolean fromDeepLink = false;
    /**
     * Set when openHome had to wait for the version dialog; onLanguageChanged consumes it.
     */
    boolean pendingOpenHome = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before any content view is set, so it runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        boolean isCountrySelectorSkipEnabled = getResources().getBoolean(R.bool.country_selector_skip_enabled);

        boolean isCountrySelectorAlwaysPresentEnabled = getResources().getBoolean(R.bool.country_selector_always_present_enabled);

        // Crash reporting, including native crashes, starts only outside debug builds.
        if (!AppPreferences.isDebug(this)) {
            Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        }

        Intent i = getIntent();
        // A session passed in the intent replaces the new one, and the stored city then overrides
        // its selected city and country. It is set up before the GCM registration starts, since
        // that task begins initialisation from its own thread with this session.
        session = new Session();
        if (i.getSerializableExtra("extra_session") != null) {
            session = (Session) i.getSerializableExtra("extra_session");
        }

        if (AppPreferences.getCity(getApplicationContext()) != null) {
            session.setSelectedCity(AppPreferences.getCity(getApplicationContext()));
            session.setSelectedCountry(AppPreferences.getCity(getApplicationContext()).getCountry());
        }

        // Nonzero means a valid stored registration exists, so initialisation can start right away
        // at the end of onCreate. When 0, initialisation starts from the GCM task instead, which
        // onResume starts once Play Services, unavailable here, has been fixed.
        int appVersionCode = 0;
        context = this;
        boolean googlePlayServicesOK = startTracking();
        if (googlePlayServicesOK) {
            gcm = GoogleCloudMessaging.getInstance(context);
            registrationId = getStoredRegistrationId(this);
            // An empty id means none was saved or it was saved under another version code, and
            // either case starts registration in the background. appVersionCode stays 0, so
            // onCreate leaves initialisation to that task.
            if (registrationId.isEmpty()) {
                applyLoginResult();
            } else {
                appVersionCode = 1;
            }
        } else {
            // startTracking has already shown the recovery dialog or finished the activity. gcm
            // stays null so onResume can retry.
            Log.i(logTag, "No valid Google Play Services APK found.");
            appVersionCode = 0;
        }

        // Test builds mark every tutorial as seen and clear stored search and navigation state
        // before the application-wide reset below.
        if (AppPreferences.isTest(this)) {
            AppPreferences.setHomeTutorialSeen(getApplicationContext(), true);
            AppPreferences.setMenuTutorialSeen(getApplicationContext(), true);
            AppPreferences.setSearchByAddressTutorialSeen(getApplicationContext(), true);
            AppPreferences.resetSearchModeAndArea(getApplicationContext());;
            AppPreferences.setFavorites(getApplicationContext(), (ArrayList<Long>) null);
            AppPreferences.setWaitingNewIntent(getApplicationContext(), false);
            AppPreferences.setOnActivityCreatedHome(getApplicationContext(), false);
            AppPreferences.setAreaId(getApplicationContext(), -1L);
            AppPreferences.setCameFromSearchAux(getApplicationContext(), false);
        }

        ((PedidosYa)getApplication()).resetSettings();

        // Launch time in milliseconds since the epoch, stored for later timing.
        long bajadaImagen = Calendar.getInstance().getTime().getTime();
        AppPreferences.setMilisecondsInitApp(this.getApplicationContext(),
                bajadaImagen);

        // A non-empty stored language is written back unchanged; otherwise the default language
        // resource is stored.
        if ((AppPreferences.getLanguage(this) != null)
                && (!AppPreferences.getLanguage(this).equals(""))) {
            AppPreferences.setLanguage(this, AppPreferences.getLanguage(this));
        } else {
            AppPreferences.setLanguage(this, getString(R.string.default_language));
        }

        setContentView(R.layout.activity_pedidos_ya);

        fromDeepLink = i.getBooleanExtra("is_deeplinking", false);

        // Each selector image is hidden unless its resource flag enables it.
        if (!isCountrySelectorSkipEnabled) {
            ImageView countrySelector = (ImageView) findViewById(R.id.country_selector);
            countrySelector.setVisibility(View.GONE);
        }

        if (!isCountrySelectorAlwaysPresentEnabled) {
            ImageView cleanSelector = (ImageView) findViewById(R.id.clean_selector);
            cleanSelector.setVisibility(View.GONE);
        }

        // The prospect flag is reported only once: the first launch with it set sends "prospect"
        // and clears it, and later launches send "customer".
        if (AppPreferences.isUsesAppboy(getApplicationContext())) {
            // Set user status for Appboy
            if (AppPreferences.isAppboyIsProspect(this)) {
                AppPreferences.setAppboyIsProspect(this, false);
                AppboyTracker.getInstance().setUserStatus(this, "prospect");
            } else {
                AppboyTracker.getInstance().setUserStatus(this, "customer");
            }
        }

        // lastTaskName is set first, so the error dialog's retry reruns initialisation if this
        // request fails.
        if (appVersionCode != 0) {
            lastTaskName = "mAppInitTask";
            initApplicationWithDialog(DialogType.NONE);
        }
    }

    @Override
    protected boolean usesToolbar() {
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        try {
                // A null data intent makes this throw, which is caught and logged. The current
                // session is kept in that case, as it is for an intent without a session.
                if (data.getSerializableExtra("extra_session") != null)
                    session = (Session) data.getSerializableExtra("extra_session");
        } catch (Exception e) {
                e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Returns the saved id only when it was saved under the installed version code. An empty saved
     * id or any version mismatch, upgrade or downgrade, returns an empty string so that
     * registration runs again.
     */
    private String getStoredRegistrationId(Context context) {
        final String registrationId = AppPreferences.getGcmRegId(context);
        if (registrationId.isEmpty()) {
            Log.i(logTag, "Registration not found.");
            return "";
        }
        // A registration ID stored under another app version is discarded.
        int registeredVersion = AppPreferences
                .getAppVersion(getApplicationContext());
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.i(logTag, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads the versionCode of this app's own package; a missing package is turned into an
     * unchecked exception instead of a default value.
     */
    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Starts a new GcmRegisterTask on each call, since an AsyncTask instance can execute only
     * once.
     */
    private void applyLoginResult() {
        GcmRegisterTask rt = new GcmRegisterTask();
        rt.execute(null, null, null);
    }

    /**
     * Saves the id together with the current version code, the pair that getStoredRegistrationId
     * checks on later launches, then starts initialisation. It runs on the registration task's
     * background thread.
     */
    private void saveRegistrationId(Context context, String regId) {
        // Save the regid
        AppPreferences.setGcmRegId(context, regId);
        int appVersion = getAppVersionCode(context);
        Log.i(logTag, "Saving regId on app version " + appVersion);
        AppPreferences.setAppVersion(context, appVersion);
        lastTaskName = "mAppInitTask";
        initApplicationWithDialog(DialogType.NONE);
    }

    /**
     * Registers with GCM off the main thread, since register does network work, and logs the
     * outcome on the main thread.
     */
    class GcmRegisterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return registerWithGcm(params);
        }

        @Override
        protected void onPostExecute(String msg) {
            logMessage(msg);
        }

        protected void logMessage(String msg) { 
            Log.i(logTag, msg);
        }

        /**
         * Returns the message that onPostExecute logs. Success saves the id and starts
         * initialisation. An IOException stores only the version code and still starts
         * initialisation, so a failed registration does not block the launch.
         */
        protected String registerWithGcm(Void... params) {
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                registrationId = gcm
                        .register("YOUR_GCM_SENDER_ID");
                msg = "Device registered";

                // store recently registered
                saveRegistrationId(context, registrationId);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();

                // Resume normal operation
                int appVersion = getAppVersionCode(context);
                Log.i(logTag, "Saving regId on app version " + appVersion);
                AppPreferences.setAppVersion(context, appVersion);
                lastTaskName = "mAppInitTask";
                initApplicationWithDialog(DialogType.NONE);
            }
            return msg;
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean startTracking() {
        // Returns true only for SUCCESS. A recoverable error shows the fix dialog and leaves the
        // activity open, any other error finishes it, and both failure cases return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000)
                        .show();
            } else {
                Log.i(logTag, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Outside debug builds, a normal launch resets the Adjust tracker while a deep-link
            // launch keeps it. Any exception from the reset is only logged.
            if (!AppPreferences.isDebug(getApplicationContext())) {
                if (!fromDeepLink) {
                    AdjustTracker.getInstance().reset();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // gcm is null here only when onCreate found Play Services missing, so registration starts
        // once the user has fixed it. If it is still missing, startTracking shows its dialog again
        // on each resume.
        if (startTracking() && gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
            applyLoginResult();
        }
        // Reports the resume to Adjust for its session tracking.
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running address request and dismisses its dialog when the screen is destroyed.
        if (this.mTaskGetAddress != null) {
            mTaskGetAddress.cancelDialog();
            mTaskGetAddress.cancel(true);
        }
    }

    @Override
    public void onTrackingFinished() {
        // Records the app-open event with the session's deep link URL before routing.
        GtmEventTracker.getInstance().trackAppOpened(getApplicationContext(), session.getDeepLinkCompleteURL());
        AppPreferences.setLastTrackingState(getApplicationContext(), "tracking");

        // A non-empty user hash takes the path that may fetch saved addresses; an empty one goes
        // straight home.
        if (!AppPreferences.getUserHash(this).equals("")) {
            continueWithLocation(true);
        } else {
            continueWithLocation(false);
        }

    }

    /**
     * Only when nowTrying is true and a city is stored does it refresh the session's city and
     * country and fetch saved addresses; every other case opens home directly.
     */
    private void continueWithLocation(boolean nowTrying) {
        if (nowTrying) {
            if (AppPreferences.getCity(getApplicationContext()) != null) {
                session.setSelectedCity(AppPreferences.getCity(getApplicationContext()));
                session.setSelectedCountry(AppPreferences.getCity(getApplicationContext()).getCountry());
                fetchSavedAddresses();
            }  else {
                openHome();
            }
        } else {
            openHome();
        }
    }

    /**
     * Running address request, kept so onDestroy can cancel it.
     */
    private GetSavedAddressTask mTaskGetAddress;
    private ServiceTaskCallback<GetSavedAddressResult> mAddressCallback = new ServiceTaskCallback<GetSavedAddressResult>() {

        @Override
        public void onSuccess(GetSavedAddressResult result) {
            onAddressLoaded(result);
        }

        // A result with responseCode 0 only logs an event. Otherwise a non-empty address list goes
        // into the session and, when enabled, to the Appboy tracker. Home opens in both cases.
        public void onAddressLoaded(GetSavedAddressResult result) {
            if (result != null && result.responseCode == 0) {
                logEvent("GetLocations", "");
            } else if (result.getAddress() != null && !result.getAddress().isEmpty()){
                if (AppPreferences.isUsesAppboy(getApplicationContext())) {
                    AppboyTracker.getInstance().setDeliveryAddresses(PedidosYaActivity.this, result.getAddress());
                }
                session.setMyLocations(result.getAddress());
            }
            openHome();
        }

        @Override
        public void onFail() {
            // Dialog 59 is the error dialog built in onCreateDialog; an exception from showing it
            // is only logged.
            try {
                showDialog(59);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRefreshToken() {
            // A token refresh reruns application initialisation.
            initApplicationWithDialog(DialogType.NONE);
        }
    };

    private void openHome () {
        // versionDialogDeferred comes from the base activity. While it is set, home waits,
        // pendingOpenHome remembers the request and dialog 112 is shown instead. Otherwise this
        // screen finishes after starting HomeActivity with the session, so it leaves the back
        // stack.
        if (!versionDialogDeferred) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("extra_session", session);
            startActivity(intent);
            finish();
        } else {
            pendingOpenHome = true;
            showDialog(112);
        }
    }

    @Override
    public void onLanguageChanged () {
        // Clearing the deferral first lets the openHome call below start HomeActivity. A pending
        // initialisation takes priority and shows dialog 111, leaving pendingOpenHome set for a
        // later call.
        versionDialogDeferred = false;
        if (pendingInit) {
            pendingInit = false;
            showDialog(111);
        } else {
            if (pendingOpenHome) {
                pendingOpenHome = false;
                openHome();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 59 is a non-cancelable error dialog whose button retries the request named by
        // lastTaskName; any other name only dismisses it.
        if (59 == id) {
            errorDialog = new Dialog(this);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.setCancelable(false);
            errorDialog.setContentView(R.layout.dialog_error);

            TextView txtTitle = (TextView) errorDialog
                    .findViewById(R.id.txt_title);
            txtTitle.setTypeface(robotoMedium);

            TextView txtMessage = (TextView) errorDialog
                    .findViewById(R.id.txt_message);
            txtMessage.setTypeface(robotoRegular);

            Button appButton = (Button) errorDialog
                    .findViewById(R.id.app_button);
            appButton.setTypeface(robotoRegular);

            appButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (lastTaskName.equals("mAppInitTask")) {
                                initApplicationWithDialog(DialogType.NONE);
                            } else if (lastTaskName.equals("mTaskGetMyLocations")) {
                                fetchSavedAddresses();
                            }
                            errorDialog.dismiss();
                        }
                    });

            dialog = errorDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void fetchSavedAddresses(){
        // lastTaskName is set before execute so that a failure's retry reruns this fetch. The task
        // receives the session's country id.
        mTaskGetAddress = new GetSavedAddressTask(this, DialogType.NONE);
        mTaskGetAddress.setCallback(mAddressCallback);
        lastTaskName = "mTaskGetMyLocations";
        mTaskGetAddress.execute(session.returnCountryId());
    }
}
