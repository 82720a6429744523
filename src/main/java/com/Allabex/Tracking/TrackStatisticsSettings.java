/*
 * Reads the three statistics options from default shared preferences at construction, falling back
 * to defaults when unset; TrackStatisticsManager builds one on each cache miss.
 */
package com.Allabex.Tracking;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Allabex.AllabexMaps;

public class TrackStatisticsSettings {
    
    public double mElevationGainThreshold;
    public double mMovingThreshold;
    public boolean mSmoothData;

    public TrackStatisticsSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getAppContext());
        // Values are stored as strings and parsed, so a non-numeric entry throws
        // NumberFormatException.
        mElevationGainThreshold = Double.valueOf(prefs.getString("elevation_gain_threshold_setting", "30.0"));
        mMovingThreshold = Double.valueOf(prefs.getString("moving_threshold_setting", "0.2"));
        mSmoothData = prefs.getBoolean("smooth_data_for_statistics_setting", true);
    }
}
