// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment. The served
// play-services-maps 17 is built on AndroidX, so its fragment can't live in a support-library
// FragmentManager; this one is an android.support.v4.app.Fragment whose view is a plain,
// empty view, and whose GoogleMap stand-in keeps the map's state in memory.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map = new GoogleMap(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /**
     * The callback is given the map on the main thread, once the map's view exists.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A callback whose post runs while the fragment has no view is dropped and never
            // called, where the public fragment keeps it until its map is ready.
            if (map != null) {
                callback.onMapReady(map);
            }
        });
    }
}
