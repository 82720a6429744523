/*
 * Base for the store's Google Maps fragments: it asks for the map asynchronously, tracks the
 * device location and draws a colored marker at the current location. Location updates start on
 * resume when fine location permission is held, and they stop at the first update that arrives
 * once map is set. map is set outside the shown methods; while it is null, updates keep running
 * and updateLocationMarker draws nothing.
 */
package com.Allabex.NativeMapStore;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.GPS.LocationUpdater;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.Utilities.GraphicsUtils;
import com.Allabex.Utilities.IconUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * This fragment is the base fragment for other maps used by the map store.
 */
public abstract class MapStoreMapBaseFragment extends SupportMapFragment implements OnMapReadyCallback
{
    protected GoogleMap map;

    /**
     * Made once and then reused on later resumes, since the fragment instance is retained.
     */
    private LocationUpdater locationUpdater = null;
    protected Location currentLocation = null;
    private Marker locationMarker = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // getMapAsync calls this fragment's onMapReady, which is left to subclasses, once the map
        // is ready.
        getMapAsync(this);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AllabexMapsActionBarActivity activity = (AllabexMapsActionBarActivity) getActivity();
        // The activity must be an AllabexMapsActionBarActivity or the cast throws. Without fine
        // location permission no updates start and no marker can be drawn.
        if (activity != null && activity.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        {
            if (locationUpdater == null)
            {
                locationUpdater = LocationUpdater.create(LocationUpdater.Strategy.LOW_POWER_FIX, this::onLocationChanged);
                locationUpdater.startUpdatingLocation();
                // The last known fix seeds currentLocation before any update arrives; it may be
                // null.
                currentLocation = locationUpdater.getLastLocation();
            }
            else
            {
                locationUpdater.startUpdatingLocation();
            }
        }
    }

    /**
     * The second argument is not used.
     */
    private void onLocationChanged(Location location, ArrayList ignored)
    {
        currentLocation = location;
        if (map != null)
        {
          // After this, currentLocation stays fixed until the next resume starts updates again.
          stopLocationUpdates();
        }
    }

    protected void stopLocationUpdates()
    {
        if (locationUpdater != null)
        {
            locationUpdater.stopUpdatingLocation();
        }
    }

    /**
     * Does nothing when no location is known or the fragment is not attached to a context and
     * activity.
     */
    protected final void updateLocationMarker()
    {
        Context context = getContext();
        FragmentActivity activity = getActivity();

        if (currentLocation != null && context != null && activity != null)
        {
            LatLng locationPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Color.parseColor throws IllegalArgumentException if the saved string is not a color
            // it can parse.
            String indicatorColor = pref.getString("CURRENT_LOCATION_INDICATOR_COLOR",
                    GraphicsUtils.resourceToColorString(R.color.Blue));
            Bitmap baseCircle = BitmapFactory.decodeResource(activity.getResources(), R.drawable.base_circle_white);
            Bitmap circleBitmap = GraphicsUtils.colorBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.circle_white),
                    Color.parseColor(indicatorColor));

            IconUtils.IconBuilder iconBuilder = new IconUtils.IconBuilder(baseCircle);
            // The colored circle is laid centered over the white base circle to form one icon.
            iconBuilder.addOverlayIcon(circleBitmap, .9f, 255, IconUtils.EIconPosition.eCenter);

            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(iconBuilder.create().compositeIcons());
            
            if (locationMarker != null)
            {
                // The old marker is removed before a new one is added, so at most one location
                // marker is on the map.
                locationMarker.remove();
            }           
            if (map != null)
            {
                locationMarker = map.addMarker(new MarkerOptions()
                        .position(locationPosition)
                        .icon(markerIcon));
            }
        }
    }
}
