package com.Allabex.Api.MapServices.Generated;

import com.Allabex.Api.Features.Generated.Feature;
import com.Allabex.Api.Features.Generated.Vertex;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bearing, distance and map visibility methods.
 */
public abstract class MeasurementService {
    /**
     * Return the compass angle bearing from point a to point b as specified by latitude, and longitude.
     *
     * @param a_latitude1 Latitude of the first point.
     * @param a_longitude1 Longitude of the first point.
     * @param a_latitude2 Latitude of the second point.
     * @param a_longitude2 Longitude of the second point.
     * @return Angular bearing from point a to point b.
     */
    public static native double getBearing(
            double a_latitude1,
            double a_longitude1,
            double a_latitude2,
            double a_longitude2);

    /**
     * Return the distance from source to destination as specified by latitude, and longitude.
     *
     * @param a_sourceLatitude Latitude of the source.
     * @param a_sourceLongitude Longitude of the source.
     * @param a_destinationLatitude Latitude of the destination.
     * @param a_destinationLongitude Longitude of the destination.
     * @return Distance from source to destination.
     */
    public static native double getDistance(
            double a_sourceLatitude,
            double a_sourceLongitude,
            double a_destinationLatitude,
            double a_destinationLongitude);

    /**
     * Return the compass angle bearing from point a to point b as specified as a vertex.
     *
     * @param a_point1 First point as Vertex.
     * @param a_point2 Second point as Vertex.
     * @return Angular bearing from point a to point b.
     */
    public static native double getPointBearing(Vertex a_point1, Vertex a_point2);

    /**
     * Return the distance from source to destination as specified by vertices.
     *
     * @param a_source Source as Vertex.
     * @param a_destination Destination as Vertex.
     * @return Return the distance from source to destination.
     */
    public static native double getPointDistance(Vertex a_source, Vertex a_destination);

    /**
     * Return the location at the given bearing and distance from a_source.
     *
     * @param a_source Starting location as Vertex.
     * @param a_bearing Angular bearing.
     * @param a_distance Distance.
     * @return Location point as Vertex.
     */
    public static native Vertex getLocation(
            Vertex a_source,
            double a_bearing,
            double a_distance);

    /**
     * Find the "best location" of a geometry feature on a map.
     *
     * @param a_feature The geometry feature for which to find the best location.
     * @param a_mapTopLeft The point corresponding to the top left corner of the map.
     * @param a_mapTopRight The point corresponding to the top right corner of the map.
     * @param a_mapBottomLeft The point corresponding to the bottom left corner of the map.
     * @param a_mapCenter The point corresponding to the center of the map.
     * @return The best location of the feature represented as a vertex.
     */
    public static native Vertex getBestFeatureLocation(
            Feature a_feature,
            Vertex a_mapTopLeft,
            Vertex a_mapTopRight,
            Vertex a_mapBottomLeft,
            Vertex a_mapCenter);

    /**
     * Determine whether a location is visible on the map.
     *
     * @param a_location The location to be tested.
     * @param a_mapTopLeft The point corresponding to the top left corner of the map.
     * @param a_mapTopRight The point corresponding to the top right corner of the map.
     * @param a_mapBottomLeft The point corresponding to the bottom left corner of the map.
     * @param a_mapCenter The point corresponding to the center of the map.
     * @return True if the given location is visible on the map.
     */
    public static native boolean isLocationOnMap(
            Vertex a_location,
            Vertex a_mapTopLeft,
            Vertex a_mapTopRight,
            Vertex a_mapBottomLeft,
            Vertex a_mapCenter);

    /**
     * Determine whether a geometry feature is visible on the map.
     *
     * @param a_feature The feature to be tested.
     * @param a_mapTopLeft The point corresponding to the top left corner of the map.
     * @param a_mapTopRight The point corresponding to the top right corner of the map.
     * @param a_mapBottomLeft The point corresponding to the bottom left corner of the map.
     * @param a_mapCenter The point corresponding to the center of the map.
     * @return True if the given feature is visible on the map.
     */
    public static native boolean isOnMap(
            Feature a_feature,
            Vertex a_mapTopLeft,
            Vertex a_mapTopRight,
            Vertex a_mapBottomLeft,
            Vertex a_mapCenter);

    /**
     * Get the distance of a feature.
     *
     * @param a_first The feature.
     * @return Distance of the given feature.
     */
    public static native double getFeatureDistance(Feature a_first);

    /**
     * Get the area of a polygon.
     *
     * @param a_first Polygon as Feature.
     * @return Area of the given polygon.
     */
    public static native double getFeatureArea(Feature a_first);

    /**
     * Determines if a feature is "complex".
     *
     * @param a_feature The feature to check the complexity of.
     * @return Boolean that is true if the feature is complex.
     */
    public static native boolean isFeatureComplex(Feature a_feature);

    /**
     * Every measurement method is a static native, so no instance is needed to call them, and this
     * proxy only owns a native handle and its release. getBearing and getDistance take latitude
     * before longitude. The map checks take three corners plus the center, with no bottom-right
     * corner.
     */
    static final class CppProxy extends MeasurementService
    {
        /**
         * Kept after destroy(); nothing here reads it except the call to nativeDestroy.
         */
        private final long nativeRef;
        /**
         * Starts false, and the first destroy() flips it.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected, so nativeDestroy is never called with zero.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        /**
         * Explicit release. finalize() calls the same method, so the handle is released either
         * way.
         */
        public final void destroy()
        {
            // Atomic check-and-set: two threads, or destroy() followed by finalize(), cannot both
            // reach nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Runs destroy() before Object.finalize(); after an explicit destroy() it does nothing but
         * chain to super.
         */
        @Override
        protected final void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
    }
}
