/*
 * Immutable description of one boundary crossing: which feature crossed which geofence, in which
 * directions, and a distance value. The constructor stores each argument by reference, so the
 * approach set handed in is the same object getApproach returns, and a later change to it shows
 * through every holder. Instances are gathered into a GeofenceUpdateResultRecord as the result of
 * a location update.
 */
package com.Allabex.Geofencing.Generated;

import java.util.EnumSet;

/**
 * Describes a single feature breach with a geofence
 */
public final class GeofenceBreachRecord {
    /*package*/ final String mFeatureUuid;

    /*package*/ final String mGeofenceUuid;

    /*package*/ final EnumSet<GeofenceApproachFlags> mApproach;

    /*package*/ final double mDistance;

    /**
     * No argument is checked, so null ids or a null approach set are kept as given.
     */
    public GeofenceBreachRecord(
            String featureUuid,
            String geofenceUuid,
            EnumSet<GeofenceApproachFlags> approach,
            double distance) {
        this.mFeatureUuid = featureUuid;
        this.mGeofenceUuid = geofenceUuid;
        this.mApproach = approach;
        this.mDistance = distance;
    }

    public final String getFeatureUuid() {
        return mFeatureUuid;
    }

    public final String getGeofenceUuid() {
        return mGeofenceUuid;
    }

    public final EnumSet<GeofenceApproachFlags> getApproach() {
        return mApproach;
    }

    public final double getDistance() {
        return mDistance;
    }

    @Override
    public final String toString() {
        return "GeofenceBreachRecord{"
                + "mFeatureUuid=" + mFeatureUuid
                + ",mGeofenceUuid=" + mGeofenceUuid
                + ",mApproach=" + mApproach
                + ",mDistance=" + mDistance
                + "}";
    }
}
