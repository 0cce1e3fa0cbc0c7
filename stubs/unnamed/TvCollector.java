// Stand-in for TVSquared's collector (TV attribution SDK, not served), built by
// CountryAlertFactory with the country's collector host and site id. start() and sendEvent()
// send nothing.
package unnamed;

import android.app.Activity;

public class TvCollector {

    public TvCollector(Activity activity, String host, String siteId) {
    }

    public void start() {
    }

    public void sendEvent(String type, String label, String id, long value, String extra) {
    }
}
