/*
 * Tests the find-coordinate dialog of the map screen. A coordinate written in the map's own format
 * recenters the map on it. Text that does not parse, or that lies off the test map, shows an error
 * toast and leaves both the dialog open and the map where it was. The dialog is opened by picking
 * an item from the tools popup of a freshly opened test map.
 */
package com.Allabex.Tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.EditText;

import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.R;
import com.Allabex.TestMaps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesToolTest {
    /**
     * Set by openDialog, so each test must open the dialog before using it.
     */
    private ViewMapActivity activity;

    @After
    public void tearDown() {
        // Clears the singletons left behind by importing the test map.
        TestMaps.reset();
    }

    @Test
    public void aCoordinateTypedInTheMapsFormatCentersTheMapOnIt() {
        AlertDialog dialog = openDialog();
        // Formats the target through the map's own georeferencing, so the typed text matches
        // whatever format that map uses; 50.008 N, 10.016 E lies inside the test map.
        String typed = MapTools.georeferencing(activity).formattedCoordinateFromLocation(MapTools.location(50.008, 10.016));

        enter(dialog, typed);

        assertFalse(dialog.isShowing());
        Location center = activity.getCenterLocation();
        assertEquals(50.008, center.getLatitude(), 1e-5);
        assertEquals(10.016, center.getLongitude(), 1e-5);
    }

    @Test
    public void aMalformedOrOffTheMapCoordinateIsRefusedAndTheDialogStays() {
        AlertDialog dialog = openDialog();
        Location before = activity.getCenterLocation();

        enter(dialog, "north by northwest");
        assertEquals(activity.getString(R.string.find_coordinate_error_invalid_format), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // 51.5 N lies north of the test map's 50.01 N edge, so this text parses but falls off the
        // map.
        enter(dialog, "51.5, 10.01");
        assertEquals(activity.getString(R.string.find_coordinate_error_not_on_map), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A tolerance of 1e-9 degrees means neither refused entry may move the map at all.
        assertEquals(before.getLatitude(), activity.getCenterLocation().getLatitude(), 1e-9);
        assertEquals(before.getLongitude(), activity.getCenterLocation().getLongitude(), 1e-9);
    }

    private AlertDialog openDialog() {
        activity = MapTools.openTestMap();
        MapTools.pick(activity, 100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.find_coordinate_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Types into the dialog's EditText, presses the positive button and idles the looper, so the
     * toast or the recentering has happened before the checks.
     */
    private static void enter(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapTools.idle();
    }
}
