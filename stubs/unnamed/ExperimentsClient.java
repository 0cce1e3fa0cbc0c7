// Stand-in for the A/B experiments SDK (not identified, not served): the client that activates
// an experiment for the user. With no experiments service to ask, every activation answers at
// once with the control variant (not enabled), as a client does when the service can't be reached.
package unnamed;

import android.content.Context;

public class ExperimentsClient {
    private static ExperimentsClient instance;

    public static synchronized ExperimentsClient getInstance() {
        if (instance == null) {
            instance = new ExperimentsClient();
        }
        return instance;
    }

    public void init(Context context, ExperimentsListener listener) {
    }

    public void activate(Context context, String key, boolean sticky, ExperimentListener listener) {
        listener.onExperimentResult(new ExperimentResult(false));
    }
}
