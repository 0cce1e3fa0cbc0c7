// Stand-in for the Crashlytics NDK kit (com.crashlytics.android.ndk.CrashlyticsNdk, not served),
// passed to Fabric.with next to Crashlytics. It does nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {

    public CrashlyticsNdk() {
    }
}
