// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the Fabric crash-reporting kit.
// Here it records nothing and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * None of the real kit's calls, such as its static logException or log, exist here.
 */
public class Crashlytics extends Kit {
}
