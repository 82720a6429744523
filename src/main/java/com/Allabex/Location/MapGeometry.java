/*
 * Caches, per map id, a MapGeometryItem that holds the map's georeferencing and its four corners
 * converted to locations, with their longitude and latitude bounds. getGeometryForMap builds an
 * item from Georeferencing.createForMap on first use and stores it only when the map has a width;
 * getGeoreferencingForMap unwraps it. The shared instance and the cache are guarded by
 * synchronized methods, and entries are never removed here.
 */
package com.Allabex.Location;

import android.location.Location;

import com.Allabex.Model.Map;
import com.Allabex.Utilities.Size;

import java.util.HashMap;
import java.util.UUID;

/**
 * Keeps the georeferencing and the geographic outline of each map. The georeferencing of a map is
 * created on first request once the map's size is known, and kept for that map; a map that can't
 * be georeferenced gets no geometry (null).
 */
public class MapGeometry {

    /**
     * Created lazily by getInstance, which is synchronized so that every thread gets the same
     * object.
     */
    private static MapGeometry instance;

    /**
     * Keyed by map id; read and written only inside the synchronized getGeometryForMap.
     */
    private final java.util.Map<UUID, MapGeometryItem> items = new HashMap<>();

    public static synchronized MapGeometry getInstance() {
        if (instance == null) {
            instance = new MapGeometry();
        }
        return instance;
    }

    /**
     * Returns the geometry of the map, or null when the map is null or has no georeferencing.
     */
    public synchronized MapGeometryItem getGeometryForMap(Map map) {
        if (map == null) {
            return null;
        }

        MapGeometryItem item = items.get(map.mapId);
        if (item == null) {
            Georeferencing georeferencing = Georeferencing.createForMap(map);
            // Nothing is cached when there is no georeferencing, so createForMap is tried again on
            // the next request.
            if (georeferencing == null) {
                return null;
            }
            item = new MapGeometryItem(map, georeferencing);
            // A map still being processed has no size yet: its outline is not kept, so that it
            // is worked out again once the size is stored.
            if (map.sizeInPixels().getWidth() > 0)
                items.put(map.mapId, item);
        }
        // For a width of 0 this caller still gets the item, uncached, whose right corners lie on
        // the left edge.
        return item;
    }

    /**
     * Not synchronized itself; the lock is taken inside getGeometryForMap.
     */
    public Georeferencing getGeoreferencingForMap(Map map) {
        MapGeometryItem item = getGeometryForMap(map);
        return item != null ? item.getGeoreferencing() : null;
    }

    /**
     * The corners of a map as locations, their coordinate bounds and the map's georeferencing.
     * A corner that can't be converted is null.
     */
    public static class MapGeometryItem {

        private final Georeferencing georeferencing;
        private final Location upperLeft;
        private final Location upperRight;
        private final Location lowerLeft;
        private final Location lowerRight;
        /**
         * The bounds are not final because the constructor's loop assigns them; nothing changes
         * them after construction.
         */
        private double coordMinX;
        private double coordMinY;
        private double coordMaxX;
        private double coordMaxY;

        MapGeometryItem(Map map, Georeferencing georeferencing) {
            this.georeferencing = georeferencing;

            Size size = map.sizeInPixels();
            // A null size gives a width and height of zero, so all four corners become the
            // location of map point (0, 0).
            double width = size != null ? size.getWidth() : 0;
            double height = size != null ? size.getHeight() : 0;

            // Map points have their origin at the upper left corner, y growing downwards.
            upperLeft = georeferencing.convertMapPointToLocation(new MapPoint(0, 0));
            upperRight = georeferencing.convertMapPointToLocation(new MapPoint(width, 0));
            lowerRight = georeferencing.convertMapPointToLocation(new MapPoint(width, height));
            lowerLeft = georeferencing.convertMapPointToLocation(new MapPoint(0, height));

            // NaN marks a bound not yet set; if every corner is null, all four bounds stay NaN.
            coordMinX = Double.NaN;
            coordMinY = Double.NaN;
            coordMaxX = Double.NaN;
            coordMaxY = Double.NaN;
            for (Location corner : new Location[] { upperLeft, upperRight, lowerRight, lowerLeft }) {
                if (corner == null) {
                    continue;
                }
                double x = corner.getLongitude();
                double y = corner.getLatitude();
                // For example, corner longitudes 10.0, 10.5, 10.5 and 10.0 give coordMinX 10.0 and
                // coordMaxX 10.5; latitudes fill the Y bounds the same way.
                if (Double.isNaN(coordMinX) || x < coordMinX) coordMinX = x;
                if (Double.isNaN(coordMaxX) || x > coordMaxX) coordMaxX = x;
                if (Double.isNaN(coordMinY) || y < coordMinY) coordMinY = y;
                if (Double.isNaN(coordMaxY) || y > coordMaxY) coordMaxY = y;
            }
        }

        public Georeferencing getGeoreferencing() {
            return georeferencing;
        }

        public Location getUpperLeft() {
            return upperLeft;
        }

        public Location getUpperRight() {
            return upperRight;
        }

        public Location getLowerLeft() {
            return lowerLeft;
        }

        public Location getLowerRight() {
            return lowerRight;
        }

        /** Smallest longitude of the corners. */
        public double getCoordMinX() {
            return coordMinX;
        }

        /** Smallest latitude of the corners. */
        public double getCoordMinY() {
            return coordMinY;
        }

        /** Largest longitude of the corners. */
        public double getCoordMaxX() {
            return coordMaxX;
        }

        /** Largest latitude of the corners. */
        public double getCoordMaxY() {
            return coordMaxY;
        }

        /**
         * The width (along the bottom edge) and height (along the left edge) of the map in metres,
         * or 0 for an edge whose corners are unknown.
         */
        public Size sizeInMetres() {
            // Each edge length comes from Location.distanceTo in metres and is rounded to the
            // nearest whole metre, so 1234.6 becomes 1235.
            return new Size((int) Math.round(distance(lowerLeft, lowerRight)),
                    (int) Math.round(distance(lowerLeft, upperLeft)));
        }

        private static double distance(Location from, Location to) {
            if (from == null || to == null) {
                return 0;
            }
            return from.distanceTo(to);
        }
    }
}
