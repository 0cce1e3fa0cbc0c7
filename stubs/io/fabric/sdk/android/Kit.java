// Stand-in for Fabric (io.fabric.sdk.android.Kit, not served): the type of the kits passed to
// Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
