/*
 * Adds value equality, a matching hash and a locale-independent text form to the position
 * controller's point, so points with the same coordinates compare equal.
 */
package com.Allabex.Location;

import com.android.gallery3d.ui.PositionController;

import java.util.Locale;

/**
 * A point on a map image, in map pixels, with its origin at the upper left corner of the map.
 * Mutable: the position controller fills one in when converting a view point to a map point.
 */
public class MapPoint extends PositionController.Point {

    public MapPoint() {
        super();
    }

    public MapPoint(double x, double y) {
        super(x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MapPoint)) return false;
        MapPoint other = (MapPoint) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the doubleToLongBits used in hashCode.
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot separator, giving for example (1.500000, 2.000000).
        return String.format(Locale.US, "(%f, %f)", x, y);
    }
}
