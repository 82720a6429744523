/*
 * Top-level GPS track-filter settings screen that owns the preference keys and default values
 * shared with its sub-screens. The horizontal accuracy, distance threshold and time threshold
 * entries each replace the settings container with a selection fragment and push it on the back
 * stack. Titles and switch states are rebuilt by updateSummaries on creation, on every back stack
 * change (when a sub-screen returns) and after a reset to defaults. The satellite-only switch is
 * enabled only when the GPS location provider is enabled at creation time.
 */
package com.Allabex.Preferences;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.AllabexMaps;
import com.Allabex.R;
import com.Allabex.Tracking.TrackFilterSettings;
import com.Allabex.Utilities.UnitsUtils;

public class GPSSettingsFragment extends PreferenceFragment {
    /**
     * These keys are also written by the sub-screens, for example
     * DistanceThresholdSettingsFragment stores under DISTANCE_THRESHOLD_SETTING, so renaming one
     * affects both sides.
     */
    public static final String HORIZONTAL_ACCURACY_SETTING = "horizontal_accuracy_setting";
    public static final String DISTANCE_THRESHOLD_SETTING = "distance_threshold_setting";
    public static final String TIME_THRESHOLD_SETTING = "time_threshold_setting";
    public static final String IGNORE_SUSPICIOUS_FIXES_SETTING = "ignore_suspicious_fixes_setting";
    public static final String SATELLITE_ONLY_SETTING = "only_use_satellite_fixes_setting";

    /**
     * Threshold defaults are strings because the sub-screens store the selected array strings, and
     * comparisons there are string equality.
     */
    public static final String DEFAULT_HORIZONTAL_ACCURACY = "32.0";
    public static final String DEFAULT_DISTANCE_THRESHOLD = "2.0";
    public static final String DEFAULT_TIME_THRESHOLD = "2";
    public static final boolean DEFAULT_IGNORE_SUSPICIOUS_FIXES = true;
    public static final boolean DEFAULT_SATELLITE_FIXES_ONLY = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.gps_track_settings_fragment);

        final Preference horizontalAccuracySetting = findPreference(HORIZONTAL_ACCURACY_SETTING);
        // Registered on the activity's fragment manager so popping a sub-screen triggers a title
        // refresh here.
        getActivity().getFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
        if (horizontalAccuracySetting != null) {
            horizontalAccuracySetting.setOnPreferenceClickListener(this::openHorizontalAccuracySettings);
        }

        final Preference distanceThresholdSetting = findPreference(DISTANCE_THRESHOLD_SETTING);
        if (distanceThresholdSetting != null) {
            distanceThresholdSetting.setOnPreferenceClickListener(this::openDistanceThresholdSettings);
        }

        final Preference timeThresholdSetting = findPreference(TIME_THRESHOLD_SETTING);
        if (timeThresholdSetting != null) {
            timeThresholdSetting.setOnPreferenceClickListener(this::openTimeThresholdSettings);
        }

        final Preference ignoreSuspiciousFixesSetting = findPreference(IGNORE_SUSPICIOUS_FIXES_SETTING);
        if (ignoreSuspiciousFixesSetting != null) {
            ignoreSuspiciousFixesSetting.setOnPreferenceClickListener(GPSSettingsFragment::reportSuspiciousFixesClick);
        }

        // isProviderEnabled reports whether GPS is currently switched on, not whether the hardware
        // exists, and the switch state is fixed until the fragment is recreated.
        LocationManager manager = (LocationManager)AllabexMaps.getCurrentInstance().getSystemService(Context.LOCATION_SERVICE);
        boolean doesHaveGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final SwitchPreference satelliteFixesOnlySetting = (SwitchPreference) findPreference(SATELLITE_ONLY_SETTING);
        // Unlike the other lookups this one is not null-checked, so the XML must contain this key
        // as a SwitchPreference.
        satelliteFixesOnlySetting.setEnabled(doesHaveGPS);

        Preference resetToDefaultSetting = findPreference("reset_to_default_setting");
        if (resetToDefaultSetting != null) {
            resetToDefaultSetting.setOnPreferenceClickListener(this::resetToDefaults);
        }

        updateSummaries();
    }

    /**
     * Back stack changes can arrive after detachment; the guard avoids using a null activity.
     */
    private void onBackStackChanged() {
        if(getActivity() != null)
            updateSummaries();
    }

    /**
     * replace plus addToBackStack lets Back return to this screen, which fires onBackStackChanged
     * and updates the titles.
     */
    private boolean openHorizontalAccuracySettings(Preference preference) {
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.settings_content, new HorizontalAccuracySettingsFragment());
        ft.addToBackStack("HAccuracyFragmentAdded");
        ft.commit();
        return true;
    }

    private boolean openDistanceThresholdSettings(Preference preference) {
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.settings_content, new DistanceThresholdSettingsFragment());
        ft.addToBackStack("DistanceThresholdFragmentAdded");
        ft.commit();
        return true;
    }

    private boolean openTimeThresholdSettings(Preference preference) {
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.settings_content, new TimeThesholdSettingFragment());
        ft.addToBackStack("TimeThresholdFragmentAdded");
        ft.commit();
        return true;
    }

    private static boolean reportSuspiciousFixesClick(Preference preference) {
        AnalyticEvents.Companion.reportGpsTracksSuspicious();
        return true;
    }

    /**
     * All five defaults go into one editor and are applied together. apply() updates memory
     * immediately, so the following updateSummaries sees the reset values before analytics is
     * reported.
     */
    private boolean resetToDefaults(Preference preference) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        editor.putString(HORIZONTAL_ACCURACY_SETTING, DEFAULT_HORIZONTAL_ACCURACY);
        editor.putString(DISTANCE_THRESHOLD_SETTING, DEFAULT_DISTANCE_THRESHOLD);
        editor.putString(TIME_THRESHOLD_SETTING, DEFAULT_TIME_THRESHOLD);
        editor.putBoolean(IGNORE_SUSPICIOUS_FIXES_SETTING, DEFAULT_IGNORE_SUSPICIOUS_FIXES);
        editor.putBoolean(SATELLITE_ONLY_SETTING, DEFAULT_SATELLITE_FIXES_ONLY);

        editor.apply();
        updateSummaries();
        AnalyticEvents.Companion.reportGpsTracksResetAll();
        return true;
    }

    /**
     * Returns early when detached, since building titles needs strings from an attached activity.
     */
    private void updateSummaries() {
        if (getActivity() == null) {
            return;
        }

        Preference horizontalAccuracySetting = findPreference(GPSSettingsFragment.HORIZONTAL_ACCURACY_SETTING);
        Preference distanceThresholdSetting = findPreference(GPSSettingsFragment.DISTANCE_THRESHOLD_SETTING);
        Preference timeThresholdSetting = findPreference(GPSSettingsFragment.TIME_THRESHOLD_SETTING);
        SwitchPreference satelliteFixesOnly = (SwitchPreference) findPreference(SATELLITE_ONLY_SETTING);
        SwitchPreference ignoreSuspicious = (SwitchPreference) findPreference(IGNORE_SUSPICIOUS_FIXES_SETTING);

        // A fresh TrackFilterSettings is created on every call, and its fields supply all the
        // values shown below.
        TrackFilterSettings trackFilterSettings = new TrackFilterSettings();

        String units = getString(R.string.m);
        double conversionRate = UnitsUtils.SCALE_METERS_TO_FEET;

        if (UnitsUtils.useImperialUnits()) {
            units = getString(R.string.feet);
        } else {
            // unit is meters - reset conversion rate
            conversionRate = 0;
        }

        // Example: imperial display passes the accuracy value with the feet label and the
        // meters-to-feet rate; metric passes rate 0 and the meters label.
        String value = BaseSelectionPreferenceFragment.formatValueWithUnit(String.valueOf(trackFilterSettings.mHorizontalAccuracyThreshold), units, conversionRate, getActivity());

        horizontalAccuracySetting.setTitle(String.format(getString(R.string.horizontal_accuracy_setting_template), value));

        value = BaseSelectionPreferenceFragment.formatValueWithUnit(String.valueOf(trackFilterSettings.mDistanceThreshold), units, conversionRate, getActivity());

        distanceThresholdSetting.setTitle(String.format(getString(R.string.distance_threshold_setting_template), value));

        // Time is not a distance, so it uses the seconds label with rate 0 and no unit conversion.
        units = getString(R.string.seconds);
        conversionRate = 0;
        value = BaseSelectionPreferenceFragment.formatValueWithUnit(String.valueOf(trackFilterSettings.mTimeThreshold), units, conversionRate, getActivity());
        timeThresholdSetting.setTitle(String.format(getString(R.string.time_threshold_setting_template), value));

        // Switches are set explicitly so a reset to defaults is reflected without reopening the
        // screen.
        ignoreSuspicious.setChecked(trackFilterSettings.mIgnoreSuspiciousFixes);
        satelliteFixesOnly.setChecked(trackFilterSettings.mSatelliteOnly);
    }
}
