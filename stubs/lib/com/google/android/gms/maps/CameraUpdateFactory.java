// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory. The camera has no tilt
// or bearing; fitting bounds works out the zoom in Web Mercator, where the whole world is 256 dp
// wide at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, w, h, density) -> new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, w, h, density) -> new CameraPosition(latLng, Projection.clampZoom(zoom)));
    }

    /**
     * Fits the bounds into the map, less the padding (in pixels) on each side.
     *
     * @throws IllegalStateException when applied to a map that has not been laid out yet
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, w, h, density) -> {
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            return Projection.fit(bounds, w, h, padding / density);
        });
    }

    /**
     * Fits the bounds into a map of the given size (in pixels), less the padding on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((current, w, h, density) ->
                Projection.fit(bounds, width / density, height / density, padding / density));
    }
}
