/*
 * Gets at a LocationUpdater's private location manager and last fix by reflection and feeds it
 * simulated GPS fixes. It then plays back the service starts the app has queued, keeping one
 * ServiceController per service class in a static map. fix runs the queued starts itself, so a
 * single fix can start or drive services. The map outlives each test, so reset is needed between
 * tests.
 */
package com.Allabex.Navigation;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.Allabex.GPS.LocationUpdater;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: GPS fixes handed to the location manager that an app service's location updater
 * listens on (the updater lives in the service's companion and keeps the manager it was made with),
 * and the services that the app starts, run as Android would (one instance per class).
 */
public final class Gps {
    /**
     * Static, so controllers stay across tests until reset clears them; at most one per service
     * class.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Gps() {
    }

    /** The location manager behind the LocationUpdater held in the static field of the class. */
    public static LocationManager managerOf(Class<?> owner, String field) throws Exception {
        // The field must be declared on the owner class itself and be static, since it is read
        // with a null receiver; otherwise reflection throws.
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        LocationUpdater updater = (LocationUpdater) f.get(null);
        Field m = updater.getClass().getDeclaredField("locationManager");
        m.setAccessible(true);
        LocationManager manager = (LocationManager) m.get(updater);
        // The GPS provider is enabled on the returned manager, so callers need no extra setup
        // before calling fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    /**
     * Forgets the last fix of the LocationUpdater held in the static field of the class, and the
     * last known locations of its location manager.
     */
    public static void forgetLastFix(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        Object updater = f.get(null);
        // The updater's remembered fix is set to null, and both providers' last known locations
        // are cleared below, so no earlier fix reaches the next test from either source.
        Field last = updater.getClass().getDeclaredField("lastLocation");
        last.setAccessible(true);
        last.set(updater, null);
        Field m = updater.getClass().getDeclaredField("locationManager");
        m.setAccessible(true);
        LocationManager manager = (LocationManager) m.get(updater);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
    }

    /** A GPS fix at the time given (ms); a speed below 0 means none. */
    public static void fix(LocationManager manager, double latitude, double longitude, float speed, long time) {
        // Accuracy is always 5 m. A negative speed leaves the speed unset rather than storing it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(time);
        if (speed >= 0) {
            location.setSpeed(speed);
        }
        // Past the updater's minimum time between fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Elapsed time is read after the clock advance, so each call stamps its fix 2 s later than
        // the previous one; three calls move it 6 s.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        // Idling delivers the fix to listeners, and any service starts they queue are then run.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** Runs every service start that the app has asked for, in order, until none is left. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        // Pulls queued start intents until none remains; the services' own work can queue more
        // starts, which this same loop runs. The first start of a class builds and creates its
        // service, and later starts reuse it. Every start uses flags 0 and start id 1, and an
        // intent naming an unknown class throws IllegalStateException.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each start lets work posted by that service run before the next intent
            // is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    /** Forgets the service instances of the last test. */
    public static void reset() {
        services.clear();
    }
}
