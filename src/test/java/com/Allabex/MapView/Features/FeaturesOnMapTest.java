/*
 * Drives features on the map viewer through its real screens. The add-placemark button starts
 * EditFeatureActivity at the crosshair, and the saved result is handed back to the viewer. The
 * feature's drawer in FeatureViewState.instance shows a popup that taps away from it and on it
 * toggle. A second test puts two lines on the map and checks that a tap between them opens only
 * the nearer one's popup. Taps are raw down/up MotionEvents on the GL root view, followed by
 * Start.settle before any check.
 */
package com.Allabex.MapView.Features;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.Allabex.Features.EditFeatureUI.EditFeatureActivity;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.MapViewing;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeaturesOnMapTest {

    @After
    public void tearDown() {
        MapViewing.reset();
    }

    @Test
    public void placemarkDroppedAtTheCrosshairIsShownWithItsPopupAndATapTogglesIt() {
        ViewMapActivity viewer = MapViewing.open(MapViewing.startWithTestMap());

        // The crosshair starts at the map's centre, 50.005, 10.01, and those are the coordinates
        // the add button puts in the editor's intent.
        viewer.findViewById(R.id.addPlacemarkButton).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EditFeatureActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(50.005, edit.getDoubleExtra("PLACEMARK_LOCATION_LATITUDE", 0), 1e-9);
        assertEquals(10.01, edit.getDoubleExtra("PLACEMARK_LOCATION_LONGITUDE", 0), 1e-9);
        // The editor is built from the very intent the viewer started, so it receives the location
        // extras.
        Activity editor = Robolectric.buildActivity(EditFeatureActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Summit");
        shadowOf(editor).clickMenuItem(R.id.save_button);
        // The editor's result goes back against the same intent, as the viewer would receive it
        // for its request.
        shadowOf(viewer).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Start.settle();

        UUID id = (UUID) shadowOf(editor).getResultIntent().getExtras().get("SAVED_FEATURE_ID");
        // The saved feature id from the result intent is the key for finding that feature's
        // drawer.
        GeometryFeatureDrawer drawer = FeatureViewState.instance.getDrawer(id);
        assertTrue(drawer.isVisible());

        View map = viewer.GetGLRootView();
        // A tap near the corner, away from the placemark, hides the popup; a tap on the centre,
        // where the placemark sits, shows it again.
        tap(map, 10, 10);
        assertFalse(drawer.isVisible());
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        assertTrue(drawer.isVisible());
    }

    @Test
    public void tapNearALineSelectsTheNearestLineAndShowsOnlyItsPopup() {
        Map testMap = MapViewing.startWithTestMap();
        MapFeatureGeometry upper = line(testMap, new MapPoint(50, 80), new MapPoint(350, 80));
        MapFeatureGeometry lower = line(testMap, new MapPoint(50, 120), new MapPoint(350, 120));
        ViewMapActivity viewer = MapViewing.open(testMap);
        FeatureViewState state = FeatureViewState.instance;

        // 2 map pixels below the centre: nearer the lower line (18 away) than the upper (22).
        float[] at = { 200, 102 };
        // The position controller's matrix maps map pixels to screen pixels, so the tap lands at
        // map point (200, 102) whatever the scale and offset.
        viewer.getMapView().getPositionController().getMatrix().mapPoints(at);
        tap(viewer.GetGLRootView(), at[0], at[1]);
        assertTrue(state.getDrawer(lower.geometryFeatureId).isVisible());
        assertFalse(state.getDrawer(upper.geometryFeatureId).isVisible());
    }

    /**
     * Builds a line feature in the map's active layer from the given map points.
     */
    private static MapFeatureGeometry line(Map map, MapPoint... points) {
        MapFeatureGeometry line = new MapFeatureGeometry();
        line.geometryType = GeometryFeature.EGeometryFeatureType.eLine;
        return MapFeatureGeometry.createLine(line, map, Arrays.asList(points), PlacemarkFolder.getOrCreateActiveLayerForMap(map), true);
    }

    /**
     * Down and up at the same point 50 ms apart, followed by settling, so the viewer handles a tap
     * before the test reads drawer state.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Start.settle();
    }
}
