/*
 * Test helper shared by the map viewer tests. startWithTestMap gets the app past its introduction,
 * grants location permission, enables GPS and imports the map. open then goes through
 * RootViewActivity to the ViewMapActivity it starts. feed and deliver push GPS fixes a second
 * apart through the shadow location manager, and tap and swipe send finger gestures to the window.
 * Each step ends in Start.settle before the caller checks anything. reset undoes static state and
 * is called from each test's tearDown.
 */
package com.Allabex.MapView;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.Allabex.Location.Georeferencing;
import com.Allabex.MapView.Features.GLDrawerManager;
import com.Allabex.Model.Map;
import com.Allabex.R;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.TestMaps;
import com.Allabex.UI.IntroductionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import standin.Start;

import static org.robolectric.Shadows.shadowOf;

/** Opens the test map in the map viewer from the app's start, and feeds it GPS fixes. */
public final class MapViewing {
    /**
     * Only static helpers, so no instances.
     */
    private MapViewing() {
    }

    /** Starts the app past its introduction with location permission and GPS on, and imports the test map. */
    public static Map startWithTestMap() {
        Application app = RuntimeEnvironment.getApplication();
        // With a null argument, the launch must yield the introduction screen, and clicking
        // through it lets the app go on to its other screens.
        IntroductionActivity intro = (IntroductionActivity) Start.launch(null);
        intro.onIntroDoneClicked(null);
        // Permissions and the enabled GPS provider are set before the import and before any viewer
        // opens, so location updates can reach the viewer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return TestMaps.importMap();
    }

    /** Opens the map as RootViewActivity.createViewMapIntent does: the root view starts the viewer. */
    public static ViewMapActivity open(Map map) {
        Application app = RuntimeEnvironment.getApplication();
        // The intent names the map by its id, and the root activity decides what to start.
        Intent viewMap = RootViewActivity.createViewMapIntent(app, map.mapId);
        RootViewActivity root = Robolectric.buildActivity(RootViewActivity.class, viewMap).setup().get();
        // The root's start-up work has to settle before its next started activity can be read.
        Start.settle();
        Intent next = shadowOf(root).getNextStartedActivity();
        // Fails with the intent in the message if the root started nothing or something other than
        // the viewer.
        if (next == null || !ViewMapActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("The root view did not open the map: " + next);
        }
        // visible() attaches the activity's window, so its views are laid out with sizes and
        // screen positions that taps and on-screen checks need.
        ViewMapActivity viewer = Robolectric.buildActivity(ViewMapActivity.class, next).setup().visible().get();
        Start.settle();
        return viewer;
    }

    public static String coordinateText(ViewMapActivity viewer) {
        // The viewer keeps the text on one line with no-break spaces.
        return ((Button) viewer.findViewById(R.id.coordButton)).getText().toString().replace('\u00a0', ' ');
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix a second after the previous one, delivered as the device would. */
    public static void feed(double lat, double lon, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        // A fixed altitude of 420 m on every fix, which GpsOnMapTest reads back on the dashboard.
        fix.setAltitude(420);
        deliver(fix);
    }

    /** Delivers the fix a second after the previous one. */
    public static void deliver(Location fix) {
        // The clock advances before the fix is stamped, so each fix's wall time and elapsed time
        // are a second later than the previous fix's.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
        Start.settle();
    }

    /** Static state of the app that outlives a test. */
    public static void reset() {
        // Puts back the format that gives text such as "50.00500°, 10.01000°", which other tests
        // expect after one test changed it. Drawers and imported maps are cleared too.
        Georeferencing.setDefaultCoordinateFormat(Georeferencing.CoordinateFormat.eMapGeodeticDegreesSigned);
        GLDrawerManager.getManager().reset();
        TestMaps.reset();
    }

    /** A finger's tap on the middle of the view, dispatched to the screen as a device would. */
    public static void tap(View screen, View view) {
        // Dispatched to the screen view rather than to the target, so the event passes through the
        // view hierarchy as a real touch would.
        float[] centre = centreOnScreen(view);
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, centre[0], centre[1], 0));
        Start.settle();
    }

    /** A finger's swipe from the middle of the view, dy pixels down (up when negative), in five moves. */
    public static void swipe(View screen, View from, float dy) {
        float[] centre = centreOnScreen(from);
        float x = centre[0];
        float y = centre[1];
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // With dy = −150, the moves go to y − 30, −60, −90, −120 and −150, 20 ms apart; the up
        // lands at the final position 120 ms after the down.
        for (int i = 1; i <= 5; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        Start.settle();
    }

    private static float[] centreOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // getLocationOnScreen gives the top-left corner, so half the width and height are added to
        // reach the centre.
        return new float[] { at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f };
    }
}
