/*
 * Drives the map's open-in-Google tool under Robolectric by centring the view on a known location
 * at zoom 4, then picking the tool. It checks that the captured VIEW intent targets
 * maps.google.com with the centre in the ll parameter and the visible extent in spn. The span
 * assertions depend on the scale set before the pick and on the map's 400 by 200 point size for
 * 0.02 by 0.01 degrees.
 */
package com.Allabex.Tools;

import android.content.Intent;
import android.net.Uri;

import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.TestMaps;
import com.android.gallery3d.ui.PositionController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenInGoogleToolTest {
    @After
    public void tearDown() {
        // Resets the maps shared between tests so the next test starts from a clean map store.
        TestMaps.reset();
    }

    @Test
    public void theViewOpensAtTheCrosshairsPositionWithTheVisibleSpan() {
        ViewMapActivity activity = MapTools.openTestMap();
        // zoomed in 4 times on the middle of the map (400 x 200 map points for 0.02 x 0.01 degrees)
        PositionController pc = activity.getMapView().getPositionController();
        // The test map's middle is converted to map points, so the crosshairs sit on a known
        // location before the tool reads it.
        MapPoint middle = MapTools.georeferencing(activity).convertLocationToMapPoint(MapTools.location(50.005, 10.01));
        pc.setPosition(middle.x, middle.y, 4f, false);
        // Lets the position change settle before the tool reads the view.
        MapTools.idle();

        MapTools.pick(activity, 300);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        assertEquals("maps.google.com", uri.getHost());
        // The centre is expected with five decimals; the full URI is the failure message so a
        // wrong parameter is visible.
        assertEquals(uri.toString(), "50.00500,10.01000", uri.getQueryParameter("ll"));
        String[] span = uri.getQueryParameter("spn").split(",");
        // At scale 4 the view shows a quarter of its pixel size in map points; for example a 800
        // pixel high view shows 200 points, and 200 / 200 × 0.01 gives a latitude span of 0.01
        // degrees.
        double viewHeight = activity.getMapView().getHeight() / 4.0;
        double viewWidth = activity.getMapView().getWidth() / 4.0;
        // The span is latitude first, then longitude, each within 2e-5 degrees.
        assertEquals(uri.toString(), viewHeight / 200 * 0.01, Double.parseDouble(span[0]), 2e-5);
        assertEquals(uri.toString(), viewWidth / 400 * 0.02, Double.parseDouble(span[1]), 2e-5);
    }
}
