/*
 * Robolectric tests check that the GPS and track statistics settings screens store the values that
 * TrackFilterSettings and TrackStatisticsSettings later read. They also check that each row shows
 * its value in the chosen units. SettingsScreens.tap walks into a preference by its key and
 * returns the fragment then on screen, and title reads a preference's displayed title. A new
 * settings object is built after the taps, so it reads the values stored by then.
 */
package com.Allabex.Preferences;

import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.Allabex.AllabexMaps;
import com.Allabex.Tracking.TrackFilterSettings;
import com.Allabex.Tracking.TrackStatisticsSettings;
import com.Allabex.Utilities.UnitsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.Allabex.Preferences.SettingsScreens.tap;
import static com.Allabex.Preferences.SettingsScreens.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GpsSettingsTest {

    /** The statistics cache is a singleton bound to the context of its first caller. */
    @After
    public void forgetStatistics() throws Exception {
        // Setting the private static sInstance back to null makes the next test's first caller
        // create a fresh instance bound to its own context.
        java.lang.reflect.Field instance = com.Allabex.Tracking.TrackStatisticsManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void thresholdsChosenOnTheGpsScreensAreTheOnesTheTrackFilterReads() {
        SettingsActivity settings = SettingsScreens.open();
        tap(settings, "gps_settings");
        tap(settings, "horizontal_accuracy_setting");
        tap(settings, "horizontal_accuracy_high");
        tap(settings, "distance_threshold_setting");
        tap(settings, "high_distance_threshold");
        tap(settings, "time_threshold_setting");
        // The taps choose high accuracy, a high distance threshold and a long time threshold; the
        // last tap returns the fragment showing the GPS rows.
        PreferenceFragment gps = tap(settings, "long_time_threshold");

        assertTrue(gps instanceof GPSSettingsFragment);
        // A US locale with no units chosen shows feet: 16 m is 52.5 ft, 5 m is 16.4 ft.
        assertEquals("Horizontal accuracy: 52 feet", title(gps, "horizontal_accuracy_setting"));
        assertEquals("Distance threshold: 16 feet", title(gps, "distance_threshold_setting"));
        assertEquals("Time threshold: 5 Seconds", title(gps, "time_threshold_setting"));
        TrackFilterSettings filter = new TrackFilterSettings();
        // Whatever unit the rows show, the filter reads metres and seconds: 16 m, 5 m and 5 s.
        assertEquals(16.0, filter.mHorizontalAccuracyThreshold, 0);
        assertEquals(5.0, filter.mDistanceThreshold, 0);
        assertEquals(5, filter.mTimeThreshold);

        // The reset restores the defaults: 32 m of accuracy, shown as 105 feet since 32 m is about
        // 104.99 ft, and a 2 s time threshold.
        tap(settings, "reset_to_default_setting");
        filter = new TrackFilterSettings();
        assertEquals(32.0, filter.mHorizontalAccuracyThreshold, 0);
        assertEquals(2, filter.mTimeThreshold);
        assertEquals("Horizontal accuracy: 105 feet", title(gps, "horizontal_accuracy_setting"));
    }

    @Test
    public void smoothingAndMovingThresholdChosenInTrackStatisticsSettingsAreTheOnesStatisticsRead() {
        SettingsScreens.root();
        TrackStatisticsSettingsActivity settings = Robolectric.buildActivity(TrackStatisticsSettingsActivity.class).setup().get();
        tap(settings, "smooth_data_for_statistics_setting");
        // The tap flips the smoothing switch, and the statistics settings then read smoothing as
        // off.
        assertFalse(new TrackStatisticsSettings().mSmoothData);
        tap(settings, "moving_threshold_setting");
        PreferenceFragment statistics = tap(settings, "moving_threshold_high");

        // 0.5 m/s is 1.12 mph, shown rounded to a whole number as every value of 1 or more.
        assertEquals("Moving threshold: 1 mph", title(statistics, "moving_threshold_setting"));
        // The statistics settings read back the 0.5 m/s that the row stored.
        assertEquals(0.5, new TrackStatisticsSettings().mMovingThreshold, 0);
    }

    @Test
    public void aThresholdRowIsMarkedOnlyByTheStoredTextAndShowsInTheChosenUnits() {
        AllabexMaps app = AllabexMaps.getCurrentInstance();
        SettingsActivity settings = SettingsScreens.open();
        // Metric units and a raw "16" are written straight to preferences, without going through
        // any row.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(UnitsUtils.USE_METRIC_UNITS_KEY, true)
                .putString("horizontal_accuracy_setting", "16").commit();
        tap(settings, "gps_settings");
        PreferenceFragment accuracy = tap(settings, "horizontal_accuracy_setting");

        // "16" is 16 m as the filter reads it, but no row's text is "16".
        assertEquals(16.0, new TrackFilterSettings().mHorizontalAccuracyThreshold, 0);
        // None of the four rows is marked selected, even though the high row's title reads 16 m.
        for (String row : new String[]{"horizontal_accuracy_all", "horizontal_accuracy_high", "horizontal_accuracy_normal", "horizontal_accuracy_low"}) {
            assertFalse(row, ((SelectedPreference) accuracy.findPreference(row)).isSelected());
        }
        assertEquals(settings.getString(com.Allabex.R.string.keep_all), title(accuracy, "horizontal_accuracy_all"));
        assertEquals("16 m", title(accuracy, "horizontal_accuracy_high"));

        // Speeds under 1 keep one decimal: 0.2 m/s is 0.72 km/h.
        settings.onBackPressed();
        // Two backs leave the accuracy list and then the GPS screen before the statistics screen
        // opens.
        settings.onBackPressed();
        TrackStatisticsSettingsActivity statistics = Robolectric.buildActivity(TrackStatisticsSettingsActivity.class).setup().get();
        PreferenceFragment moving = tap(statistics, "moving_threshold_setting");
        // With nothing tapped in this test, the low row is the one marked selected.
        assertTrue(((SelectedPreference) moving.findPreference("moving_threshold_low")).isSelected());
        assertEquals("0.7 km/h", title(moving, "moving_threshold_low"));
    }

    @Test(expected = NumberFormatException.class)
    public void aTimeThresholdThatIsNotAWholeNumberIsRefusedByTheFilterSettings() {
        SettingsScreens.root();
        PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance()).edit()
                .putString("time_threshold_setting", "2.0").commit();
        // The stored "2.0" has to be parsed as a whole number, so the constructor throws, and the
        // test passes only if it does.
        new TrackFilterSettings();
    }
}
