package com.Allabex.Preferences;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.Allabex.R;
import com.Allabex.Tracking.TrackStatisticsManager;
import com.Allabex.Tracking.TrackStatisticsSettings;
import com.Allabex.Utilities.UnitsUtils;

/**
 * Settings screen for track statistics. Any change that can alter computed statistics clears the
 * cached statistics so they are recalculated with the new settings.
 */
public class TrackStatisticsSettingsFragment extends PreferenceFragment
{
    public static final String SMOOTH_DATA_SETTING = "smooth_data_for_statistics_setting";
    public static final String MOVING_THRESHOLD_SETTING = "moving_threshold_setting";
    public static final String ELEVATION_GAIN_THRESHOLD_SETTING = "elevation_gain_threshold_setting";

    /**
     * Defaults are kept as strings because onResetClicked writes them with putString. The moving
     * threshold is in metres per second: 0.2 m/s shows as 0.72 km/h, or about 0.45 mph.
     */
    public static final String DEFAULT_MOVING_THRESHOLD = "0.2";
    public static final String DEFAULT_ELEVATION_GAIN_THRESHOLD = "30.0";
    public static final boolean DEFAULT_SMOOTH_DATA = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.track_statistics_settings);

        final TrackStatisticsSettingsFragment localThis = this;

        // Subscribe to backstack change events. When the user backs out of a sub-menu,
        // this will ensure that the menu summaries will update.
        getActivity().getFragmentManager().addOnBackStackChangedListener(() -> localThis.onBackStackChanged());

		SwitchPreference smoothDataPreference = (SwitchPreference)findPreference(SMOOTH_DATA_SETTING);
		if (smoothDataPreference != null)
		{
			// Returning true lets the switch store the new value.
			smoothDataPreference.setOnPreferenceChangeListener((preference, value) -> localThis.onSmoothDataChanged(preference, value));
		}

        Preference movingThresholdPreference = findPreference(MOVING_THRESHOLD_SETTING);
        if(movingThresholdPreference != null)
        {
            // The cache is cleared before the sub-screen opens, because the threshold may be
            // changed there.
            movingThresholdPreference.setOnPreferenceClickListener((preference) -> localThis.onMovingThresholdClicked(preference));
        }

        Preference resetStatsPreferencesPreference = findPreference("reset_to_default_setting");
        if (resetStatsPreferencesPreference != null)
        {
            resetStatsPreferencesPreference.setOnPreferenceClickListener((preference) -> localThis.onResetClicked(preference));
        }

        updateSummaries();
    }

    private void onBackStackChanged()
    {
        // Must check getActivity() != null since this will fire off even when the fragment isn't loaded.
        if (getActivity() != null)
        {
        	updateSummaries();
        }
    }

    private boolean onSmoothDataChanged(Preference preference, Object newValue)
    {
    	// Stats need to be recalculated.
    	TrackStatisticsManager.instance(this.getActivity()).clearAllCachedStatistics();
    	return true;
    }

    private boolean onMovingThresholdClicked(Preference preference)
    {
    	// Stats need to be recalculated.
    	TrackStatisticsManager.instance(this.getActivity()).clearAllCachedStatistics();

        // Replace current fragment with moving threshold settings fragment.
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.settings_content, new MovingThresholdSettingsFragment());
		// Back returns here, and the back-stack change refreshes the title with the new threshold.
		fragmentTransaction.addToBackStack("MovingThresholdFragmentAdded");
		fragmentTransaction.commit();
		return true;
    }

    private boolean onResetClicked(Preference preference)
    {
    	// Reset all user preferences to their defaults.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString(MOVING_THRESHOLD_SETTING, DEFAULT_MOVING_THRESHOLD);
        prefsEditor.putString(ELEVATION_GAIN_THRESHOLD_SETTING, DEFAULT_ELEVATION_GAIN_THRESHOLD);
        prefsEditor.putBoolean(SMOOTH_DATA_SETTING, DEFAULT_SMOOTH_DATA);
        // apply updates the in-memory preferences at once and writes to disk later.
        prefsEditor.apply();

        updateSummaries();

        // Potential changes have been made so clear all cached statistics.
    	TrackStatisticsManager.instance(this.getActivity()).clearAllCachedStatistics();

        return true;
    }

    /**
     * Refreshes the switch state and the moving-threshold title from the current settings. Does
     * nothing while detached from an activity.
     */
    private void updateSummaries()
    {
        if(getActivity() != null)
        {
            SwitchPreference smoothDataSetting = (SwitchPreference)findPreference(SMOOTH_DATA_SETTING);
            Preference movingThresholdSetting = findPreference(MOVING_THRESHOLD_SETTING);

			// Get the thresholds for use in the summary strings using the current settings.
			TrackStatisticsSettings statisticsSettings = new TrackStatisticsSettings();
			String singleDistanceUnit = getString(R.string.m);
			if(UnitsUtils.useImperialUnits())
				singleDistanceUnit = getString(R.string.feet);

			// Set switch values.
			smoothDataSetting.setChecked(statisticsSettings.mSmoothData);

			// The moving threshold setting value is always in metric so make sure to convert when using imperial units.
			String speedUnit = getString(R.string.kmph);
			// Multiplying m/s by 3.6 gives km/h, and by about 2.2369 gives mph.
			double speedConversionFactor = UnitsUtils.SCALE_METERS_PER_SECOND_TO_KM_PER_HOUR;
			if(UnitsUtils.useImperialUnits())
			{
				speedUnit = getString(R.string.mph);
				speedConversionFactor =  UnitsUtils.SCALE_METERS_PER_SECOND_TO_MI_PER_HOUR;
			}
			String formattedValueWithUnit = BaseSelectionPreferenceFragment.formatValueWithUnit(String.valueOf(statisticsSettings.mMovingThreshold), speedUnit, speedConversionFactor, getActivity());
			movingThresholdSetting.setTitle(String.format(getString(R.string.moving_threshold_setting_template), formattedValueWithUnit));
        }
    }
}
