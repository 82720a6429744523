/*
 * A Robolectric test that opens the test map in ViewMapActivity and feeds synthetic two-finger
 * touch sequences into its GL root view. It then checks the PositionController's scale and the
 * coordinate readout. pinch builds each gesture from twoFingers events, and tearDown resets
 * MapViewing.
 */
package com.Allabex.MapView;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.gallery3d.ui.PositionController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

import static com.Allabex.MapView.MapViewing.coordinateText;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PinchZoomTest {

    @After
    public void tearDown() {
        MapViewing.reset();
    }

    @Test
    public void spreadingTwoFingersZoomsInAboutTheirMidpointAndPinchingZoomsOut() {
        ViewMapActivity viewer = MapViewing.open(MapViewing.startWithTestMap());
        PositionController pc = viewer.getMapView().getPositionController();
        View view = viewer.GetGLRootView();
        // The starting scale, which the assertions compare against as a baseline.
        float scale = pc.getScale();

        // The detector starts counting once the fingers have moved apart (at 300 px): 300 -> 600 doubles the scale.
        pinch(view, 250, 300, 600);
        assertEquals(2 * scale, pc.getScale(), 1e-3);
        assertEquals("50.00500°, 10.01000°", coordinateText(viewer));
        // laying the view out again keeps the zoom
        viewer.getMapView().requestLayout();
        assertEquals(2 * scale, pc.getScale(), 1e-3);

        // Counting starts at 560 here, so going from 560 to 280 halves the doubled scale and
        // brings it back to the baseline.
        pinch(view, 600, 560, 280);
        assertEquals(scale, pc.getScale(), 1e-3);
    }

    /** Two fingers about the view's centre, from `from` px apart, moving to `begin` and then to `to`. */
    static void pinch(View view, float from, float begin, float to) {
        // Both fingers sit symmetrically about the view's centre on one horizontal line, so their
        // midpoint is always the centre.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - from / 2, y, 0));
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the finger going down,
        // and later as the finger going up.
        view.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, from));
        view.dispatchTouchEvent(twoFingers(t, t + 30, MotionEvent.ACTION_MOVE, x, y, begin));
        // Four equal steps from begin to to, 20 ms apart. For example, 300 to 600 gives spans of
        // 375, 450, 525 and 600.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(twoFingers(t, t + 30 + 20 * i, MotionEvent.ACTION_MOVE, x, y, begin + (to - begin) * i / 4));
        }
        view.dispatchTouchEvent(twoFingers(t, t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, to));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, x - to / 2, y, 0));
        Start.settle();
    }

    /**
     * Pointer ids 0 and 1 are placed at x minus and plus half the span. The event has two
     * pointers, no meta or button state, and a precision of 1 on both axes.
     */
    private static MotionEvent twoFingers(long down, long time, int action, float x, float y, float span) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = x - span / 2;
        coords[0].y = y;
        coords[1].x = x + span / 2;
        coords[1].y = y;
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
