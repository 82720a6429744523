/*
 * Immutable pair of float coordinates, used by the view and map conversions and by hit test
 * results.
 */
package com.Allabex.Api.MapDrawer.Generated;

/**
 * Used to model a 2D point on the device's screen.
 */
public final class MapDrawerPoint {
    /**
     * Package-private final fields, read from outside the package only through the getters.
     */
    final float mVx;
    final float mVy;

    public MapDrawerPoint(
            float vx,
            float vy) {
        this.mVx = vx;
        this.mVy = vy;
    }

    public final float getVx() {
        return mVx;
    }

    public final float getVy() {
        return mVy;
    }

    @Override
    public final String toString() {
        return "MapDrawerPoint{" +
                "mVx=" + mVx +
                "," + "mVy=" + mVy +
        "}";
    }
}
