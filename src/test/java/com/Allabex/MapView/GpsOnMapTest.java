/*
 * Checks how GPS fixes move the map viewer. A fix fills the dashboard's accuracy and altitude. The
 * mode button's first click follows the fix, centring the map on it, and warns only once when a
 * fix falls off the map. Its second click switches to compass mode, which needs accelerometer and
 * magnetic sensors and then turns the map to the heading. Fixes go through MapViewing.feed, which
 * advances the clock a second per fix. Sensor readings go through sense, which does the same.
 */
package com.Allabex.MapView;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.Allabex.Location.MapPoint;
import com.Allabex.R;
import com.Allabex.Utilities.UnitsUtils;
import com.android.gallery3d.ui.PositionController;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import static com.Allabex.MapView.MapViewing.coordinateText;
import static com.Allabex.MapView.MapViewing.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsOnMapTest {

    @After
    public void tearDown() {
        MapViewing.reset();
    }

    @Test
    public void gpsFixIsShownOnTheDashboardAndFollowModeCentresTheMapOnIt() {
        ViewMapActivity viewer = MapViewing.open(MapViewing.startWithTestMap());

        // Three quarters across and half way down the test map.
        feed(50.005, 10.015, 5f);
        View panel = viewer.findViewById(R.id.fragment_container);
        // Distances are shown in feet when imperial units are used, so the expected metres are
        // scaled by this factor.
        double toUnits = UnitsUtils.useImperialUnits() ? 3.2808399200439453 : 1;
        // data3 shows the accuracy of 5 m and data2 the altitude of 420 m, which feed sets on
        // every fix.
        assertEquals(viewer.getString(R.string.two_digit_value, 5 * toUnits), ((TextView) panel.findViewById(R.id.data3Value)).getText().toString());
        assertEquals(viewer.getString(R.string.two_digit_value, 420 * toUnits), ((TextView) panel.findViewById(R.id.data2Value)).getText().toString());

        // The first click of the mode button enters follow mode and moves the map's centre to the
        // fix. Longitude 10.015 is map x 300 and latitude 50.005 is map y 100.
        viewer.findViewById(R.id.gpsViewModeButton).performClick();
        MapPoint centre = viewer.getMapView().getLastMapPoint();
        assertEquals(300, centre.x, 0.5);
        assertEquals(100, centre.y, 0.5);
        assertEquals("50.00500°, 10.01500°", coordinateText(viewer));
    }

    @Test
    public void fixOffTheMapInFollowModeWarnsOnceAndLeavesTheMapWhereItWas() {
        ViewMapActivity viewer = MapViewing.open(MapViewing.startWithTestMap());
        // The first fix is on the map, at map point (100, 50), and follow mode centres there.
        feed(50.0075, 10.005, 5f);
        viewer.findViewById(R.id.gpsViewModeButton).performClick();

        // Latitude 49.9 lies south of the map. The viewer shows a toast and leaves the centre at
        // (100, 50) rather than following.
        feed(49.9, 10.005, 5f);
        assertEquals(viewer.getString(R.string.not_currently_on_map_), ShadowToast.getTextOfLatestToast());
        MapPoint centre = viewer.getMapView().getLastMapPoint();
        assertEquals(100, centre.x, 0.5);
        assertEquals(50, centre.y, 0.5);

        // After the toasts are cleared, a second off-map fix in a row must show none: the warning
        // comes once.
        ShadowToast.reset();
        feed(49.8, 10.005, 5f);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void compassModeNeedsBothSensorsAndThenHidesTheCrosshair() {
        ViewMapActivity viewer = MapViewing.open(MapViewing.startWithTestMap());
        feed(50.005, 10.01, 5f);
        View mode = viewer.findViewById(R.id.gpsViewModeButton);
        // The second click asks for compass mode; with no sensors it shows the no-compass toast
        // and keeps the crosshair.
        mode.performClick();
        mode.performClick();
        assertEquals(viewer.getString(R.string.no_compass), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.crossHair).getVisibility());

        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        // Both sensor types are added, and a second viewer is opened on the same map after that;
        // the mode switch succeeds there.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // Magnetic north, so that the heading is the sensors' azimuth whatever the declination.
        PreferenceManager.getDefaultSharedPreferences(viewer).edit().putBoolean("COMPASS_USES_MAGNETIC_NORTH", true).commit();
        ViewMapActivity withCompass = MapViewing.open(viewer.getMap());
        feed(50.005, 10.01, 5f);
        View compassScreenModeButton = withCompass.findViewById(R.id.gpsViewModeButton);
        compassScreenModeButton.performClick();
        compassScreenModeButton.performClick();
        assertEquals(View.GONE, withCompass.findViewById(R.id.crossHair).getVisibility());
        assertEquals(View.VISIBLE, withCompass.findViewById(R.id.Compass).getVisibility());

        // Lying flat with its top pointing east: the map turns so that east is up.
        sense(sensors, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        // With gravity on z and this magnetic vector, the computed azimuth is 90°. The map angle
        // comes out as −90, so the map turns with east up.
        sense(sensors, Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f);
        // normalizeAngle brings the controller's angle into a single range before it is compared
        // with −90.
        assertEquals(-90, PositionController.normalizeAngle(withCompass.getMapView().getPositionController().current.angle), 0.5);
        // The action bar title shows the heading in degrees followed by the direction letter.
        assertEquals("90° " + withCompass.getString(R.string.e), withCompass.getSupportActionBar().getTitle().toString());
    }

    /**
     * Advances the clock a second and stamps the event from elapsed realtime, so successive
     * readings carry increasing timestamps. It then settles before returning.
     */
    private static void sense(SensorManager sensors, int type, float... values) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        standin.Start.settle();
    }
}
