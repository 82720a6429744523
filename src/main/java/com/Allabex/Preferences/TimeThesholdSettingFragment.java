/*
 * Lets the user pick one of three time thresholds in seconds, shown as checkable rows.
 * onViewCreated checks the row whose array entry equals the saved "time_threshold_setting"
 * (default "2"). It titles each row through the inherited formatValueWithUnit with the seconds
 * label and a factor of 0.0, and wires each row to a select method. Each select method reports an
 * analytics event, writes its entry back to the same key and calls the inherited navigateBack.
 */
package com.Allabex.Preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.R;

public class TimeThesholdSettingFragment extends BaseSelectionPreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The XML has to declare SelectedPreference rows keyed time_threshold_all,
        // normal_time_threshold and long_time_threshold, since onViewCreated casts each one.
        addPreferencesFromResource(R.xml.time_threshold_setting_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        String unitAbbreviation = getString(R.string.seconds);
        // Indexes 0, 1 and 2 map to the all, normal and long rows, so the array needs at least
        // three entries.
        final String[] settingsValues = getResources().getStringArray(R.array.time_threshold_settings_values_seconds);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String currentSetting = preferences.getString("time_threshold_setting", "2");

        SelectedPreference allPreference = (SelectedPreference)findPreference("time_threshold_all");
        // Comparison is textual: a stored "2.0" would not match an entry "2", and if the stored
        // string matches none of the three entries, no row is checked.
        allPreference.setSelected(currentSetting.equalsIgnoreCase(settingsValues[0]));
        allPreference.setTitle(formatValueWithUnit(settingsValues[0], unitAbbreviation, 0.0, getActivity()));
        allPreference.setOnPreferenceClickListener(preference -> selectAllTimeThreshold(preferences, settingsValues, preference));

        SelectedPreference normalPreference = (SelectedPreference)findPreference("normal_time_threshold");
        normalPreference.setSelected(currentSetting.equalsIgnoreCase(settingsValues[1]));
        normalPreference.setTitle(formatValueWithUnit(settingsValues[1], unitAbbreviation, 0.0, getActivity()));
        normalPreference.setOnPreferenceClickListener(preference -> selectNormalTimeThreshold(preferences, settingsValues, preference));

        SelectedPreference longPreference = (SelectedPreference)findPreference("long_time_threshold");
        longPreference.setSelected(currentSetting.equalsIgnoreCase(settingsValues[2]));
        longPreference.setTitle(formatValueWithUnit(settingsValues[2], unitAbbreviation, 0.0, getActivity()));
        longPreference.setOnPreferenceClickListener(preference -> selectLongTimeThreshold(preferences, settingsValues, preference));
    }

    private boolean selectAllTimeThreshold(SharedPreferences preferences, String[] settingsValues, Preference preference)
    {
        // The same event is reported for every choice, before the value is saved, so the event
        // alone does not tell which threshold was picked.
        AnalyticEvents.Companion.reportGpsTracksTime();
        preferences.edit().putString("time_threshold_setting", settingsValues[0]).apply();
        navigateBack();
        return true;
    }

    private boolean selectNormalTimeThreshold(SharedPreferences preferences, String[] settingsValues, Preference preference)
    {
        AnalyticEvents.Companion.reportGpsTracksTime();
        preferences.edit().putString("time_threshold_setting", settingsValues[1]).apply();
        navigateBack();
        return true;
    }

    private boolean selectLongTimeThreshold(SharedPreferences preferences, String[] settingsValues, Preference preference)
    {
        AnalyticEvents.Companion.reportGpsTracksTime();
        preferences.edit().putString("time_threshold_setting", settingsValues[2]).apply();
        navigateBack();
        return true;
    }

}
