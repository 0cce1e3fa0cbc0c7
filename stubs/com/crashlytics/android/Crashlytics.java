// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, not served), the crash
// reporting kit started through Fabric.with. Logs, exceptions and user details are not sent.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
    }

    public static void logException(Throwable throwable) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }
}
