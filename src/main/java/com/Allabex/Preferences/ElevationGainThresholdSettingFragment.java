/*
 * Lists three elevation-gain threshold choices read by position from a string array of meter
 * values. The entry equal to the stored value is marked selected, and each title shows its value
 * in meters or feet. A click stores the raw meter string under "elevation_gain_threshold_setting"
 * and returns to the previous screen. Unlike the distance screen, no analytics event is reported.
 */
package com.Allabex.Preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.Allabex.R;
import com.Allabex.Utilities.UnitsUtils;

public class ElevationGainThresholdSettingFragment extends BaseSelectionPreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.elevation_gain_threshold_setting_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String unitsLabel = getString(R.string.m);
        // Feet use the meters-to-feet scale; metric display passes 0 as the rate, with the meters
        // label.
        double feetMetersConversion = UnitsUtils.SCALE_METERS_TO_FEET;
        if (UnitsUtils.useImperialUnits()) {
            unitsLabel = getString(R.string.feet);
        } else {
            // showing meters - reset conversion rate
            feetMetersConversion = 0;
        }

        // Indexes 0 to 2 are read below, so the array must hold at least three values; these are
        // the exact strings that get stored.
        String[] thresholds = getResources().getStringArray(R.array.elevation_gain_threshold_settings_values_meters);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With nothing stored, "30.0" is compared case-insensitively as a string, so only an array
        // entry spelled exactly "30.0" starts out selected.
        String currentlySelectedThreshold = sharedPreferences.getString("elevation_gain_threshold_setting", "30.0");

        // Requires the XML to define this key as a SelectedPreference; otherwise the cast or the
        // following calls fail.
        SelectedPreference all = (SelectedPreference) findPreference("elevation_gain_all");
        all.setSelected(currentlySelectedThreshold.equalsIgnoreCase(thresholds[0]));
        all.setTitle(formatValueWithUnit(thresholds[0], unitsLabel, feetMetersConversion, getActivity()));
        all.setOnPreferenceClickListener((preference) -> onAllGainSelected(sharedPreferences, thresholds, preference));

        SelectedPreference low = (SelectedPreference) findPreference("low_gain_threshold");
        low.setSelected(currentlySelectedThreshold.equalsIgnoreCase(thresholds[1]));
        low.setTitle(formatValueWithUnit(thresholds[1], unitsLabel, feetMetersConversion, getActivity()));
        low.setOnPreferenceClickListener((preference) -> onLowGainSelected(sharedPreferences, thresholds, preference));

        SelectedPreference high = (SelectedPreference) findPreference("high_gain_threshold");
        high.setSelected(currentlySelectedThreshold.equalsIgnoreCase(thresholds[2]));
        high.setTitle(formatValueWithUnit(thresholds[2], unitsLabel, feetMetersConversion, getActivity()));
        high.setOnPreferenceClickListener((preference) -> onHighGainSelected(sharedPreferences, thresholds, preference));
    }

    /**
     * The value is applied before navigateBack, so whatever reads the key after returning sees the
     * new choice.
     */
    private boolean onAllGainSelected(SharedPreferences sharedPreferences, String[] thresholds, Preference preference) {
        sharedPreferences.edit().putString("elevation_gain_threshold_setting", thresholds[0]).apply();
        navigateBack();
        return true;
    }

    private boolean onLowGainSelected(SharedPreferences sharedPreferences, String[] thresholds, Preference preference) {
        sharedPreferences.edit().putString("elevation_gain_threshold_setting", thresholds[1]).apply();
        navigateBack();
        return true;
    }

    private boolean onHighGainSelected(SharedPreferences sharedPreferences, String[] thresholds, Preference preference) {
        sharedPreferences.edit().putString("elevation_gain_threshold_setting", thresholds[2]).apply();
        navigateBack();
        return true;
    }
}
