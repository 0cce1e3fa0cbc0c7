// Stand-in for the A/B experiments SDK (not identified, not served): its configuration, set by
// ExperimentManager.configureService. Nothing reads the values back, so none is kept.
package unnamed;

public class ExperimentsConfig {
    private static ExperimentsConfig instance;

    public enum ServerType { PRODUCTION, STAGING }

    public static synchronized ExperimentsConfig getInstance() {
        if (instance == null) {
            instance = new ExperimentsConfig();
        }
        return instance;
    }

    public void setAppKey(String appKey) {
    }

    public void setDeviceId(String deviceId) {
    }

    public void setEnvironment(String environment) {
    }

    public void setDebug(boolean debug) {
    }

    public void setRetries(int retries) {
    }

    public void setTimeout(int timeoutMillis) {
    }

    public void setUserId(String userId) {
    }

    public void setServerType(ServerType serverType) {
    }
}
