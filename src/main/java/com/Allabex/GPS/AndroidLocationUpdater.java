/*
 * Turns the LocationUpdater strategy into LocationManager requests. startUpdatingLocation
 * registers the listener with each available provider for the strategy, and adds a GNSS status
 * callback when GPS is among them. Fixes arrive on the main looper and are checked by
 * isBetterLocation against the last accepted fix. Accepted fixes go to the callback with a copy of
 * the latest satellite list. The fields shared by the listener, the GNSS callback and the public
 * methods are guarded by the instance lock, and stopUpdatingLocation unregisters both callbacks
 * and clears the satellites.
 */
package com.Allabex.GPS;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.Allabex.AllabexMapsBaseApplication;
import com.Allabex.GNSSStatusExtenstionsKt;
import com.Allabex.Tracking.Generated.TrackSatellite;

import java.util.ArrayList;
import java.util.List;

/**
 * A location updater on Android's LocationManager, with the satellites from the GNSS status.
 */
public class AndroidLocationUpdater extends LocationUpdater {

    private static final String TAG = "AndroidLocationUpdater";

    /** A fix older than this is replaced by a newer one even when less accurate. */
    private static final long SIGNIFICANTLY_NEWER_MS = 2 * 60 * 1000;

    /**
     * volatile so a change made on any thread is seen by the callbacks on the main thread. It only
     * controls log output.
     */
    private static volatile boolean gpsLoggingEnabled = false;

    private final LocationManager locationManager;
    /**
     * Delivers GNSS status callbacks on the main thread, the same thread that location fixes are
     * delivered on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> activeProviders = new ArrayList<>();
    /**
     * Replaced as a whole under the instance lock, never modified in place. onNewLocation copies
     * it before passing it on.
     */
    private ArrayList<TrackSatellite> satellites = new ArrayList<>();
    private Location lastLocation = null;
    /**
     * Makes start and stop idempotent and lets onNewLocation drop fixes that are delivered after a
     * stop.
     */
    private boolean updating = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (gpsLoggingEnabled) {
                Log.i(TAG, "Provider enabled: " + provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (gpsLoggingEnabled) {
                Log.i(TAG, "Provider disabled: " + provider);
            }
        }
    };

    private final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Converted outside the lock, so the lock is held only while the new list is assigned.
            ArrayList<TrackSatellite> list = GNSSStatusExtenstionsKt.toSatellites(status);
            synchronized (AndroidLocationUpdater.this) {
                satellites = list;
            }
        }

        @Override
        public void onStopped() {
            synchronized (AndroidLocationUpdater.this) {
                satellites = new ArrayList<>();
            }
        }
    };

    AndroidLocationUpdater(Strategy strategy, LocationUpdaterCallback callback) {
        super(strategy, callback);
        // Falls back to the application instance. If both are null the manager stays null, and
        // startUpdatingLocation then returns false.
        Context context = AllabexMapsBaseApplication.getAppContext();
        if (context == null) {
            context = AllabexMapsBaseApplication.getCurrentInstance();
        }
        locationManager = context != null
                ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
    }

    public static boolean isGPSLoggingEnabled() {
        return gpsLoggingEnabled;
    }

    public static void enableGPSLogging(boolean enabled) {
        gpsLoggingEnabled = enabled;
    }

    /** The providers that the strategy listens to, in order of preference. */
    private String[] providersForStrategy() {
        switch (strategy) {
            case LOW_POWER_FIX:
                return new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
            case ACCURATE_FAST_FIX:
            case ACCURATE_TRACKING:
                return new String[] { LocationManager.GPS_PROVIDER };
            case BEST_KNOWN_FIX:
            default:
                return new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
        }
    }

    private long minTimeMs() {
        switch (strategy) {
            case LOW_POWER_FIX:
                // Example: LOW_POWER_FIX asks for at most one fix a minute and, through
                // minDistanceMetres, only after 100 m of movement. ACCURATE_FAST_FIX asks for
                // fixes as often as the provider delivers them.
                return 60 * 1000;
            case ACCURATE_FAST_FIX:
                return 0;
            case ACCURATE_TRACKING:
            case BEST_KNOWN_FIX:
            default:
                return 1000;
        }
    }

    private float minDistanceMetres() {
        return strategy == Strategy.LOW_POWER_FIX ? 100.0f : 0.0f;
    }

    @Override
    public synchronized boolean startUpdatingLocation() {
        // Already started, so success is reported without registering again, and the listener is
        // never added twice.
        if (updating) {
            return true;
        }
        if (locationManager == null) {
            return false;
        }

        activeProviders.clear();
        for (String provider : providersForStrategy()) {
            try {
                // Providers the device lacks are skipped instead of being passed to
                // requestLocationUpdates.
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                locationManager.requestLocationUpdates(provider, minTimeMs(), minDistanceMetres(),
                        locationListener, Looper.getMainLooper());
                activeProviders.add(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                // A missing permission or a rejected provider skips only that provider; the rest
                // are still tried.
                Log.w(TAG, "Can't listen to provider " + provider + ": " + e.getMessage());
            }
        }

        // Nothing was registered, so updating stays false and a later call tries again.
        if (activeProviders.isEmpty()) {
            return false;
        }

        // GnssStatus exists from API 24 on. Satellites are followed only when GPS is in use, so
        // strategies without GPS always report an empty list.
        if (Build.VERSION.SDK_INT >= 24 && activeProviders.contains(LocationManager.GPS_PROVIDER)) {
            try {
                locationManager.registerGnssStatusCallback(gnssStatusCallback, handler);
            } catch (SecurityException e) {
                Log.w(TAG, "Can't listen to the GNSS status: " + e.getMessage());
            }
        }

        // Set only after registration succeeds, so a failed start leaves the updater stopped.
        updating = true;
        if (gpsLoggingEnabled) {
            Log.i(TAG, "Started location updates (" + strategy + ") from " + activeProviders);
        }
        return true;
    }

    @Override
    public synchronized void stopUpdatingLocation() {
        if (!updating) {
            return;
        }
        updating = false;
        activeProviders.clear();
        if (locationManager != null) {
            // removeUpdates removes the listener from every provider in one call.
            locationManager.removeUpdates(locationListener);
            if (Build.VERSION.SDK_INT >= 24) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            }
        }
        // Cleared so the next start doesn't report old satellites. lastLocation is kept.
        satellites = new ArrayList<>();
        if (gpsLoggingEnabled) {
            Log.i(TAG, "Stopped location updates (" + strategy + ")");
        }
    }

    @Override
    public synchronized Location getLastLocation() {
        // Once a fix has been accepted it is returned as it is. Otherwise the last known fixes of
        // the strategy's providers are compared, and the best one is returned without being
        // stored.
        if (lastLocation != null) {
            return lastLocation;
        }
        if (locationManager == null) {
            return null;
        }

        Location best = null;
        for (String provider : providersForStrategy()) {
            try {
                Location known = locationManager.getLastKnownLocation(provider);
                // A provider with no known fix gives null, and isBetterLocation returns false for
                // null, so best is kept.
                if (isBetterLocation(known, best)) {
                    best = known;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider: nothing known from it.
            }
        }
        return best;
    }

    private void onNewLocation(Location location) {
        ArrayList<TrackSatellite> currentSatellites;
        synchronized (this) {
            // Drops fixes that arrive after a stop, and fixes that don't beat the current one.
            if (!updating || !isBetterLocation(location, lastLocation)) {
                return;
            }
            lastLocation = location;
            // Copied under the lock, so a GNSS update can't swap the list while the callback is
            // using it.
            currentSatellites = new ArrayList<>(satellites);
        }

        if (gpsLoggingEnabled) {
            Log.i(TAG, "Location from " + location.getProvider() + ": " + location.getLatitude() + ", "
                    + location.getLongitude() + " accuracy " + location.getAccuracy() + " m, time "
                    + location.getTime() + ", satellites " + currentSatellites.size());
        }

        // Called outside the lock, so other threads using this updater are not held up while the
        // callback runs.
        callback.onLocationUpdated(location, currentSatellites);
    }

    /**
     * Whether a fix should replace the current one: a fix from the same provider, a fix
     * significantly newer, or one at least as accurate always does; a less accurate fix from
     * another provider does only once the current fix is significantly older.
     */
    private static boolean isBetterLocation(Location location, Location current) {
        if (location == null) {
            return false;
        }
        if (current == null) {
            return true;
        }

        // Example: a fix 3 minutes newer gives a timeDelta of 180000, which is above 120000, so it
        // wins however inaccurate it is. A fix 3 minutes older always loses.
        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > SIGNIFICANTLY_NEWER_MS) {
            return true;
        }
        if (timeDelta < -SIGNIFICANTLY_NEWER_MS) {
            return false;
        }

        String provider = location.getProvider();
        // Within two minutes, a fix from the same provider replaces the current one, even if it is
        // slightly older.
        if (provider != null && provider.equals(current.getProvider())) {
            return true;
        }

        if (!location.hasAccuracy() || !current.hasAccuracy()) {
            // When either fix lacks an accuracy, the newer fix wins, and so does one with the same
            // time.
            return timeDelta >= 0;
        }
        // Example: an 8 m fix from another provider replaces a 12 m fix. A 15 m fix does not,
        // until the current fix is more than two minutes older.
        return location.getAccuracy() <= current.getAccuracy();
    }
}
