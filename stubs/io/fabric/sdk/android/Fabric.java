// Stand-in for Fabric (io.fabric.sdk.android.Fabric, not served), which starts the crash
// reporting kits. Nothing is started and no report is sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric instance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }
}
