/*
 * Directions of geofence boundary crossing to monitor or report.
 */
package com.Allabex.Geofencing.Generated;

public enum GeofenceApproachFlags {
    ENTERING,
    LEAVING
}
