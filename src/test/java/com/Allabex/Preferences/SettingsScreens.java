/*
 * Helpers that bring up the root view after the introduction, open Settings from its menu, and
 * move through Settings screens by preference key. tap() and shown() both read the fragment in the
 * settings content container, so callers always get the screen currently on top.
 */
package com.Allabex.Preferences;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.UI.IntroductionActivity;

import org.robolectric.Robolectric;

import standin.Start;

import static org.robolectric.Shadows.shadowOf;

/** Opens Settings from the root view's menu and walks its screens by preference key. */
final class SettingsScreens {
    private SettingsScreens() {
    }

    /** The root view after the app's start and its introduction. */
    static RootViewActivity root() {
        IntroductionActivity intro = (IntroductionActivity) Start.launch(null);
        intro.onIntroDoneClicked(null);
        // The root view is the second started activity, after the introduction.
        return (RootViewActivity) Start.started.get(1).get();
    }

    static SettingsActivity open() {
        RootViewActivity root = root();
        shadowOf(root).clickMenuItem(R.id.settings);
        // Settings is started for a result, so its intent is taken from the for-result queue and
        // used to build the activity.
        Intent intent = shadowOf(root).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Taps the row of the shown screen and returns the screen shown after it. */
    static PreferenceFragment tap(Activity settings, String key) {
        PreferenceFragment screen = shown(settings);
        Preference row = screen.findPreference(key);
        row.performClick(screen.getPreferenceScreen());
        // Executing pending transactions commits the fragment for a sub-screen before shown()
        // reads the container; without it the old screen would be returned.
        settings.getFragmentManager().executePendingTransactions();
        return shown(settings);
    }

    static PreferenceFragment shown(Activity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    static String title(PreferenceFragment screen, String key) {
        return screen.findPreference(key).getTitle().toString();
    }
}
