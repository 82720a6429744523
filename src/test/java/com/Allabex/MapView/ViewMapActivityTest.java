/*
 * Checks the map viewer's own controls. These are the crosshair's coordinate button and its format
 * menu and copy, the details and feature list intents, and double-tap zoom and two-finger rotation
 * with the compass button. A further check covers the layout of the toolbar, crosshair and
 * slide-up panel. Gestures are raw MotionEvents sent to the GL root view, or to the window through
 * MapViewing. Each gesture ends with Start.settle before state is read.
 */
package com.Allabex.MapView;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.Allabex.Features.Layers.FeatureListActivity;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapList.MapDetailsActivity;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.R;
import com.Allabex.TestMaps;
import com.android.gallery3d.ui.PositionController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.Start;

import static com.Allabex.MapView.MapViewing.coordinateText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewMapActivityTest {

    @After
    public void tearDown() {
        MapViewing.reset();
    }

    /**
     * Moves the crosshair by a drag, picks the DMS format from the coordinate button's menu, and
     * copies the text by long press.
     */
    @Test
    public void openedMapShowsTheCrosshairCoordinatesInTheChosenFormat() {
        Map map = MapViewing.startWithTestMap();
        ViewMapActivity viewer = MapViewing.open(map);

        PositionController pc = viewer.getMapView().getPositionController();
        // Centre of the map.
        assertEquals("50.00500°, 10.01000°", coordinateText(viewer));

        // Dragged by a quarter of the map's width and height towards the lower right.
        drag(viewer, pc.getImageWidth() / 4f * pc.getScale(), pc.getImageHeight() / 4f * pc.getScale());
        assertEquals("50.00750°, 10.00500°", coordinateText(viewer));

        // The popup's items are keyed by each format's ordinal and titled with the current
        // coordinate in that format.
        viewer.findViewById(R.id.coordButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem dms = menu.getMenu().findItem(Georeferencing.CoordinateFormat.eWgs84DMSNamed.ordinal());
        // 0.0075° × 60 = 0.45', which gives 27.00"; 0.005° × 60 = 0.3', which gives 18.00".
        assertEquals("50° 0' 27.00\" N, 10° 0' 18.00\" E", dms.getTitle().toString());
        // The item is chosen by calling the menu's own click listener, then the viewer settles
        // before the button text is read.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(dms);
        Start.settle();
        assertEquals("50° 0' 27.00\" N, 10° 0' 18.00\" E", coordinateText(viewer));

        // A long press copies them.
        viewer.findViewById(R.id.coordButton).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("50° 0' 27.00\" N, 10° 0' 18.00\" E", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void detailsAndFeatureListOpenForTheMapShown() {
        Map map = MapViewing.startWithTestMap();
        ViewMapActivity viewer = MapViewing.open(map);

        // Details must ask for exactly this map, as a one-element list of its id string under
        // MAP_ID_ARRAY. The feature list gets the id itself under MAP_ID.
        shadowOf(viewer).clickMenuItem(R.id.details);
        Intent details = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MapDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(Collections.singletonList(map.mapId.toString()), details.getStringArrayListExtra("MAP_ID_ARRAY"));

        viewer.findViewById(R.id.placemarkListButton).performClick();
        Intent list = shadowOf(viewer).getNextStartedActivity();
        assertEquals(FeatureListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(map.mapId, list.getSerializableExtra("MAP_ID"));
    }

    @Test
    public void doubleTapZoomsInAndATwoFingerTurnRotatesTheMapAndShowsTheCompassButton() {
        // Two taps at the view's centre 150 ms apart make a double tap, which must double the
        // scale about the centre. A two-finger turn of 30° must then rotate the map and bring up
        // the compass button.
        ViewMapActivity viewer = MapViewing.open(MapViewing.startWithTestMap());
        PositionController pc = viewer.getMapView().getPositionController();
        View view = viewer.GetGLRootView();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        float scale = pc.getScale();

        long t = SystemClock.uptimeMillis();
        // The centre of the view is where the crosshair sits, so zooming about it leaves the
        // coordinate text unchanged.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        Start.settle();
        assertEquals(2 * scale, pc.getScale(), 1e-4);
        assertEquals("50.00500°, 10.01000°", coordinateText(viewer));

        // Two fingers 200 px apart turned by 30° about the centre.
        assertEquals(View.GONE, viewer.findViewById(R.id.Compass).getVisibility());
        // The new gesture's times are put a second past the current clock, clear of the double
        // tap's events.
        t = SystemClock.uptimeMillis() + 1000;
        // The first finger is at x − 100, which is where twoFingers puts pointer 0 at 0°, so the
        // second finger's arrival doesn't jump it.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 100, y, 0));
        view.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 0));
        // Six moves of 5° each turn the pair from 0° to 30°, and pointer 1 lifts at 30°.
        for (int i = 1; i <= 6; i++) {
            view.dispatchTouchEvent(twoFingers(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, x, y, 5 * i));
        }
        view.dispatchTouchEvent(twoFingers(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 30));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x - 100, y, 0));
        Start.settle();
        // The absolute value is taken because the check is on the amount of the turn, whichever
        // sign the controller gives it.
        assertEquals(30, Math.abs(pc.current.angle), 0.5);
        // The compass button appears only once the map is turned; it was gone before the gesture.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.Compass).getVisibility());
    }

    /**
     * Each control must be shown, have a size, lie fully within the window and, for images, have a
     * drawable. The tools button must sit in the lower half, and a tap on it must open the tools
     * menu. A 150 px swipe up from the handle must fade in the tab layout, hide the toolbar and
     * bring the GPS, Tracking and Navigation tabs on screen.
     */
    @Test
    public void toolbarAndCrosshairStandOnTheMapAndTheHandleSwipesUpThePanelTabs() {
        ViewMapActivity viewer = MapViewing.open(MapViewing.startWithTestMap());
        View screen = viewer.getWindow().getDecorView();
        for (int id : new int[] { R.id.crossHair, R.id.handleFlatImage, R.id.coordButton, R.id.gpsViewModeButton,
                R.id.addPlacemarkButton, R.id.placemarkListButton, R.id.toolsButton }) {
            assertOnScreen(viewer.getResources().getResourceEntryName(id), viewer.findViewById(id), screen);
        }
        // The toolbar sits at the bottom of the map, below the crosshair.
        int[] tools = new int[2];
        viewer.findViewById(R.id.toolsButton).getLocationOnScreen(tools);
        assertTrue(tools[1] > screen.getHeight() / 2);

        // A tap on the tools button opens the tools menu.
        MapViewing.tap(screen, viewer.findViewById(R.id.toolsButton));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The first item of the tools menu is measuring a distance or area.
        assertEquals(viewer.getString(R.string.measure_distance_or_area), menu.getMenu().getItem(0).getTitle().toString());

        // A swipe up from the handle expands the panel: its GPS, Tracking and Navigation tabs come up.
        MapViewing.swipe(screen, viewer.findViewById(R.id.handleFlatImage), -150);
        TabLayout tabs = viewer.findViewById(R.id.tabLayout);
        assertEquals(1f, tabs.getAlpha(), 1e-3);
        // With the panel expanded, the toolbar becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.map_viewer_toolBar).getVisibility());
        String[] titles = { viewer.getString(R.string.gps), viewer.getString(R.string.tracking), viewer.getString(R.string.navigation) };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            // A tab's view is the i-th child of the TabLayout's first child, and each must be on
            // screen.
            assertOnScreen(titles[i], ((ViewGroup) tabs.getChildAt(0)).getChildAt(i), screen);
        }
    }

    /**
     * Fails with the view's name and, for the bounds check, its screen position, so a failure says
     * which control is misplaced.
     */
    private static void assertOnScreen(String name, View view, View screen) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        assertTrue(name + " is not shown", view.isShown());
        assertTrue(name + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(name + " lies off the screen at " + at[0] + "," + at[1],
                at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= screen.getWidth() && at[1] + view.getHeight() <= screen.getHeight());
        if (view instanceof ImageView) {
            assertNotNull(name + " draws nothing", ((ImageView) view).getDrawable());
        }
    }

    /**
     * Puts the two fingers 100 px either side of (x, y) along the given angle, 200 px apart. At
     * 30° the offsets are dx = 86.6 and dy = 50.
     */
    private static MotionEvent twoFingers(long down, long time, int action, float x, float y, double degrees) {
        double a = Math.toRadians(degrees);
        float dx = (float) (100 * Math.cos(a));
        float dy = (float) (100 * Math.sin(a));
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = x - dx;
        coords[0].y = y - dy;
        coords[1].x = x + dx;
        coords[1].y = y + dy;
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Ten moves, 20 ms apart, in equal tenths of (dx, dy) from the centre; the up lands at the end
     * point at 220 ms.
     */
    private static void drag(ViewMapActivity viewer, float dx, float dy) {
        View view = viewer.GetGLRootView();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Start.settle();
    }
}
