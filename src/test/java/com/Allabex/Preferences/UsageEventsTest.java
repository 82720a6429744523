/*
 * Drives the settings screens and the main screen under Robolectric and checks what usage
 * reporting records. Reporting is seen in two places: the hits collected by every Google Analytics
 * tracker, and the event names logged to Firebase Analytics. The two static helpers read the
 * recorded lists again on each call, so every assertion sees everything recorded so far. The tests
 * reach each screen through SettingsScreens and move between sub-screens by preference key with
 * tap.
 */
package com.Allabex.Preferences;

import android.content.Intent;
import android.net.Uri;

import com.Allabex.AllabexMaps;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.Allabex.Preferences.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageEventsTest {

    /**
     * Joins the hits of all trackers in tracker order. The first test treats the last element as
     * the latest hit.
     */
    private static List<Map<String, String>> hits(AllabexMaps app) {
        List<Map<String, String>> hits = new ArrayList<>();
        for (Tracker tracker : GoogleAnalytics.getInstance(app).getTrackers()) {
            hits.addAll(tracker.getHits());
        }
        return hits;
    }

    /**
     * Keeps only the event names, so contains() checks ignore each event's parameters.
     */
    private static List<String> events(AllabexMaps app) {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            names.add(event.name);
        }
        return names;
    }

    @Test
    public void settingsActionsAreRecordedWithTheLicenceOfTheUser() {
        SettingsActivity settings = SettingsScreens.open();
        AllabexMaps app = AllabexMaps.getCurrentInstance();
        // The licence must already be reported as the license_type user property, with the value
        // free, before any action is tapped.
        assertEquals("free", FirebaseAnalytics.getInstance(app).getUserProperties().get("license_type"));

        tap(settings, "geofencing_settings");
        android.preference.ListPreference duration = (android.preference.ListPreference) SettingsScreens.shown(settings).findPreference("geofencing_notification_duration");
        // Calls the duration list's change listener directly with "15", as the list would after a
        // choice, so no dialog is shown. The hit it sends must carry 15 as its value and "None"
        // under &cd1 and &cd2.
        duration.getOnPreferenceChangeListener().onPreferenceChange(duration, "15");
        Map<String, String> hit = hits(app).get(hits(app).size() - 1);
        assertEquals("Geofence Usage", hit.get("&ec"));
        assertEquals("15", hit.get("&ev"));
        assertEquals("None", hit.get("&cd1"));
        assertEquals("None", hit.get("&cd2"));
        // Going back and then running executePendingTransactions pops the sub-screen at once. The
        // next tap then finds its key on the home screen.
        settings.onBackPressed();
        settings.getFragmentManager().executePendingTransactions();

        tap(settings, "gps_settings");
        tap(settings, "reset_to_default_setting");
        assertTrue(events(app).contains("gps_tracks_reset_all"));
        settings.onBackPressed();
        settings.getFragmentManager().executePendingTransactions();

        tap(settings, "help");
        tap(settings, "contactSupport");
        assertTrue(events(app).contains("help_contact_support"));
        // Contact support starts an activity whose data is a web form URI. Its path must be
        // /support-request, and it must carry Android as the device platform query parameter.
        Uri form = shadowOf(settings).getNextStartedActivity().getData();
        assertEquals("Android", form.getQueryParameter("ticket[custom_device_platform]"));
        assertEquals("/support-request", form.getPath());
    }

    @Test
    public void theThirdTapOnTheVersionRowDispatchesTheRecordedEvents() {
        SettingsActivity settings = SettingsScreens.open();
        tap(settings, "version_preference");
        tap(settings, "version_preference");
        // Two taps must not yet show any toast. Only the third dispatches the recorded events and
        // says so.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        tap(settings, "version_preference");
        assertEquals("Dispatched usage reporting events", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheDynamicTestLinkOpeningTheRootViewIsAcknowledged() {
        SettingsScreens.root();
        // The root activity is launched twice with view intents. A link with any other path leaves
        // no toast; only the DynamicLinkTest path shows "Deep link received".
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/other"));
        org.robolectric.Robolectric.buildActivity(com.Allabex.RootView.RootViewActivity.class, other).setup();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        Intent test = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/DynamicLinkTest"));
        org.robolectric.Robolectric.buildActivity(com.Allabex.RootView.RootViewActivity.class, test).setup();
        assertEquals("Deep link received", ShadowToast.getTextOfLatestToast());
    }
}
