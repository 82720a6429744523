/*
 * Routes analytics calls through the single Companion object, which implements IAnalytics:
 * Firebase events and user properties, turning Firebase collection on or off, and starting
 * Crashlytics. No Context is held between calls; each method looks up the current AllabexMaps
 * instance when called. Both reporting toggles read the same ALLOW_USAGE_REPORTING preference and
 * treat a missing value as opted in.
 */
package com.Allabex.Analytics;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.Allabex.AllabexMaps;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public final class Analytics {

    public static final Companion Companion = new Companion();

    /**
     * Every method looks up the current AllabexMaps instance. logEvent and setFirebaseUserProperty
     * silently skip when there is none, but updateUsageReports and updateCrashReports pass it on
     * without checking.
     */
    public static final class Companion extends IAnalytics {
        /**
         * Private so that the static Companion field is the only instance.
         */
        private Companion() {

        }

        @Override
        public final void logEvent(String name, Bundle params) {
            AllabexMaps allabexMapsInstance = com.Allabex.AllabexMaps.getCurrentInstance();
            if (allabexMapsInstance != null)
                FirebaseAnalytics.getInstance(allabexMapsInstance).logEvent(name, params);
        }

        @Override
        public final void setFirebaseUserProperty(String propertyName, String value) {
            AllabexMaps allabexMapsInstance = com.Allabex.AllabexMaps.getCurrentInstance();
            if (allabexMapsInstance != null)
                FirebaseAnalytics.getInstance(allabexMapsInstance).setUserProperty(propertyName, value);
        }

        @Override
        public final void updateUsageReports() {
            AllabexMaps allabexMapsInstance = com.Allabex.AllabexMaps.getCurrentInstance();
            // A preference that was never written counts as opted in, so collection stays enabled
            // until the user turns it off.
            boolean isOptIn = PreferenceManager.getDefaultSharedPreferences(allabexMapsInstance).getBoolean("ALLOW_USAGE_REPORTING", true);
            // The flag is passed either way, so switching the preference back on enables
            // collection again.
            FirebaseAnalytics.getInstance(allabexMapsInstance).setAnalyticsCollectionEnabled(isOptIn);
        }

        @Override
        public final void updateCrashReports(Context activityContext) {
            AllabexMaps allabexMapsInstance = com.Allabex.AllabexMaps.getCurrentInstance();
            boolean isOptIn = PreferenceManager.getDefaultSharedPreferences(allabexMapsInstance).getBoolean("ALLOW_USAGE_REPORTING", true);
            // This only ever starts Crashlytics; a false preference leaves Fabric as it is rather
            // than disabling it.
            if (isOptIn) {
                // Fabric is started with the caller's activity context, while the preference is
                // read through the AllabexMaps instance.
                Fabric.with(activityContext, new Crashlytics());
            }
        }
    }
}
