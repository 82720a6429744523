/*
 * Robolectric tests of the navigation service. They start it towards a placemark, feed it GPS
 * fixes through the location manager held in its mLocationUpdater field, and check the last
 * calculation record and the NAVIGATION_DATA_UPDATE broadcasts against figures worked out here
 * with a haversine formula. The first test goes through app launch, the introduction and a resume
 * of the root view, to show that a stored destination restarts the service in the foreground. The
 * other tests start the service directly with startTo.
 */
package com.Allabex.Navigation;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.Allabex.Api.Features.Generated.TrackPoint;
import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.ImportExport.ImportExportConverter;
import com.Allabex.Model.NavigationDestination;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Navigation.Generated.NavigationUpdateResultRecord;
import com.Allabex.RootView.RootViewActivity;
import com.Allabex.Tools.Navigation.NavigationService;
import com.Allabex.UI.IntroductionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private static final double TARGET_LAT = 45.0;
    private static final double TARGET_LON = 7.0;
    /**
     * A fixed time base in epoch milliseconds for the fix times, so each expected ETA is an exact
     * sum and never depends on the clock.
     */
    private static final long T0 = 1_700_000_000_000L;

    /**
     * Collects every update broadcast once listenToUpdates has registered its receiver; the tests
     * read the last one.
     */
    private final List<Intent> updates = new ArrayList<>();

    @After
    public void endNavigation() throws Exception {
        // the first run's start-up (its Getting Started import included) ends within the test
        standin.Start.finishStartUp();
        if (NavigationService.Companion.isRunning()) {
            NavigationService.Companion.stopNavigation(RuntimeEnvironment.getApplication());
            Gps.runStartedServices();
        }
        NavigationDestination.Companion.deleteDestination();
        // Clears the last fix kept for the service's mLocationUpdater field, so a later test does
        // not start from this test's last position.
        Gps.forgetLastFix(NavigationService.class, "mLocationUpdater");
        Gps.reset();
    }

    @Test
    public void rootViewResumesTheNavigationAndShowsFiguresFromTheFixesUntilItEnds() throws Exception {
        Start.launch(null);
        ((IntroductionActivity) Start.started.get(Start.started.size() - 1).get()).onIntroDoneClicked(null);
        Placemark target = placemarkAt(TARGET_LAT, TARGET_LON);
        // A navigation left running by an earlier session: its destination is stored.
        NavigationDestination.Companion.navigateToPlacemark(target);

        // The user, who let the app use the location, comes back to the root view: it resumes the
        // navigation as a foreground service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        @SuppressWarnings("unchecked")
        ActivityController<RootViewActivity> root = (ActivityController<RootViewActivity>) Start.started.get(1);
        // Pausing and resuming the root view makes it pick up the stored destination and start the
        // service; runStartedServices then runs that service so it can be fetched and inspected.
        root.pause().resume();
        Gps.runStartedServices();
        NavigationService service = Gps.service(NavigationService.class);
        assertNotNull(service);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Destination: " + target.title, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        listenToUpdates();

        LocationManager gps = Gps.managerOf(NavigationService.class, "mLocationUpdater");
        // Two fixes 40 s apart, moving east at latitude 45. The average speed asserted below is
        // 11.0, the mean of the values 10 and 12 passed with these fixes. The distance between the
        // fixes over the 40 s would give only about 9.8 m/s.
        Gps.fix(gps, 45.0, 6.99, 10f, T0);
        Gps.fix(gps, 45.0, 6.995, 12f, T0 + 40_000);

        NavigationUpdateResultRecord result = NavigationService.Companion.getLastCalculation();
        // From 45.0, 6.995 to the target, 0.005 degrees of longitude at latitude 45 comes to about
        // 393.1 m, and the target lies almost exactly due east, at a bearing of 90.
        double expected = haversine(45.0, 6.995, TARGET_LAT, TARGET_LON);
        assertEquals(expected, result.getDistanceToTarget(), 0.5);
        assertEquals(90.0, result.getBearingToTarget(), 0.1);
        assertEquals(11.0, result.getRunningAverageSpeedMps(), 1e-6);
        // Time to target is distance over average speed, rounded: 393.1 / 11 ≈ 35.7, so 36 s. The
        // ETA is the second fix's time plus those seconds, so it follows the fix clock and not the
        // system clock.
        assertEquals(Math.round(expected / 11.0), (long) result.getTimeToTargetSeconds());
        assertEquals(T0 + 40_000 + result.getTimeToTargetSeconds() * 1000, result.getTargetEta().getTime());
        Intent last = updates.get(updates.size() - 1);
        // The broadcast carries the same distance, and the same whole seconds under
        // NAVIGATION_TIME_TO_NEXT.
        assertEquals(expected, last.getDoubleExtra(NavigationService.NAVIGATION_DIST_TO_TARGET_METERS, 0), 0.5);
        assertEquals((long) result.getTimeToTargetSeconds(), last.getLongExtra(NavigationService.NAVIGATION_TIME_TO_NEXT, -1));

        // End navigation from the notification's stop action.
        NavigationService.Companion.stopNavigation(RuntimeEnvironment.getApplication());
        Gps.runStartedServices();
        // Stopping clears everything: the service is no longer running, the last calculation is
        // null, no destination is stored, and the foreground notification is gone.
        assertFalse(NavigationService.Companion.isRunning());
        assertNull(NavigationService.Companion.getLastCalculation());
        assertFalse(NavigationDestination.Companion.getHasDestination());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFixAtTheTargetIsAnArrivalWithNoTimeLeft() throws Exception {
        startTo(placemarkAt(TARGET_LAT, TARGET_LON));
        LocationManager gps = Gps.managerOf(NavigationService.class, "mLocationUpdater");
        // The first fix is about 78.6 m west of the target, since 0.001 degrees of longitude spans
        // that much at latitude 45. The second fix lands on the target itself, which gives a
        // distance of 0, a time of 0 and an ETA equal to that fix's time.
        Gps.fix(gps, 45.0, 6.999, 5f, T0);
        Gps.fix(gps, TARGET_LAT, TARGET_LON, 5f, T0 + 16_000);

        NavigationUpdateResultRecord result = NavigationService.Companion.getLastCalculation();
        assertEquals(0.0, result.getDistanceToTarget(), 0.01);
        assertEquals(0L, (long) result.getTimeToTargetSeconds());
        assertEquals(T0 + 16_000, result.getTargetEta().getTime());
    }

    @Test
    public void aStationaryUserHasNoSpeedAndNoTimeToTarget() throws Exception {
        startTo(placemarkAt(TARGET_LAT, TARGET_LON));
        listenToUpdates();
        LocationManager gps = Gps.managerOf(NavigationService.class, "mLocationUpdater");
        // Two identical fixes, each passed with -1 as the fourth value, give an average speed of
        // 0. With no speed there is no time to target and no ETA, and the broadcast then leaves
        // both extras out. The point is 0.01 degrees north of the target, about 1112 m away, so
        // the bearing to it is 180.
        Gps.fix(gps, 45.01, 7.0, -1, T0);
        Gps.fix(gps, 45.01, 7.0, -1, T0 + 30_000);

        NavigationUpdateResultRecord result = NavigationService.Companion.getLastCalculation();
        assertEquals(haversine(45.01, 7.0, TARGET_LAT, TARGET_LON), result.getDistanceToTarget(), 0.5);
        assertEquals(180.0, result.getBearingToTarget(), 0.1);
        assertEquals(0.0, result.getRunningAverageSpeedMps(), 0);
        assertNull(result.getTimeToTargetSeconds());
        assertNull(result.getTargetEta());
        Intent last = updates.get(updates.size() - 1);
        assertFalse(last.hasExtra(NavigationService.NAVIGATION_TIME_TO_NEXT));
        assertFalse(last.hasExtra(NavigationService.NAVIGATION_ETA));
    }

    @Test
    public void aPointProjectedEastAcrossTheDateLineLandsOnTheWesternSide() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(0);
        here.setLongitude(179.95);
        TrackPoint from = ImportExportConverter.LocationToTrackPoint(here);

        // Projects the point 11119.5 m from the fix at heading 90.
        Vertex projected = NavigationService.Companion.projectPlacemark(from, 90f, 11_119.5);

        // 11119.5 m along the equator is 0.1 degree: 179.95 + 0.1 = 180.05, that is -179.95.
        assertEquals(-179.95, projected.getLongitude(), 1e-4);
        // The latitude stays 0 because a heading of 90 on the equator runs along the equator.
        assertEquals(0.0, projected.getLatitude(), 1e-6);
    }

    /**
     * Each call creates a new folder named Navigation test and puts one placemark in it at the
     * given latitude and longitude.
     */
    private static Placemark placemarkAt(double latitude, double longitude) {
        PlacemarkFolder layer = PlacemarkFolder.create(new PlacemarkFolder("Navigation test"));
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return Placemark.create(new Placemark(), layer, location);
    }

    /** Starts navigation to the placemark as StartNavigationFragment and ProjectPointFragment do. */
    private static void startTo(Placemark placemark) {
        Application app = RuntimeEnvironment.getApplication();
        // The fine location permission is granted before the start. runStartedServices then runs
        // the service, so isRunning holds on return and managerOf can reach its location manager.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        NavigationService.Companion.startNavigationToPlacemark(placemark, app);
        Gps.runStartedServices();
        assertTrue(NavigationService.Companion.isRunning());
    }

    private void listenToUpdates() {
        // The receiver listens only for NAVIGATION_DATA_UPDATE on the local broadcast manager and
        // is never unregistered, so it keeps collecting until the test ends.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(NavigationService.NAVIGATION_DATA_UPDATE));
    }

    /**
     * Great-circle distance in metres on a sphere of radius 6371008.8 m, used as the check on the
     * service's distance within 0.5 m. For example, 0.005 degrees of longitude at latitude 45
     * gives about 393.1 m.
     */
    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }
}
