/*
 * Bundles the five thresholds a track point filter takes, either loaded from the app's default
 * shared preferences or passed in directly.
 */
package com.Allabex.Tracking;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Allabex.AllabexMaps;

/**
 * Convenience class for passing settings.
 */
public class TrackFilterSettings {

    public double mHorizontalAccuracyThreshold;
    public double mDistanceThreshold;
    public int mTimeThreshold;
    public boolean mSatelliteOnly;
    public boolean mIgnoreSuspiciousFixes;

    public TrackFilterSettings() {
        // Load values from settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext());

        // Numeric settings are stored as strings and parsed here, so a stored value such as "abc"
        // throws NumberFormatException from the constructor.
        mHorizontalAccuracyThreshold =
            Double.valueOf(prefs.getString("horizontal_accuracy_setting", "32.0"));

        mDistanceThreshold =
            Double.valueOf(prefs.getString("distance_threshold_setting", "2.0"));

        // Integer.valueOf rejects decimals, so a stored "2.5" throws instead of being rounded.
        mTimeThreshold =
            Integer.valueOf(prefs.getString("time_threshold_setting", "2"));

        mIgnoreSuspiciousFixes =
            prefs.getBoolean("ignore_suspicious_fixes_setting", true);

        mSatelliteOnly =
            prefs.getBoolean("only_use_satellite_fixes_setting", false);
    }

    /**
     * Bypasses preferences entirely, and no value is validated.
     */
    public TrackFilterSettings(double horizontalAccuracy, double distance, int time, boolean satOnly, boolean ignoreSuspicious) {
        mHorizontalAccuracyThreshold = horizontalAccuracy;
        mDistanceThreshold = distance;
        mTimeThreshold = time;
        mIgnoreSuspiciousFixes = ignoreSuspicious;
        mSatelliteOnly = satOnly;
    }

}
