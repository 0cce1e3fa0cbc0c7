// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics; the served
// play-services-analytics 8.4.0 clashes with play-services-base 16). It sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
