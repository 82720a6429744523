/*
 * Drives the map screen for tests. It launches the app past the introduction, imports the TestMaps
 * map, and opens it in ViewMapActivity the way the map list does. Further helpers pick tools, move
 * the map and send touches. Each action helper ends by running the main looper, so the UI work it
 * caused is done when it returns.
 */
package com.Allabex.Tools;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.Model.Map;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.UI.IntroductionActivity;
import com.android.gallery3d.ui.PositionController;

import org.robolectric.Robolectric;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import standin.Start;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the imported georeferenced test map (TestMaps) from the map list, picks items of the map
 * screen's tools menu, pans the map and taps it.
 */
public final class MapTools {
    private MapTools() {
    }

    /** Starts the app, imports the test map and opens it as the map list does. */
    public static ViewMapActivity openTestMap() {
        return openTestMap(false);
    }

    /** The same, with GPS on and the location permission granted first when withGps is true. */
    public static ViewMapActivity openTestMap(boolean withGps) {
        // Launches without an intent and finishes the introduction by calling its done handler
        // directly, on the last activity started.
        Start.launch(null);
        ((IntroductionActivity) Start.started.get(Start.started.size() - 1).get()).onIntroDoneClicked(null);
        // GPS permission and provider are set up before the map is imported and opened.
        if (withGps) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        }
        Map map = TestMaps.importMap();
        // Relies on the root screen being the second activity the launch started.
        RootViewActivity root = (RootViewActivity) Start.started.get(1).get();
        root.viewMap(map);
        // viewMap only starts the activity; Robolectric then builds it from the captured intent
        // and runs it through setup.
        Intent intent = shadowOf(root).getNextStartedActivity();
        ViewMapActivity activity = Robolectric.buildActivity(ViewMapActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Picks the item with the given id from the tools popup of the map screen's tools button. */
    public static void pick(ViewMapActivity activity, int itemId) {
        // Clicks the tools button, then calls the popup's item listener directly with the wanted
        // item, as a tap on it would.
        activity.findViewById(R.id.toolsButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    /** Pans the map so that its center (the crosshair) is over the position, as a drag of 0.1 s does. */
    public static void panTo(ViewMapActivity activity, double latitude, double longitude) {
        // Waits 0.1 s, as a drag would take, then sets the position controller to the map point of
        // the location at the current scale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MapPoint point = georeferencing(activity).convertLocationToMapPoint(location(latitude, longitude));
        PositionController controller = activity.getMapView().getPositionController();
        controller.setPosition(point.x, point.y, controller.getScale(), false);
        idle();
    }

    /** A tap on the middle of the map. */
    public static void tap(ViewMapActivity activity) {
        View map = activity.GetGLRootView();
        long down = SystemClock.uptimeMillis();
        touch(map, down, MotionEvent.ACTION_DOWN);
        touch(map, down, MotionEvent.ACTION_UP);
        // a single tap is confirmed once no second tap can follow
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A press held on the middle of the map. */
    public static void longPress(ViewMapActivity activity) {
        View map = activity.GetGLRootView();
        long down = SystemClock.uptimeMillis();
        touch(map, down, MotionEvent.ACTION_DOWN);
        // Holding for 1 s before the up event makes the press long rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(map, down, MotionEvent.ACTION_UP);
        idle();
    }

    private static void touch(View view, long downTime, int action) {
        // Touches the view's center with no meta state; both events of one gesture share the same
        // down time.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Recycles the event after dispatch, as obtain expects.
        event.recycle();
    }

    /**
     * The georeferencing that MapGeometry holds for the activity's current map.
     */
    public static Georeferencing georeferencing(ViewMapActivity activity) {
        return MapGeometry.getInstance().getGeoreferencingForMap(activity.getMap());
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
