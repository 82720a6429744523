/*
 * Shows four horizontal accuracy choices, each a SelectedPreference titled with its threshold in
 * metric or imperial units. A choice is marked selected when its value equals the stored
 * horizontal_accuracy_setting. Clicking a choice stores that value, logs an analytics event, and
 * navigates back through the base class. Indexes 0 to 3 of the meters value array map to all,
 * high, normal and low in that order.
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

public class HorizontalAccuracySettingsFragment extends BaseSelectionPreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.horizontal_accuracy_settings_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Metric labels are the default and pass a scale of 0; imperial switches the label to feet
        // and passes the meters-to-feet scale to the formatter.
        String units = getString(R.string.m);
        double unitsScale = 0;

        if (UnitsUtils.useImperialUnits()){
            units = getString(R.string.feet);
            unitsScale = UnitsUtils.SCALE_METERS_TO_FEET;
        }

        // Values are strings in meters, and both the stored setting and the titles derive from
        // them, so the array must hold at least four entries.
        final String[] horizontalAccuracySettingsValues = getResources().getStringArray(R.array.horizontal_accuracy_settings_values_meters);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to "32.0" when nothing is stored. Matching is by string, so a stored "32" would
        // not select a "32.0" entry.
        final String value = sharedPref.getString("horizontal_accuracy_setting", "32.0");

        final SelectedPreference allAccuracy = (SelectedPreference)findPreference("horizontal_accuracy_all");
        // At most one row is marked selected, because each row compares the stored string against
        // a different array entry.
        allAccuracy.setSelected(value.equalsIgnoreCase(horizontalAccuracySettingsValues[0]));
        allAccuracy.setTitle(formatValueWithUnit(horizontalAccuracySettingsValues[0],units, unitsScale, getActivity()));
        // Each lambda captures sharedPref and the array, so its handler writes the exact array
        // string back and later selection matching still works.
        allAccuracy.setOnPreferenceClickListener((Preference preference) -> onAccuracyAllClick(sharedPref,horizontalAccuracySettingsValues, preference));

        final SelectedPreference highAccuracy = (SelectedPreference)findPreference("horizontal_accuracy_high");
        highAccuracy.setSelected(value.equalsIgnoreCase(horizontalAccuracySettingsValues[1]));
        highAccuracy.setTitle(formatValueWithUnit(horizontalAccuracySettingsValues[1],units, unitsScale, getActivity()));
        highAccuracy.setOnPreferenceClickListener((Preference preference) -> onAccuracyHighClick(sharedPref, horizontalAccuracySettingsValues, preference));

        final SelectedPreference normalAccuracy = (SelectedPreference)findPreference("horizontal_accuracy_normal");
        normalAccuracy.setSelected(value.equalsIgnoreCase(horizontalAccuracySettingsValues[2]));
        normalAccuracy.setTitle(formatValueWithUnit(horizontalAccuracySettingsValues[2],units, unitsScale, getActivity()));
        normalAccuracy.setOnPreferenceClickListener((Preference preference) -> onAccuracyNormalClick(sharedPref,horizontalAccuracySettingsValues, preference));

        final SelectedPreference lowAccuracy = (SelectedPreference)findPreference("horizontal_accuracy_low");
        lowAccuracy.setSelected(value.equalsIgnoreCase(horizontalAccuracySettingsValues[3]));
        lowAccuracy.setTitle(formatValueWithUnit(horizontalAccuracySettingsValues[3],units, unitsScale, getActivity()));
        lowAccuracy.setOnPreferenceClickListener((Preference preference) -> onAccuracyLowClick(sharedPref,horizontalAccuracySettingsValues, preference));
    }

    private boolean onAccuracyAllClick(final SharedPreferences sharedPref, final String[] horizontalAccuracySettingsValues, final Preference preference) {
        AnalyticEvents.Companion.reportGpsTracksHacc();
        // The value is saved with apply() before leaving the screen, so the change is already in
        // memory when the previous screen reads it.
        sharedPref.edit().putString("horizontal_accuracy_setting", horizontalAccuracySettingsValues[0]).apply();
        navigateBack();
        return true;
    }

    private boolean onAccuracyHighClick(final SharedPreferences sharedPref, final String[] horizontalAccuracySettingsValues, final Preference preference) {
        AnalyticEvents.Companion.reportGpsTracksHacc();
        sharedPref.edit().putString("horizontal_accuracy_setting", horizontalAccuracySettingsValues[1]).apply();
        navigateBack();
        return true;
    }

    private boolean onAccuracyNormalClick(final SharedPreferences sharedPref, final String[] horizontalAccuracySettingsValues, final Preference preference) {
        AnalyticEvents.Companion.reportGpsTracksHacc();
        sharedPref.edit().putString("horizontal_accuracy_setting", horizontalAccuracySettingsValues[2]).apply();
        navigateBack();
        return true;
    }

    private boolean onAccuracyLowClick(final SharedPreferences sharedPref, final String[] horizontalAccuracySettingsValues, final Preference preference) {
        AnalyticEvents.Companion.reportGpsTracksHacc();
        sharedPref.edit().putString("horizontal_accuracy_setting", horizontalAccuracySettingsValues[3]).apply();
        navigateBack();
        return true;
    }
}
