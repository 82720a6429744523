// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition: where the camera
// looks (its target) and its zoom level (0 shows the whole world 256 dp wide; each level doubles
// that).
package com.google.android.gms.maps.model;

/**
 * This stub has no tilt, bearing or builder, and its equals is identity, unlike the public class.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
