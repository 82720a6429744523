/*
 * Process-wide holder of the single native MapDrawer and its GLDrawerGeoMapping callback.
 * setGeoRef creates both lazily after reset has cleared them, applying the stored dpi and
 * selection color. Features are converted with ImportExportConverter before being added or
 * removed. The methods that return early without a drawer are safe to call at any time.
 * selectFeature, deselectAll, getLocation and getPopupsVisibility call the drawer directly, so
 * setGeoRef must run first.
 */
package com.Allabex.MapView.Features;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.Allabex.Api.Features.Generated.Color;
import com.Allabex.Api.MapDrawer.Generated.MapDrawer;
import com.Allabex.Api.MapDrawer.Generated.MapDrawerHitTestData;
import com.Allabex.Api.MapDrawer.Generated.MapDrawerPoint;
import com.Allabex.ImportExport.ImportExportConverter;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Model.GeometryFeature;
import com.android.gallery3d.ui.GLCanvas;

import java.util.ArrayList;
import java.util.HashMap;

public class GLDrawerManager
{
    private static GLDrawerManager instance;
    private MapDrawer mapDrawer = null;
    private GLDrawerGeoMapping geoMapping = null;
    private float dpi = 160;
    private float scale = 1;
    private float viewWidth  = 1024;
    private float viewHeight = 1024;
    private Color selectionColor = null;
    
    /**
     * Resets the manager. Should be called when map is changed
     */
    public void reset()
    {
        // setGeoRef reuses an existing mapping, so without reset the previous map's georeferencing
        // would stay in use.
        geoMapping = null;
        mapDrawer = null;
    }
    
    public MapDrawer getMapDrawer()
    {
        return mapDrawer;
    }
    
    public void setScale( float newScale )
    {
        scale = newScale;
        
        if ( geoMapping != null )
        {
            // setGeoRef copies only dpi into a new mapping, so a mapping created after this call
            // keeps scale 1 until setScale is called again.
            geoMapping.setScale( scale );
        }
    }

    public void setDpi( float newDpi )
    {
        // Reaches the mapping only at the next setGeoRef.
        dpi = newDpi;
    }

    public void setGeoRef( Georeferencing georeferencing )
    {
        if ( geoMapping == null )
        {
            geoMapping = new GLDrawerGeoMapping( georeferencing );   
        }
        
        geoMapping.setDpi( dpi );
        
        if ( mapDrawer == null )
        {
            // The selection color, if one was set earlier, is applied to each newly created
            // drawer.
            mapDrawer = MapDrawer.create( geoMapping );
            
            if ( selectionColor != null )
            {
                mapDrawer.setSelectionColor( selectionColor );
            }
        }
    }

    public void addFeature( GeometryFeature feature )
    {
        if ( mapDrawer == null )
            return;
        
        mapDrawer.addOrUpdateFeature( ImportExportConverter.convertFeature( null, feature ) );
    }
    
    public void removeFeature( GeometryFeature feature )
    {
        if ( mapDrawer == null )
            return;
        
        mapDrawer.removeFeature( ImportExportConverter.convertFeature( null, feature ) );
    }

    public void setMatrix( float[] matrix )
    {
        if ( mapDrawer == null )
            return;
        
        ArrayList<Float> matrixList = new ArrayList<Float>();
        
        // Expects a 4x4 matrix of at least 16 floats; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for ( int i = 0; i < 16; ++i )
            matrixList.add( matrix[ i ] );
        
        mapDrawer.setMatrix( matrixList );
    }

    public void setViewSize( float viewWidth, float viewHeight )
    {
        this.viewWidth  = viewWidth;
        this.viewHeight = viewHeight;
    }
    
    public synchronized void render( GLCanvas canvas )
    {
        if ( mapDrawer == null )
            return;
        
        // Saving and restoring around native rendering keeps its GL state changes from affecting
        // later canvas drawing.
        canvas.saveGLState();
        
        mapDrawer.render( viewWidth, viewHeight );
        
        canvas.restoreGLState();
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized GLDrawerManager getManager()
    {
        if ( instance == null )
        {
            instance = new GLDrawerManager();
        }
        
        return instance;
    }

    public MapDrawerHitTestData hitTest( Rect rect, Matrix mapToScreen )
    {
        if ( mapDrawer == null )
            return null;
        
        // If mapToScreen cannot be inverted, invert returns false and screenToMap stays the
        // identity.
        Matrix screenToMap = new Matrix();
        
        mapToScreen.invert( screenToMap );
        
        float[] center = new float[] { rect.centerX(), rect.centerY() };
        screenToMap.mapPoints( center );
        
        MapDrawerPoint centerPoint = new MapDrawerPoint( center[ 0 ], center[ 1 ] );
        
        // The search radius shrinks as scale grows: scale 2 gives 44 pixels.
        float radiusInPixels = 88.0f / scale;
        
        ArrayList<MapDrawerHitTestData> hits = mapDrawer.hitTest( centerPoint, radiusInPixels );
        
        if ( hits == null )
            return null;
        
        // Only the first hit the drawer reports is returned.
        if ( hits.size() > 0 )
            return hits.get( 0 );
        
        return null;
    }

    public void selectFeature( GeometryFeature feature, MapDrawerPoint screenPos )
    {
        mapDrawer.select( feature.geometryFeatureId.toString(), screenPos );
    }
    
	public void deselectAll()
    {
        mapDrawer.deselectAll();
    }

    public float[] getLocation( GeometryFeature feature )
    {
        // Returns null when the drawer has no popup position for this feature id.
        MapDrawerPoint pp = mapDrawer.getPopupOnMap( feature.geometryFeatureId.toString() );
        if (pp == null )
            return null;

        float[] coord = new float[] { pp.getVx(), pp.getVy() };
        return coord;
    }

    public HashMap<String, Boolean> getPopupsVisibility()
    {
        return mapDrawer.getPopupVisibility();
    }

    public void setSelectionColor( Color color )
    {
        selectionColor = color;
        
        if ( mapDrawer != null )
        {
            mapDrawer.setSelectionColor( color );
        }
    }
}
