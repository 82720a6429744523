/*
 * Lets the user pick one of three moving-threshold values, each shown as a checkable row.
 * onViewCreated reads the raw values in metres per second from a string array and checks the row
 * whose value equals the saved "moving_threshold_setting". It titles each row through the
 * inherited formatValueWithUnit, converted to km/h or mph, and wires each row to its own select
 * method. Each select method writes its array entry back to the same key and then calls the
 * inherited navigateBack.
 */
package com.Allabex.Preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.Allabex.R;
import com.Allabex.Utilities.UnitsUtils;

public class MovingThresholdSettingsFragment extends BaseSelectionPreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The XML has to declare SelectedPreference rows keyed moving_threshold_all,
        // moving_threshold_low and moving_threshold_high, because onViewCreated casts each
        // findPreference result to SelectedPreference.
        addPreferencesFromResource(R.xml.moving_threshold_setting_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        String unitAbbreviation = getString(R.string.kmph);
        double metersPerSecondConversion = UnitsUtils.SCALE_METERS_PER_SECOND_TO_KM_PER_HOUR;

        // Imperial units replace the label and the scale factor together, so the title text and
        // the conversion used for it match.
        if (UnitsUtils.useImperialUnits())
        {
            unitAbbreviation = getString(R.string.mph);
            metersPerSecondConversion = UnitsUtils.SCALE_METERS_PER_SECOND_TO_MI_PER_HOUR;
        }

        // The array needs at least three entries: indexes 0, 1 and 2 feed the all, low and high
        // rows, and the stored string is compared against them as text.
        final String[] settingsValues = getResources().getStringArray(R.array.moving_threshold_settings_values_meters_per_second);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Matching is by string, not number: with the default "0.2" a row is checked only if its
        // array entry is spelled exactly "0.2", and a stored value matching no entry leaves all
        // three rows unchecked.
        String currentSetting = preferences.getString("moving_threshold_setting", "0.2");

        SelectedPreference allPreference = (SelectedPreference)findPreference("moving_threshold_all");
        allPreference.setSelected(currentSetting.equalsIgnoreCase(settingsValues[0]));
        allPreference.setTitle(formatValueWithUnit(settingsValues[0], unitAbbreviation, metersPerSecondConversion, getActivity()));
        allPreference.setOnPreferenceClickListener(preference -> selectAllMovingThreshold(preferences, settingsValues, preference));

        SelectedPreference lowPreference = (SelectedPreference)findPreference("moving_threshold_low");
        lowPreference.setSelected(currentSetting.equalsIgnoreCase(settingsValues[1]));
        lowPreference.setTitle(formatValueWithUnit(settingsValues[1], unitAbbreviation, metersPerSecondConversion, getActivity()));
        lowPreference.setOnPreferenceClickListener(preference -> selectLowMovingThreshold(preferences, settingsValues, preference));

        SelectedPreference highPreference = (SelectedPreference)findPreference("moving_threshold_high");
        highPreference.setSelected(currentSetting.equalsIgnoreCase(settingsValues[2]));
        highPreference.setTitle(formatValueWithUnit(settingsValues[2], unitAbbreviation, metersPerSecondConversion, getActivity()));
        highPreference.setOnPreferenceClickListener(preference -> selectHighMovingThreshold(preferences, settingsValues, preference));
    }

    /**
     * Stores entry 0 as the new setting; apply() writes in the background, and returning true
     * marks the click as handled so no default click handling follows.
     */
    private boolean selectAllMovingThreshold(SharedPreferences preferences, String[] settingsValues, Preference preference)
    {
        preferences.edit().putString("moving_threshold_setting", settingsValues[0]).apply();
        navigateBack();
        return true;
    }

    private boolean selectLowMovingThreshold(SharedPreferences preferences, String[] settingsValues, Preference preference)
    {
        preferences.edit().putString("moving_threshold_setting", settingsValues[1]).apply();
        navigateBack();
        return true;
    }

    private boolean selectHighMovingThreshold(SharedPreferences preferences, String[] settingsValues, Preference preference)
    {
        preferences.edit().putString("moving_threshold_setting", settingsValues[2]).apply();
        navigateBack();
        return true;
    }


}
