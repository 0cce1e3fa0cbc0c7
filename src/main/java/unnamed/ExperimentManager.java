/*
 * Wraps an external experiments SDK. configureService fills the shared ExperimentsConfig from app
 * preferences, the device's Android ID and a string resource. initExperiments starts
 * ExperimentsClient with the singleton manager as its listener, and activateExperiment forwards an
 * experiment's key for activation. One preference picks production or staging for both the
 * environment name and the server type.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import com.privodex.utils.AppPreferences;

public class ExperimentManager implements ExperimentsListener {

    private static ExperimentManager instance = null;

    /**
     * Each constant carries the key string sent to the client on activation, so renaming a
     * constant leaves the request unchanged while changing its key does not.
     */
    public enum Experiment {
        FEATURED_PRODUCT_DISPLAY_TEST("test_a_b"),
        PRODUCT_OPTIONS_SELECTOR("product_options_selector");

        private String key;

        Experiment(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public static void configureService( Context context ) {
        // A stored user id of 0 is sent as an empty string rather than "0".
        String userId = AppPreferences.getUserId( context ) != 0 ? AppPreferences.getUserId( context ).toString() : "";
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        ExperimentsConfig.getInstance().setAppKey( context.getString( R.string.experiments_app_key ) );
        ExperimentsConfig.getInstance().setDeviceId(android_id);

        ExperimentsConfig.getInstance().setEnvironment(AppPreferences.isProd( context ) ? "production" : "staging");
        ExperimentsConfig.getInstance().setDebug(AppPreferences.isDebug(context));
        ExperimentsConfig.getInstance().setRetries(1);
        // Together with the single retry above, this 3000 ms timeout is written to the shared
        // config instance.
        ExperimentsConfig.getInstance().setTimeout(3000);
        ExperimentsConfig.getInstance().setUserId(userId);
        ExperimentsConfig.getInstance().setServerType(AppPreferences.isProd(context) ? ExperimentsConfig.ServerType.PRODUCTION : ExperimentsConfig.ServerType.STAGING );
    }

    public static void initExperiments( Context context ) {
        String userId = AppPreferences.getUserId( context ) != 0 ? AppPreferences.getUserId( context ).toString() : "";
        // The singleton is passed as the ExperimentsListener. The user id is then set on the
        // config again, using the same 0-to-empty rule as configureService.
        ExperimentsClient.getInstance().init(context, getInstance());
        ExperimentsConfig.getInstance().setUserId(userId);
    }

    /**
     * Creates the single instance lazily on the first call; the private constructor keeps other
     * code from making more.
     */
    public static ExperimentManager getInstance() {
        if (instance == null)
            instance = new ExperimentManager();
        return instance;
    }

    private ExperimentManager() {}
    public void activateExperiment(Context context, Experiment experiment, boolean sticky, ExperimentListener listener) {
        ExperimentsClient.getInstance().activate(context, experiment.getKey(), sticky, listener);
    }


    @Override
    public void setListening(boolean listening) {
    }
}
