// Stand-in for Fabric's io.fabric.sdk.android.Kit, the base of the kits that Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
