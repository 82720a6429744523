/*
 * Runs the root view under Robolectric and checks the dialogs and the rating card it shows at
 * start. It covers a low-memory warning that appears only on the first start, a start-up error
 * carried by an intent that shows once per delivery, the rating card after the prompt date, and a
 * missing external folder warning on fresh starts but not on recreations. Each test clears
 * ShadowAlertDialog before the step it checks, so the latest dialog can only come from that step.
 * SettingsScreens.root() supplies a started root view, and reset() puts back the clock and static
 * values the tests change.
 */
package com.Allabex.Preferences;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.Allabex.MapList.MapListFragment;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.Utilities.RateUsUtils;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RootViewDialogsTest {

    /**
     * Runs after every test, so the clock offset set by the rating test, the static time-in-app
     * value and TestMaps' state do not carry into the next test.
     */
    @After
    public void reset() {
        DateTimeUtils.setCurrentMillisSystem();
        com.Allabex.UI.AllabexMapsBaseActivity.mTotalTimeInApp = -1;
        TestMaps.reset();
    }

    @Test
    public void aDeviceUnder600MbOfRamIsWarnedOnTheFirstStartOnly() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 × 1024 × 1024 = 536,870,912 bytes, or 512 MiB, which is below the 600 MB limit in
        // the test name; the long literal keeps the product in long arithmetic.
        memory.totalMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        // The memory info must be in place before this first start for the warning to appear
        // during it.
        SettingsScreens.root();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.this_device_appears_to_have_less_than_1_gb_of_ram), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs any work the click queued on the main thread before
        // isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warning.isShowing());

        // Clearing the latest dialog means the null check below can only see a dialog from the
        // second start, not the warning already dismissed.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(RootViewActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aStartUpErrorIsShownOnceWhenTheRootViewIsAskedTo() {
        SettingsScreens.root();
        // The first start and its introduction come before the reset, so the dialog checked next
        // can only be the error's.
        ShadowAlertDialog.reset();
        // The error reaches the root view as an intent with this action and the message in an
        // extra, and the dialog must show that text unchanged.
        Intent error = new Intent(RuntimeEnvironment.getApplication(), RootViewActivity.class)
                .setAction("DISPLAY_ERROR_INTENT").putExtra("DISPLAY_ERROR_MESSAGE", "The map database could not be opened.");
        ActivityController<RootViewActivity> root = Robolectric.buildActivity(RootViewActivity.class, error).setup();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The map database could not be opened.", shadowOf(shown).getMessage().toString());
        shown.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        ShadowAlertDialog.reset();
        // A pause and resume with the same intent must not show the dismissed error again.
        root.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A later error handed to the running root view shows at its next resume.
        root.newIntent(new Intent(error).putExtra("DISPLAY_ERROR_MESSAGE", "Second")).pause().resume();
        // The second message does show, so the once-only rule holds per delivered intent, not for
        // the activity's whole life.
        assertEquals("Second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theRatingCardComesAfterThePromptDateWithThreeMapsAndNoDeclinesItToTheNextPrompt() {
        RootViewActivity root = SettingsScreens.root();
        // Maps and used-tool flags are set up first, so the false result below can only come from
        // the prompt date not having been reached yet.
        TestMaps.importMap("Second");
        TestMaps.importMap("Third");
        for (String tool : new String[]{"DROP_PLACEMARK_USED", "GPS_TRACKING_USED", "MEASURE_TOOL_USED"}) {
            RateUsUtils.setToolUsedFlag(tool, root);
        }
        assertFalse(RateUsUtils.shouldShowRatingPrompt(root));

        // The first prompt is three days after the first look at the map list.
        DateTimeUtils.setCurrentMillisOffset(4L * 24 * 3600 * 1000);
        // 4 days is 345,600,000 ms ahead, which is past the three-day first prompt; refreshing the
        // map list from the database makes it consider the card again under the moved clock.
        mapList(root).updateAdapterFromDatabase();
        View decor = laidOut(root);
        View no = decor.findViewById(R.id.enjoying_app_no_button);
        assertNotNull(no);
        // Saying no to enjoying the app leads to a feedback question, and saying no there as well
        // must remove the card and push the next prompt out.
        no.performClick();
        laidOut(root).findViewById(R.id.feedback_no_button).performClick();
        assertNull(laidOut(root).findViewById(R.id.enjoying_app_no_button));
        assertFalse(RateUsUtils.shouldShowRatingPrompt(root));

        // The second prompt comes two weeks after the decline.
        DateTimeUtils.setCurrentMillisOffset(19L * 24 * 3600 * 1000);
        // 19 days is 1,641,600,000 ms, and the decline at day 4 plus 14 days gives day 18, so day
        // 19 is past the second prompt date.
        assertTrue(RateUsUtils.shouldShowRatingPrompt(root));
    }

    /**
     * Throws AssertionError instead of returning null, so a missing map list fails at once with a
     * clear message.
     */
    private static MapListFragment mapList(RootViewActivity root) {
        for (Fragment fragment : root.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapListFragment) {
                return (MapListFragment) fragment;
            }
        }
        throw new AssertionError("no map list");
    }

    /**
     * Idles the main looper so queued updates run, then measures and lays out the decor view at a
     * fixed 480×800 size, so that views added during layout exist when findViewById searches for
     * them.
     */
    private static View laidOut(RootViewActivity root) {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = root.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return decor;
    }

    @Test
    public void aCancelledFolderPickLeavesTheExternalFolderUnsetSoFreshStartsWarnButRecreationsDoNot() {
        Application app = RuntimeEnvironment.getApplication();
        // With storage permission granted, tapping the box starts the folder picker directly
        // instead of a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity settings = SettingsScreens.open();
        SettingsScreens.tap(settings, "general_settings");
        SettingsScreens.tap(settings, "USE_EXTERNAL_MAP_DIRECTORY");
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Answering the picker with RESULT_CANCELED and no data must leave the summary at its
        // default text, meaning no folder was stored.
        shadowOf(settings).receiveResult(pick, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.use_external_storage_summary),
                SettingsScreens.shown(settings).findPreference("USE_EXTERNAL_MAP_DIRECTORY").getSummary().toString());

        ShadowAlertDialog.reset();
        ActivityController<RootViewActivity> root = Robolectric.buildActivity(RootViewActivity.class).setup();
        Start.settle();
        assertEquals(app.getString(R.string.missing_external_folder_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.reset();
        // recreate() rebuilds the same activity, as on a configuration change, and the warning
        // must not repeat there.
        root.recreate();
        Start.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
