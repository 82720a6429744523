/*
 * Robolectric tests of first-run onboarding. They cover the introduction's tap-through slides, its
 * sign-in, register and terms buttons, the license screen with and without an accept button,
 * resetting the introduction from help settings, and an introduction that must wait for start-up.
 * Start.launch opens the app and returns the introduction. Start.started holds the activity
 * controllers in start order, with the root view at index 1, so the tests can reach the root view
 * behind the introduction.
 */
package com.Allabex.Preferences;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.NativeMapStore.AccountActivity;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.UI.IntroductionActivity;
import com.Allabex.Utilities.LicenseAgreementActivity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * A down event and then an up event 50 ms later, both at (100, 100), sent straight to
     * onTouchEvent with one shared down time, so they read as a single tap.
     */
    private static void tapScreen(IntroductionActivity intro) {
        long down = SystemClock.uptimeMillis();
        intro.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        intro.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static String introText(IntroductionActivity intro) {
        return ((TextView) intro.findViewById(R.id.intro_text)).getText().toString();
    }

    @Test
    public void theSlidesAdvanceOnTapsAndThePastTheLastOneEndsTheIntroductionWithTheTermsAccepted() {
        IntroductionActivity intro = (IntroductionActivity) Start.launch(null);
        assertEquals(intro.getString(R.string.intro_screen_1_text), introText(intro));
        tapScreen(intro);
        assertEquals(intro.getString(R.string.intro_screen_2_text), introText(intro));
        tapScreen(intro);
        assertEquals(intro.getString(R.string.intro_screen_3_text), introText(intro));
        // The license is still not accepted while the last slide is on screen.
        assertFalse(((RootViewActivity) Start.started.get(1).get()).licenseAccepted());

        // A tap past the third slide finishes the introduction, marks the license accepted on the
        // root view and turns off the map list help screen.
        tapScreen(intro);
        assertTrue(intro.isFinishing());
        assertTrue(((RootViewActivity) Start.started.get(1).get()).licenseAccepted());
        assertFalse(AllabexMaps.getCurrentInstance().showMapListHelpScreen());
    }

    @Test
    public void signInRegisterAndTermsOpenTheirScreens() {
        IntroductionActivity intro = (IntroductionActivity) Start.launch(null);
        intro.findViewById(R.id.sign_in_button).performClick();
        // Both buttons start AccountActivity for a result, and a boolean extra tells it whether to
        // log in or register.
        Intent signIn = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra(AccountActivity.LOG_IN_USER, false));
        intro.findViewById(R.id.im_new_button).performClick();
        Intent register = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(AccountActivity.class.getName(), register.getComponent().getClassName());
        assertTrue(register.getBooleanExtra(AccountActivity.REGISTER_USER, false));
        // Back from them signed out: the introduction stays.
        shadowOf(intro).receiveResult(register, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(intro.isFinishing());

        intro.findViewById(R.id.terms_of_service).performClick();
        // The terms screen is started plainly, not for a result. Without SHOW_ACCEPT_BUTTON, its
        // accept button is gone.
        LicenseAgreementActivity terms = Robolectric.buildActivity(LicenseAgreementActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        assertEquals(intro.getString(R.string.terms_of_service_screen_title), terms.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, terms.findViewById(R.id.acceptButton).getVisibility());
    }

    @Test
    public void termsShownWithAcceptCanBeLeftOnlyAfterAccepting() {
        Start.launch(null);
        // SHOW_ACCEPT_BUTTON shows the button, and ACCEPT_SETTING names the preference key that
        // accepting sets to true.
        Intent intent = new Intent(AllabexMaps.getCurrentInstance(), LicenseAgreementActivity.class)
                .putExtra(LicenseAgreementActivity.SHOW_ACCEPT_BUTTON, true)
                .putExtra(LicenseAgreementActivity.ACCEPT_SETTING, "ACCEPT_LICENSE");
        LicenseAgreementActivity terms = Robolectric.buildActivity(LicenseAgreementActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, terms.findViewById(R.id.acceptButton).getVisibility());

        terms.onBackPressed();
        // Back is refused while the terms are not accepted.
        assertFalse(terms.isFinishing());

        terms.findViewById(R.id.acceptButton).performClick();
        assertTrue(terms.isFinishing());
        // Accepting finishes the screen and stores true under the key passed in ACCEPT_SETTING.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(terms).getBoolean("ACCEPT_LICENSE", false));
    }

    @Test
    public void resettingTheIntroductionInHelpShowsItAgainBackOnTheMaps() {
        IntroductionActivity intro = (IntroductionActivity) Start.launch(null);
        // Calling onIntroDoneClicked directly skips the slides and lets the root view come up.
        intro.onIntroDoneClicked(null);
        org.robolectric.android.controller.ActivityController<?> rootController = Start.started.get(1);
        RootViewActivity root = (RootViewActivity) rootController.get();
        shadowOf(root).clickMenuItem(R.id.settings);
        // The settings menu item starts SettingsActivity, which is built here from that started
        // intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        SettingsScreens.tap(settings, "help");
        SettingsScreens.tap(settings, "resetIntroduction");
        assertTrue(settings.isFinishing());

        // The resume is what makes the root view start the introduction again. The reset has also
        // set display_calibration_message to true.
        rootController.pause().resume();
        Intent again = shadowOf(root).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(root).getBoolean("display_calibration_message", false));
    }

    @Test
    public void pastTheSlidesBeforeStartUpEndsTheIntroductionWaitsForIt() {
        Start.launch(null);
        AllabexMaps app = AllabexMaps.getCurrentInstance();
        // Start-up is marked as not complete after launch, so the newly built introduction sees
        // start-up still running.
        app.setStartupComplete(false);
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        // Three taps go past the last slide; the introduction then shows the loading message,
        // disables sign-in and stays open.
        for (int i = 0; i < 3; i++) {
            tapScreen(intro);
        }
        assertEquals(intro.getString(R.string.loading_screen_message), introText(intro));
        assertFalse(intro.findViewById(R.id.sign_in_button).isEnabled());
        assertFalse(intro.isFinishing());

        app.setStartupComplete(true);
        // The introduction finishes only when both things have happened: the flag is set back to
        // true and the STARTUP_COMPLETE local broadcast is delivered. That broadcast is sent
        // synchronously, so the introduction is already finishing when sendBroadcastSync returns.
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.Allabex.StartupAsyncTask.STARTUP_COMPLETE"));
        assertTrue(intro.isFinishing());
    }
}
