/*
 * Defines how a caller gets location fixes, with the satellite list, through a callback, under a
 * Strategy fixed when the updater is built. Callers get an instance only through create, then call
 * startUpdatingLocation and later stopUpdatingLocation. They may read getLastLocation at any time
 * in between.
 */
package com.Allabex.GPS;

import android.location.Location;

import com.Allabex.Tracking.Generated.TrackSatellite;

import java.util.ArrayList;

/**
 * Delivers location fixes to a callback, with the satellites seen at the time of each fix.
 * The strategy picks how fixes are obtained: how accurate, how often and at what power cost.
 */
public abstract class LocationUpdater {

    public enum Strategy {
        /** Coarse fixes, rarely; for distances in lists and searches. */
        LOW_POWER_FIX,
        /** The best fix available from any provider. */
        BEST_KNOWN_FIX,
        /** Satellite fixes as fast as the receiver gives them; for averaging a position. */
        ACCURATE_FAST_FIX,
        /** Satellite fixes about once a second; for recording tracks. */
        ACCURATE_TRACKING
    }

    public interface LocationUpdaterCallback {
        void onLocationUpdated(Location location, ArrayList<TrackSatellite> satellites);
    }

    /**
     * Both fields are final and set once in the constructor, so changing the strategy or the
     * callback needs a new updater.
     */
    protected final Strategy strategy;
    protected final LocationUpdaterCallback callback;

    protected LocationUpdater(Strategy strategy, LocationUpdaterCallback callback) {
        this.strategy = strategy;
        this.callback = callback;
    }

    /**
     * The only factory, and it returns an AndroidLocationUpdater for every strategy.
     */
    public static LocationUpdater create(Strategy strategy, LocationUpdaterCallback callback) {
        return new AndroidLocationUpdater(strategy, callback);
    }

    /**
     * Starts delivering fixes to the callback. Returns false when no fix can be delivered
     * (no location service, no permission or no enabled provider).
     */
    public abstract boolean startUpdatingLocation();

    public abstract void stopUpdatingLocation();

    /**
     * The latest fix delivered, or else the best fix the system already knows; null if none.
     */
    public abstract Location getLastLocation();
}
