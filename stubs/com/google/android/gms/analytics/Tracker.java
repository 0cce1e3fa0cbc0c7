// Stand-in for Google Analytics (com.google.android.gms.analytics.Tracker; the served
// play-services-analytics 8.4.0 clashes with play-services-base 16). Hits are not sent anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
