/*
 * Draws the product's boundary as a filled polygon on a Google map and animates the camera to fit
 * it. Drawing needs two things that arrive in either order: the map, handed over in onMapReady,
 * and a finished layout pass, reported by a one-shot global layout listener. Each of these stores
 * its state and calls drawProductExtents, which does nothing until both are present, so whichever
 * arrives second does the drawing. The product is read from the host activity's intent under
 * "PRODUCT_ITEM_EXTRA".
 */
package com.Allabex.NativeMapStore;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.Allabex.NativeMapStore.Generated.PointRecord;
import com.Allabex.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;

public class ProductMapExtentsFragment extends MapStoreMapBaseFragment implements OnMapReadyCallback {

    /**
     * Set only by the first layout pass; newLatLngBounds with padding needs a map view that has
     * already been measured, so the camera move must wait for this flag.
     */
    private boolean layoutReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Gets called after layout has been done. Remove it
                    // and set a flag for drawProductExtents to know
                    layoutReady = true;
                    // Removing the listener after its first call means the polygon is added and
                    // the camera moved once per created view, not on every later layout pass.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    drawProductExtents();
                }
            });
        }

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        drawProductExtents();
    }

    private void drawProductExtents() {
        FragmentActivity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            // Both conditions must hold; the call that completes the pair, either onMapReady or
            // onGlobalLayout, performs the draw.
            if(map != null && layoutReady) {
                map.getUiSettings().setCompassEnabled(true);
                updateLocationMarker();
                final MapItem item = activity.getIntent().getParcelableExtra("PRODUCT_ITEM_EXTRA");
                if(item != null) {
                    ArrayList<PointRecord> points = item.getBoundary();
                    // A missing boundary or one with fewer than four points is skipped entirely:
                    // no polygon is added and the camera does not move.
                    if(points != null && points.size() >= 4) {
                        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        PolygonOptions polyOptions = new PolygonOptions();
                        for(PointRecord p : item.getBoundary()) {
                            // PointRecord Y is used as latitude and X as longitude, and each point
                            // both extends the polygon and widens the bounds the camera will fit.
                            LatLng ll = new LatLng(p.getY(), p.getX());
                            polyOptions.add(ll);
                            boundsBuilder.include(ll);
                        }
                        polyOptions.strokeWidth(5);
                        polyOptions.strokeColor(ContextCompat.getColor(getActivity(), R.color.AllabexMapsPrimaryTransparent));
                        polyOptions.fillColor(ContextCompat.getColor(getActivity(), R.color.AllabexMapsPrimaryTransparent2));

                        map.addPolygon(polyOptions);

                        // getDimension returns pixels and the cast truncates, so a toolbar height
                        // of 56.0 px gives 56 + 10 = 66 px of inset on every side of the bounds.
                        int padding = (int) getResources().getDimension(R.dimen.action_mode_toolbar_height);
                        padding += 10;

                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
                        map.animateCamera(cu);
                    }
                }
            }
        }
    }
}
