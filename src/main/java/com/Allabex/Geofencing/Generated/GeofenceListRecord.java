/*
 * Immutable description of one monitored geofence: its id, the Feature whose geometry forms the
 * fence, the crossing directions to watch and a fence radius. Lists of these are the input to
 * GeofencingToolsService.beginGeofencingFromLocation and updateGeofenceList, and the id is what a
 * GeofenceBreachRecord later refers back to. All fields are stored by reference, with no checks.
 */
package com.Allabex.Geofencing.Generated;

import com.Allabex.Api.Features.Generated.Feature;

import java.util.EnumSet;

/**
 * Describes a single geofence
 */
public final class GeofenceListRecord {
    /*package*/ final String mGeofenceUuid;

    /*package*/ final Feature mFenceFeature;

    /*package*/ final EnumSet<GeofenceApproachFlags> mApproachMonitors;

    /*package*/ final double mFenceRadius;

    /**
     * The approach set is not copied, so a caller that mutates it after construction changes what
     * getApproachMonitors returns.
     */
    public GeofenceListRecord(
            String geofenceUuid,
            Feature fenceFeature,
            EnumSet<GeofenceApproachFlags> approachMonitors,
            double fenceRadius) {
        this.mGeofenceUuid = geofenceUuid;
        this.mFenceFeature = fenceFeature;
        this.mApproachMonitors = approachMonitors;
        this.mFenceRadius = fenceRadius;
    }

    public final String getGeofenceUuid() {
        return mGeofenceUuid;
    }

    public final Feature getFenceFeature() {
        return mFenceFeature;
    }

    public final EnumSet<GeofenceApproachFlags> getApproachMonitors() {
        return mApproachMonitors;
    }

    public final double getFenceRadius() {
        return mFenceRadius;
    }

    @Override
    public final String toString() {
        return "GeofenceListRecord{"
                + "mGeofenceUuid=" + mGeofenceUuid
                + ",mFenceFeature=" + mFenceFeature
                + ",mApproachMonitors=" + mApproachMonitors
                + ",mFenceRadius=" + mFenceRadius
                + "}";
    }
}
