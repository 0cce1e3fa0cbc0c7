/*
 * Sets up process-wide services when the app process starts. It installs multidex first, then in
 * onCreate configures chat, social, attribution, product analytics, crash reporting and the tag
 * manager container according to resource flags and the stored environment. It also prepares a
 * single-stream sound pool holding one notification sound, which playSound replays. It resets a
 * set of stored navigation and search preferences so each process starts from the same state. The
 * static context saved here is handed out through getAppContext, and getTracker builds analytics
 * trackers from the tracking id read during onCreate.
 */
package com.privodex.activities;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.amplitude.api.Amplitude;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.privodex.utils.GtmHolder;
import com.privodex.utils.AppPreferences;
import com.zopim.android.sdk.api.ZopimChat;
import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import unnamed.R;
import unnamed.ExperimentManager;
import unnamed.GtmEventTracker;

public class PedidosYa extends Application {
    static String appLogTag = "PedidosYa";
    /**
     * Set at the start of onCreate, so getAppContext returns null if it is called before the
     * application has been created.
     */
    private static Context appContext;
    public static boolean initFlag = false;
    public static boolean activityVisible;
    private String analyticsTrackingId;

    private SoundPool soundPool;
    private AudioManager audioManager;

	/**
	 * Maps a local key to the id that SoundPool returned from load. Only key 1, the ding-dong
	 * sound, is filled, and the map stays empty if opening the asset failed.
	 */
	private HashMap<Integer, Integer> soundIds;
	/**
	 * Id of the stream last started by playSound; it is 0 until the first play.
	 */
	public int streamId = 0;
    /**
     * Fraction of the music stream's maximum volume, taken once in onCreate: a current volume of 9
     * with a maximum of 15 gives 0.6.
     */
    float volumeScale;

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs right after the base context is attached and before onCreate, so
        // classes in secondary dex files can be loaded by the SDK setup there.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Setup ZopimChat object
        if (getResources().getBoolean(R.bool.zopim_chat_enabled)) {
            ZopimChat.init(getString(R.string.zopim_account_key)).build();
        }

        FacebookSdk.sdkInitialize(getApplicationContext());

        if (getResources().getBoolean(R.bool.appsflyer_enabled)) {
            AppsFlyerLib.getInstance().startTracking(this, getString(R.string.appsflyer_dev_key));
        }

        String environment;
        // Setup Adjust SDK
        String adjustAppToken = getString(R.string.adjust_app_token);

        // The stored environment flag picks the Adjust environment; anything not flagged as
        // production reports to the sandbox.
        if (AppPreferences.isProd(this)) {
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            Log.i(appLogTag, "Adjust enviroment production");
        } else {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
            Log.i(appLogTag, "Adjust enviroment sandbox");
        }

        AdjustConfig config = new AdjustConfig(this, adjustAppToken, environment);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                // Each attribution update from Adjust is forwarded to the tag manager event
                // tracker as an app-install event.
                GtmEventTracker.getInstance().trackAppInstalled(getApplicationContext(), adjustAttribution);
            }
        });
        Adjust.onCreate(config);

        ExperimentManager.configureService(this);

        //Setup Analytics Client SDK
        Amplitude.getInstance()
                .initialize(this, AppPreferences.getAmplitudeKey(getApplicationContext()))
                .enableForegroundTracking(this);
        Amplitude.getInstance().setLogLevel(3);

        // Setup Tag Manager Container
        if (AppPreferences.isUseGtmDh(appContext)) {
            TagManager tagManager = TagManager.getInstance(this);
            // Set verbose logging
            tagManager.setVerboseLoggingEnabled(true);

            PendingResult<ContainerHolder> pending;
            // Load container, with the bundled default matching the environment
            if (AppPreferences.isProd(appContext)) {
                // Prefers a saved or downloaded container and falls back to the bundled default
                // resource, and production uses a different bundled default from the other
                // environments.
                pending = tagManager.loadContainerPreferNonDefault(getString(R.string.gtm_container_id), R.raw.gtm_default_container);
            } else {
                pending = tagManager.loadContainerPreferNonDefault(getString(R.string.gtm_container_id), R.raw.gtm_default_container_dev);
            }

            // The callback waits at most 60 seconds for the container. The holder is stored only
            // on success, and function callbacks are registered after that, so they attach to the
            // stored container.
            pending.setResultCallback(new ResultCallback<ContainerHolder>() {
                @Override
                public void onResult(ContainerHolder containerHolder) {
                    if (!containerHolder.getStatus().isSuccess()) {
                        Log.i(appLogTag, "GTM failure loading container");
                    } else {
                        Log.i(appLogTag, "GTM success loading container");
                        GtmHolder.setContainer(containerHolder);
                        if (getResources().getBoolean(R.bool.gtm_function_callbacks_enabled)) {
                            GtmHolder.registerFunctionCallbacks();
                        }
                    }
                }
            }, 60L, TimeUnit.SECONDS);
        }

        // Get analytics TrackingId
        analyticsTrackingId = getResources().getString(R.string.analytics_tracking_id);

        // Crash reporting starts only outside debug builds, as reported by the stored preferences.
        if (!AppPreferences.isDebug(this)) {
            Fabric.with(this, new Crashlytics());
        }

        // At most one stream plays at a time on the music stream, so playing again replaces the
        // earlier sound.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        soundIds = new HashMap<Integer, Integer>();

        // A missing or unreadable asset is only logged, which leaves soundIds without key 1.
        try {
            AssetFileDescriptor dingDongSound = getAssets().openFd("raw/ding_dong.ogg");
            soundIds.put(1, soundPool.load(dingDongSound, 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The two steps divide the current volume by the maximum in float, so the result lies
        // between 0 and 1.
        volumeScale = (float)audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
		volumeScale /= (float)audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );

        // These markers and resetSettings run on each process start, so every process begins with
        // the markers at "not set" and the settings below cleared.
        AppPreferences.setLastBannerClickedName(getApplicationContext(), "not set");
        AppPreferences.setLastDeeplinkTracked(getApplicationContext(), "not set");
        AppPreferences.setAppOpenedByPush(getApplicationContext(), "not set");
        resetSettings();
    }

    public static Context getAppContext() {
        return appContext;
    }

	/**
	 * Stops the previous stream first, then plays key 1 once (loop 0) at normal rate with the same
	 * volume on both channels. The new stream id is kept for the next stop, and stopping stream 0
	 * before any play has no effect.
	 */
	public void playSound() {
		soundPool.stop(streamId);
		streamId = soundPool.play(soundIds.get(1), volumeScale, volumeScale, 1, 0, 1);
	}

    /**
     * Clears the stored search mode, area, favorites and navigation flags, with -1,
     * "no_search_mode" and "None" as the reset values. It is called from onCreate here and from
     * the launch activity.
     */
    public void resetSettings() {
        AppPreferences.resetSearchModeAndArea(getApplicationContext());
        AppPreferences.searchModeLabel = "no_search_mode";
        AppPreferences.setFavorites(getApplicationContext(), (ArrayList<Long>) null);
        AppPreferences.setWaitingNewIntent(getApplicationContext(), false);
        AppPreferences.setOnActivityCreatedHome(getApplicationContext(), false);
        AppPreferences.setAreaId(getApplicationContext(), -1L);
        AppPreferences.setCameFromSearchAux(getApplicationContext(), false);
        AppPreferences.setActionRequestedWhenNoCountryOrCity(getApplicationContext(), "None");
        AppPreferences.setSelectedRestoFromFavorites(getApplicationContext(), false);
    }

    /**
     * Builds a new tracker on every call, with advertising id collection turned on for each one.
     * The method is synchronized, so concurrent callers create trackers one at a time.
     */
    synchronized public Tracker getTracker() {
        Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(analyticsTrackingId);
        tracker.enableAdvertisingIdCollection(true);
        return tracker;
    }
}
