/*
 * Offers three distance-threshold choices taken by position from a string array of meter values.
 * On view creation it marks the entry matching the stored value as selected and titles each entry
 * with the value formatted in the user's units. A click reports analytics, stores that raw meter
 * string under GPSSettingsFragment's distance key and navigates back. GPSSettingsFragment's back
 * stack listener then refreshes its title from the new value.
 */
package com.Allabex.Preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.R;
import com.Allabex.Utilities.UnitsUtils;

public class DistanceThresholdSettingsFragment extends BaseSelectionPreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating in onCreate ensures findPreference in onViewCreated finds the three entries.
        addPreferencesFromResource(R.xml.distance_threshold_settings_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String unitsLabel = getString(R.string.m);
        // Imperial mode passes the meters-to-feet scale and the feet label to the formatter;
        // metric mode passes a rate of 0 with the meters label.
        double feetMetersConversion = UnitsUtils.SCALE_METERS_TO_FEET;
        if (UnitsUtils.useImperialUnits()) {
            unitsLabel = getString(R.string.feet);
        } else {
            // showing meters - reset conversion rate
            feetMetersConversion = 0;
        }

        // Only indexes 0 to 2 are read, so the array needs at least three entries. Stored values
        // stay in meters whatever units are displayed.
        String[] distanceThresholds = getResources().getStringArray(R.array.distance_threshold_settings_values_meters);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Matching is plain case-insensitive string equality, so the default "2.0" selects only an
        // entry written exactly "2.0"; "2" would leave every entry unselected.
        String currentlySelectedThreshold = sharedPreferences.getString(GPSSettingsFragment.DISTANCE_THRESHOLD_SETTING, GPSSettingsFragment.DEFAULT_DISTANCE_THRESHOLD);

        // The cast and the calls that follow require the XML to declare this key as a
        // SelectedPreference; a missing key would fail here.
        SelectedPreference all = (SelectedPreference) findPreference("distance_threshold_all");
        all.setSelected(currentlySelectedThreshold.equalsIgnoreCase(distanceThresholds[0]));

        String title = formatValueWithUnit(distanceThresholds[0], unitsLabel, feetMetersConversion, getActivity());
        all.setTitle(title);
        // The lambda captures the preferences and array read above, so a click stores exactly the
        // string that was compared for selection.
        all.setOnPreferenceClickListener((preference) -> onAllThresholdSelected(sharedPreferences, distanceThresholds, preference));

        SelectedPreference normal = (SelectedPreference) findPreference("normal_distance_threshold");
        normal.setSelected(currentlySelectedThreshold.equalsIgnoreCase(distanceThresholds[1]));

        title = formatValueWithUnit(distanceThresholds[1], unitsLabel, feetMetersConversion, getActivity());
        normal.setTitle(title);
        normal.setOnPreferenceClickListener((preference) -> onNormalThresholdSelected(sharedPreferences, distanceThresholds, preference));

        SelectedPreference high = (SelectedPreference) findPreference("high_distance_threshold");
        high.setSelected(currentlySelectedThreshold.equalsIgnoreCase(distanceThresholds[2]));

        title = formatValueWithUnit(distanceThresholds[2], unitsLabel, feetMetersConversion, getActivity());
        high.setTitle(title);
        high.setOnPreferenceClickListener((preference) -> onHighThresholdSelected(sharedPreferences, distanceThresholds, preference));
    }

    /**
     * Saving happens before navigateBack, and apply() updates the in-memory preferences
     * immediately, so the parent screen reads the new threshold when it refreshes.
     */
    private boolean onAllThresholdSelected(SharedPreferences sharedPreferences, String[] distanceThresholds, Preference preference) {
        AnalyticEvents.Companion.reportGpsTracksDistance();
        sharedPreferences.edit().putString(GPSSettingsFragment.DISTANCE_THRESHOLD_SETTING, distanceThresholds[0]).apply();
        navigateBack();
        return true;
    }

    private boolean onNormalThresholdSelected(SharedPreferences sharedPreferences, String[] distanceThresholds, Preference preference) {
        AnalyticEvents.Companion.reportGpsTracksDistance();
        sharedPreferences.edit().putString(GPSSettingsFragment.DISTANCE_THRESHOLD_SETTING, distanceThresholds[1]).apply();
        navigateBack();
        return true;
    }

    private boolean onHighThresholdSelected(SharedPreferences sharedPreferences, String[] distanceThresholds, Preference preference) {
        AnalyticEvents.Companion.reportGpsTracksDistance();
        sharedPreferences.edit().putString(GPSSettingsFragment.DISTANCE_THRESHOLD_SETTING, distanceThresholds[2]).apply();
        navigateBack();
        return true;
    }
}
