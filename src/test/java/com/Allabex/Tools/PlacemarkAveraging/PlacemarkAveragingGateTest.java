/*
 * Checks that picking the placemark averaging tool, with location access granted and GPS enabled,
 * stops at the pro-only alert instead of starting the tool. Granting the permission and enabling
 * the provider before the pick means the stop cannot come from missing location access. The test
 * reads the latest Robolectric alert for its title and message and checks that the activity never
 * created the tool.
 */
package com.Allabex.Tools.PlacemarkAveraging;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;

import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.R;
import com.Allabex.TestMaps;
import com.Allabex.Tools.MapTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlacemarkAveragingGateTest {
    @After
    public void tearDown() {
        TestMaps.reset();
    }

    @Test
    public void withoutAProLicenceTheToolStopsAtTheProOnlyAlert() {
        ViewMapActivity activity = MapTools.openTestMap();
        // Location permission and the GPS provider are both made available before the pick, so the
        // alert is the only gate being tested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MapTools.pick(activity, 400);

        // Robolectric keeps the most recent dialog, so this is the one the pick raised.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.pro_only_feature_title), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(R.string.averaging_pro_only_message), shadowOf(alert).getMessage().toString());
        // A null field shows the tool was never created after the alert.
        assertNull(activity.mPlacemarkAveragingTool);
    }
}
