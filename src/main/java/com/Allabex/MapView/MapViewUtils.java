package com.Allabex.MapView;

import android.location.Location;

import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapPoint;
import com.android.gallery3d.ui.PositionController;

public class MapViewUtils {

    /**
     * Plain mutable holder. The methods here either fill both corners or return null, never one
     * corner alone.
     */
    public static class Bounds<T> {
        public T upperLeft;
        public T lowerRight;
    }

    /**
     * Returns the map-point rectangle visible in the view, or null when either corner cannot be
     * resolved. The corners are clamped so the rectangle never reaches past the map.
     */
    public static Bounds<MapPoint> getMapPointBoundsForCurrentMapViewPosition(MapView mv) {
        Bounds<MapPoint> mapPointBounds = new Bounds<MapPoint>();
        mapPointBounds.upperLeft = new MapPoint();
        mapPointBounds.lowerRight = new MapPoint();

        // Find the map points under the screen's upper left and lower right corners
        PositionController positionController = mv.getPositionController();
        if (!positionController.viewToMap(0.0F, 0.0F, mapPointBounds.upperLeft)) {
            // Didn't get the upper left
            return null;
        }

        // Clamp to the map boundaries
        if (mapPointBounds.upperLeft.x < 0) {
            mapPointBounds.upperLeft.x = 0;
        }

        if (mapPointBounds.upperLeft.y < 0) {
            mapPointBounds.upperLeft.y = 0;
        }

        // The view's width and height in pixels give the lower right screen corner.
        if (!positionController.viewToMap(mv.getWidth(),
                mv.getHeight(),
                mapPointBounds.lowerRight)) {
            // Didn't get the lower right
            return null;
        }

        // Clamp to the map boundaries
        if (mapPointBounds.lowerRight.x > positionController.getImageWidth()) {
            mapPointBounds.lowerRight.x = positionController.getImageWidth();
        }

        if (mapPointBounds.lowerRight.y > positionController.getImageHeight()) {
            mapPointBounds.lowerRight.y = positionController.getImageHeight();
        }
        return mapPointBounds;
    }

    /**
     * Never returns null, and the rectangle covers the whole map whatever the current view
     * position.
     */
    public static Bounds<MapPoint> getMapPointBoundsForEntireMap(MapView mv) {
        Bounds<MapPoint> mapPointBounds = new Bounds<MapPoint>();
        PositionController positionController = mv.getPositionController();

        // Maps have origin at the upper left corner - (0,0).  So return bounds that include
        // the entire thing.
        mapPointBounds.upperLeft = new MapPoint(0, 0);
        mapPointBounds.lowerRight = new MapPoint(positionController.getImageWidth(),
                positionController.getImageHeight());

        return mapPointBounds;
    }

    /**
     * Converts both corners to locations or returns null. The caller's map points are changed:
     * each attempt moves a corner 30 units inward, including the attempt that succeeds.
     */
    public static Bounds<Location> convertMapPointBoundsToLocationBounds(Georeferencing georeferencing,
                                                                         Bounds<MapPoint> mapPointBounds,
                                                                         boolean look_for_location) {
        Bounds<Location> locationBounds = new Bounds<>();

        // If the upper left corner can't be converted, move it inward toward the
        // lower right and try again.
        int safety_counter_max = look_for_location ? 20 : 1;
        for (int i = 0; i < safety_counter_max; i++) {
            if (locationBounds.upperLeft != null) {
                break;
            }

            locationBounds.upperLeft = georeferencing.convertMapPointToLocation(mapPointBounds.upperLeft);
            mapPointBounds.upperLeft.x = mapPointBounds.upperLeft.x + 30;
            mapPointBounds.upperLeft.y = mapPointBounds.upperLeft.y + 30;
        }

        // The upper left corner still couldn't be converted to a location.
        if (locationBounds.upperLeft == null) {
            return null;
        }

        // If the lower right corner can't be converted, move it inward toward the
        // upper left and try again.
        for (int i = 0; i < safety_counter_max; i++) {
            if (locationBounds.lowerRight != null) {
                break;
            }
            locationBounds.lowerRight = georeferencing.convertMapPointToLocation(mapPointBounds.lowerRight);
            mapPointBounds.lowerRight.x = mapPointBounds.lowerRight.x - 30;
            mapPointBounds.lowerRight.y = mapPointBounds.lowerRight.y - 30;
        }

        // The lower right corner still couldn't be converted to a location.
        if (locationBounds.lowerRight == null) {
            return null;
        }

        return locationBounds;
    }
}
