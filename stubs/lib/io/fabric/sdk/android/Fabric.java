// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts crash-reporting kits such as
// Crashlytics. Here it records nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Kits are never started here.
        return new Fabric();
    }
}
