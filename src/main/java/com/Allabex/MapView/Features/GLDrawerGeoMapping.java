/*
 * Callback given to the native MapDrawer. It converts feature vertices from latitude and longitude
 * to map pixels through the map's georeferencing, and supplies dpi and scale. GLDrawerManager
 * creates it and pushes dpi and scale values into it.
 */
package com.Allabex.MapView.Features;

import android.location.Location;

import com.Allabex.Api.Features.Generated.Vertex;
import com.Allabex.Api.MapDrawer.Generated.MapDrawerCallback;
import com.Allabex.Api.MapDrawer.Generated.MapDrawerPoint;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapPoint;

public class GLDrawerGeoMapping extends MapDrawerCallback
{
    private Georeferencing georeferencing;
    /**
     * Defaults of 1 and 160 stay in effect until GLDrawerManager sets them.
     */
    private float scale = 1;
    private float dpi = 160;
    
    public GLDrawerGeoMapping( Georeferencing georeferencing )
    {
        this.georeferencing = georeferencing;
    }
    
    @Override
    public MapDrawerPoint convertLatLong( Vertex vertex )
    {
        // The provider string only labels the Location built for the conversion.
        Location coord = new Location("Allabex_Georeferencing");
        coord.setLatitude( vertex.getLatitude() );
        coord.setLongitude( vertex.getLongitude() );
        
        // A null return tells the drawer the vertex cannot be placed, whether the georeferencing
        // is missing or the conversion failed.
        if ( georeferencing == null )
        	return null;
        
        final MapPoint pt = georeferencing.convertLocationToMapPoint( coord );
        if ( pt == null )
        	return null;
        
        return new MapDrawerPoint( (float)pt.x, (float)pt.y );
    }
    
    @Override
    public float getDpi()
    {
        return dpi;
    }
    
    @Override
    public float getScale()
    {
        return scale;
    }
    
    public void setScale( float scale )
    {
        this.scale = scale;
    } 
    
    public void setDpi( float dpi )
    {
        this.dpi = dpi;
    } 
}
