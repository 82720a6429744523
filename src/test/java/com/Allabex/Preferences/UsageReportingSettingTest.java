/*
 * Checks that unchecking the usage reporting box in General settings stops both Google Analytics
 * hits and Firebase events. The test first proves that a reported event adds a hit while reporting
 * is on. It then toggles the box through a real preference click and reports through both paths
 * again, expecting neither count to move.
 */
package com.Allabex.Preferences;

import android.app.Fragment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.Allabex.AllabexMaps;
import com.Allabex.Analytics.Analytics;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsageReportingSettingTest {

    /** The first run's start-up (its Getting Started import included) ends within the test. */
    @After
    public void finishStartUp() {
        standin.Start.finishStartUp();
    }

    /**
     * Sums the hits over all trackers; the test uses it as a before/after counter.
     */
    private static int hits(AllabexMaps app) {
        int count = 0;
        for (Tracker tracker : GoogleAnalytics.getInstance(app).getTrackers()) {
            count += tracker.getHits().size();
        }
        return count;
    }

    @Test
    public void turningUsageReportingOffInGeneralSettingsStopsEvents() {
        AllabexMaps app = AllabexMaps.getCurrentInstance();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment home = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
        home.findPreference("general_settings").performClick(home.getPreferenceScreen());
        // Runs the pending fragment transaction now. Without it, findFragmentByTag would not yet
        // find the General settings fragment.
        settings.getFragmentManager().executePendingTransactions();
        Fragment general = settings.getFragmentManager().findFragmentByTag("GeneralSettingsFragment");
        CheckBoxPreference allow = (CheckBoxPreference) ((PreferenceFragment) general).findPreference("ALLOW_USAGE_REPORTING");
        // Reporting starts enabled, so the click further down turns it off.
        assertTrue(allow.isChecked());

        // Baseline: one reported event must add exactly one hit, for example 4 before and 5 after.
        int before = hits(app);
        UsageReporting.reportEvent("Settings", "Opened");
        assertEquals(before + 1, hits(app));

        // Clicking the checked box unchecks it and runs its change handling, which must also turn
        // off Firebase collection.
        allow.performClick(((PreferenceFragment) general).getPreferenceScreen());

        assertFalse(allow.isChecked());
        assertFalse(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
        // The Firebase count is taken after the toggle. Each path is then tried once more: the hit
        // count must stay at before + 1, and the logged-event list must keep its size.
        int events = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();
        UsageReporting.reportEvent("Settings", "Closed");
        Analytics.Companion.logEvent("settings_closed", null);
        assertEquals(before + 1, hits(app));
        assertEquals(events, FirebaseAnalytics.getInstance(app).getLoggedEvents().size());
    }
}
