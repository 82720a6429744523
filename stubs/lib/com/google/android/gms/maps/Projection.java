// Stand-in for Google Maps' com.google.android.gms.maps.Projection: the map's Web Mercator
// projection. The whole world is 256 dp wide at zoom 0, and each zoom level doubles it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Only getVisibleRegion is offered here, unlike the public Projection, which also turns screen
 * points into LatLng and back with fromScreenLocation and toScreenLocation.
 */
public final class Projection {

    static final float MIN_ZOOM = 0f;
    static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final float widthDp;
    private final float heightDp;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        double scale = worldSize(camera.zoom);
        double cx = worldX(camera.target.longitude);
        double cy = worldY(camera.target.latitude);
        double halfWidth = widthDp / 2.0 / scale;
        double halfHeight = heightDp / 2.0 / scale;

        double west;
        double east;
        if (halfWidth >= 0.5) {
            west = -180.0;
            east = 180.0 - 1e-9;
        } else {
            west = longitude(cx - halfWidth);
            east = longitude(cx + halfWidth);
        }
        double north = latitude(Math.max(0.0, cy - halfHeight));
        double south = latitude(Math.min(1.0, cy + halfHeight));

        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** The camera that shows all of the bounds in a map of this size (dp), less the padding. */
    static CameraPosition fit(LatLngBounds bounds, float widthDp, float heightDp, float paddingDp) {
        double west = worldX(bounds.southwest.longitude);
        double east = worldX(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double north = worldY(bounds.northeast.latitude);
        double south = worldY(bounds.southwest.latitude);

        double spanX = east - west;
        double spanY = south - north;
        double usableWidth = Math.max(1.0, widthDp - 2.0 * paddingDp);
        double usableHeight = Math.max(1.0, heightDp - 2.0 * paddingDp);

        double zoom = MAX_ZOOM;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(usableWidth / (256.0 * spanX)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(usableHeight / (256.0 * spanY)));
        }

        LatLng target = new LatLng(latitude((north + south) / 2.0), longitude((west + east) / 2.0));
        return new CameraPosition(target, clampZoom((float) zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    /** Longitude to a world fraction, 0 at 180 W to 1 at 180 E. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to a world fraction, 0 at the top of the map to 1 at its bottom. */
    static double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI);
    }

    static double longitude(double worldX) {
        return new LatLng(0, worldX * 360.0 - 180.0).longitude;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - worldY) * 2.0 * Math.PI)) - Math.PI / 2.0);
    }
}
