// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: a change of camera, worked
// out against the map's current camera and size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        /**
         * @param widthDp  the map's width, in dp
         * @param heightDp the map's height, in dp
         * @param density  pixels per dp
         */
        CameraPosition apply(CameraPosition current, float widthDp, float heightDp, float density);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
