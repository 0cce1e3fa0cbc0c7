/*
 * Chooses TvCollector host and site string resources by the session's country code, supporting uy,
 * br, cl and ar; any other code, or an exception while choosing, returns null.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

import com.privodex.model.Session;

public class CountryAlertFactory {

    public CountryAlertFactory() {
    }

    public static TvCollector createCountryAlert(Session session, Activity activity) {
        try {
            // Comparisons are exact and case-sensitive, so "UY" or " uy" falls through to null.
            if (session.returnCountryCode().equals("uy")) {
                return new TvCollector(activity, activity.getString(R.string.tv_collector_host_uy),
                        activity.getString(R.string.tv_collector_site_uy));
            }

            if (session.returnCountryCode().equals("br")) {
                return new TvCollector(activity, activity.getString(R.string.tv_collector_host_br),
                        activity.getString(R.string.tv_collector_site_br));
            }

            if (session.returnCountryCode().equals("cl")) {
                return new TvCollector(activity, activity.getString(R.string.tv_collector_host_cl),
                        activity.getString(R.string.tv_collector_site_cl));
            }

            if (session.returnCountryCode().equals("ar")) {
                return new TvCollector(activity, activity.getString(R.string.tv_collector_host_ar),
                        activity.getString(R.string.tv_collector_site_ar));
            }
        } catch (Exception e) {
            // Any exception, including one from reading the country code, is logged with the same
            // message and yields null.
            Log.v("TVSquaredCollector", "no country yet");
        }

        return null;
    }
}
