/*
 * Result of GeofencingToolsService.updateCurrentLocation, wrapping the list of breaches it found.
 * The list is stored and returned by reference, so changes made through the getter reach every
 * holder of this record.
 */
package com.Allabex.Geofencing.Generated;

import java.util.ArrayList;

/**
 * Holds the perimeter breaches found by a location update
 */
public final class GeofenceUpdateResultRecord {
    /*package*/ final ArrayList<GeofenceBreachRecord> mPerimeterBreaches;

    public GeofenceUpdateResultRecord(
            ArrayList<GeofenceBreachRecord> perimeterBreaches) {
        this.mPerimeterBreaches = perimeterBreaches;
    }

    public final ArrayList<GeofenceBreachRecord> getPerimeterBreaches() {
        return mPerimeterBreaches;
    }

    @Override
    public final String toString() {
        return "GeofenceUpdateResultRecord{"
                + "mPerimeterBreaches=" + mPerimeterBreaches
                + "}";
    }
}
