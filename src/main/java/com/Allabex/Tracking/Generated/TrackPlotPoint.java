/*
 * Immutable value holding one plot sample: speed, elevation and distance, set once by the
 * constructor and read through getters, with toString printing all three.
 */
package com.Allabex.Tracking.Generated;

/**
 *  Represents a single point for a plot
 */
public final class TrackPlotPoint {

    final double mSpeed;

    final double mElevation;

    final double mDistance;

    /**
     * There are no range checks, so NaN or negative values are stored as given.
     */
    public TrackPlotPoint(
            double speed,
            double elevation,
            double distance) {
        this.mSpeed = speed;
        this.mElevation = elevation;
        this.mDistance = distance;
    }

    public final double getSpeed() {
        return mSpeed;
    }

    public final double getElevation() {
        return mElevation;
    }

    public final double getDistance() {
        return mDistance;
    }

    @Override
    public final String toString() {
        return "TrackPlotPoint{" +
                "mSpeed=" + mSpeed + "," +
                "mElevation=" + mElevation + "," +
                "mDistance=" + mDistance +
                "}";
    }
}
