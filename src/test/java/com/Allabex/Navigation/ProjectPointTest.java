/*
 * Robolectric tests of the project-point screen, which takes the current fix plus a heading and a
 * distance, creates a placemark that far along that heading and starts navigation to it. The open
 * helper grants fine location, enables the GPS provider and launches the activity with a map id.
 * The fix helper feeds a position through the system location manager. The compass test registers
 * an accelerometer and a magnetic sensor before opening the screen, then pushes readings to the
 * screen's sensor listeners. The after-hook finishes start-up, stops navigation and clears the
 * stored destination and last fix.
 */
package com.Allabex.Navigation;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.Allabex.Model.CustomUnit;
import com.Allabex.Model.Map;
import com.Allabex.Model.NavigationDestination;
import com.Allabex.Model.Placemark;
import com.Allabex.R;
import com.Allabex.TestMaps;
import com.Allabex.Tools.Navigation.NavigationService;
import com.Allabex.UI.Navigation.ProjectPointActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectPointTest {

    @After
    public void endNavigation() throws Exception {
        // the first run's start-up (its Getting Started import included) ends within the test
        standin.Start.finishStartUp();
        if (NavigationService.Companion.isRunning()) {
            NavigationService.Companion.stopNavigation(RuntimeEnvironment.getApplication());
            Gps.runStartedServices();
        }
        NavigationDestination.Companion.deleteDestination();
        Gps.forgetLastFix(NavigationService.class, "mLocationUpdater");
        Gps.reset();
    }

    @Test
    public void aTypedHeadingAndDistanceFromTheFixBecomeAPlacemarkToNavigateTo() {
        Map map = TestMaps.importMap();
        ProjectPointActivity activity = open(map);
        // No compass on this device: the heading is typed.
        assertFalse(activity.findViewById(R.id.lockButton).isEnabled());
        // Navigate stays disabled while there is no fix and no input.
        assertFalse(activity.findViewById(R.id.navigateButton).isEnabled());

        // Only once a fix has arrived and both a heading and a distance are typed does the
        // navigate button become enabled.
        fix(50.005, 10.005);
        ((EditText) activity.findViewById(R.id.headingInput)).setText("90");
        ((EditText) activity.findViewById(R.id.distanceInput)).setText("500");
        View navigate = activity.findViewById(R.id.navigateButton);
        assertTrue(navigate.isEnabled());
        navigate.performClick();
        // The click starts navigation and finishes the screen; runStartedServices lets the service
        // run before isRunning is checked.
        Gps.runStartedServices();

        assertTrue(activity.isFinishing());
        assertTrue(NavigationService.Companion.isRunning());
        Placemark target = Placemark.getPlacemarkForId(NavigationDestination.Companion.currentDestination().getDestinationFeature());
        // The typed 500 is read in the default distance unit, and the test turns it to metres by
        // dividing by that unit's conversionFactor.
        double metres = 500 / CustomUnit.getDefaultUnitForType(CustomUnit.CustomUnitType.DISTANCE).conversionFactor;
        Location at = target.getWgs84Location();
        assertEquals(50.005, at.getLatitude(), 1e-5);
        // A heading of 90 keeps the latitude and moves the longitude by metres over
        // R·cos(latitude). For 500 m at 50.005 degrees that is 500 / (6371008.8 × 0.6427) ≈
        // 1.221e-4 rad, about 0.00700 degrees.
        assertEquals(10.005 + Math.toDegrees(metres / (6371008.8 * Math.cos(Math.toRadians(50.005)))), at.getLongitude(), 1e-5);
    }

    @Test
    public void theCompassTurnsWithTheHeadingUntilItIsLocked() {
        // The shadow sensor manager lets the test add sensors and send events. The sensors are
        // added before the activity opens so that the activity finds them.
        ShadowSensorManager sensors = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
        ProjectPointActivity activity = open(TestMaps.importMap());
        View dial = activity.findViewById(R.id.compass_dial);
        EditText heading = activity.findViewById(R.id.headingInput);

        // Lying flat, the top of the device pointing east: magnetic north is to its left.
        send(sensors, accelerometer, 0f, 0f, 9.81f);
        send(sensors, magnetic, -20f, 0f, -40f);
        // The heading text shows 90 in the azimuth_format, and the dial turns the other way, to
        // 360 − 90 = 270.
        assertEquals(String.format(activity.getString(R.string.azimuth_format), 90f), heading.getText().toString());
        assertEquals(270f, dial.getRotation(), 0.5f);

        // After the lock, a magnetic reading pointing elsewhere changes neither the heading nor
        // the dial, and the text now reads plain 90.
        activity.findViewById(R.id.lockButton).performClick();
        send(sensors, magnetic, 0f, 20f, -40f);
        assertEquals("90", heading.getText().toString());
        assertEquals(270f, dial.getRotation(), 0.5f);
    }

    private static ProjectPointActivity open(Map map) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // As StartNavigationFragment opens it.
        Intent intent = new Intent(app, ProjectPointActivity.class);
        // The map id travels in the MAP_ID extra.
        intent.putExtra("MAP_ID", map.mapId);
        return Robolectric.buildActivity(ProjectPointActivity.class, intent).setup().get();
    }

    private static void fix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // As in NavigationTest, -1 goes as the fourth value, and the fix is stamped with the
        // current clock.
        Gps.fix(manager, latitude, longitude, -1, System.currentTimeMillis());
    }

    private static Sensor sensor(int type) {
        return ShadowSensor.newInstance(type);
    }

    private static void send(ShadowSensorManager sensors, Sensor sensor, float x, float y, float z) {
        // Builds one event for the sensor from the three axis values and delivers it to every
        // registered listener.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).build());
    }
}
