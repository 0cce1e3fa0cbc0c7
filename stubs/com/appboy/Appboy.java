// Stand-in for the Appboy SDK (not served): com.appboy.Appboy with the members the app calls.
// Nothing is sent anywhere; it only counts the activities that have a session open.
package com.appboy;

import android.app.Activity;
import android.content.Context;

import com.appboy.models.outgoing.AppboyProperties;

import java.math.BigDecimal;

public class Appboy {
    private static Appboy instance;

    private final AppboyUser currentUser = new AppboyUser();
    private int openActivities;

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    public void logCustomEvent(String eventName) {
    }

    public void logPurchase(String productId, String currencyCode, BigDecimal price,
                            AppboyProperties properties) {
    }

    public void changeUser(String userId) {
    }

    public AppboyUser getCurrentUser() {
        return currentUser;
    }

    /** Returns true when this call starts a new session (no activity had one open). */
    public boolean openSession(Activity activity) {
        openActivities++;
        return openActivities == 1;
    }

    /** Returns true when this call ends the session (the last open activity closed it). */
    public boolean closeSession(Activity activity) {
        if (openActivities == 0) {
            return false;
        }
        openActivities--;
        return openActivities == 0;
    }

    public void requestImmediateDataFlush() {
    }

    public void requestInAppMessageRefresh() {
    }
}
