package com.Allabex.Tracking.Generated;

/**
 *  Enum to indicate result of track point filter
 */
public enum TrackPointFilterResult {
    /**
     * OK is the only passing value; each other constant names the check that rejected the point.
     */
    OK,
    REJECTED_SATELLITE_ONLY,
    REJECTED_HORIZONTAL_ACCURACY_THRESHOLD,
    REJECTED_OLD,
    REJECTED_DISTANCE_THRESHOLD,
    REJECTED_TIME_THRESHOLD,
    REJECTED_OUT_OF_SEQUENCE,
    REJECTED_ACCELERATION,
}
