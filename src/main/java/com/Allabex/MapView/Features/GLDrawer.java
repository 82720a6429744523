/*
 * Represents a feature that the native GL map drawer renders, so draw does nothing and only the
 * popup texture is drawn here. setFeature registers the feature with GLDrawerManager. Locations
 * come from the manager's popup positions, and hitTest returns null.
 */
package com.Allabex.MapView.Features;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapPoint;
import com.Allabex.Model.GeometryFeature;
import com.android.gallery3d.ui.GLCanvas;
import com.android.gallery3d.ui.Texture;

import java.util.List;

/**
 * Drawer for features rendered by the GL map drawer; only draws their popups itself
 */
class GLDrawer extends GeometryFeatureDrawer
{
	/**
	 * A map-space point, since drawPopup maps it through mapToView. It is set by setVisible and
	 * filled lazily from getPoint when null.
	 */
	private float[] screenPosition = null;
	
	@Override
	final synchronized void setFeature(GeometryFeature geomFeat, List<MapPoint> worldPoints, Georeferencing geo )
	{	
		feature = geomFeat;
		
		invalidateTexture();
		setAnchorX( 0 );
		
		// setGeoRef recreates the native drawer after a reset. Without it, addFeature would return
		// silently with no drawer to add to.
		GLDrawerManager.getManager().setGeoRef( geo );
	
		GLDrawerManager.getManager().addFeature( geomFeat );
	}

	@Override
	final synchronized void draw(GLCanvas canvas, Matrix matrix )
	{
	}
	
	@Override
	final Rect getBounds(Matrix matrix )
	{
		// Without a popup location the result is (-1,-1,-1,-1). Otherwise it is a zero-size
		// rectangle at the popup point, mapped to the screen.
		float[] p = GLDrawerManager.getManager().getLocation( feature );
		if ( p == null )
			return new Rect( -1, -1, -1, -1 );
		
		float x = p[ 0 ];
		float y = p[ 1 ];
		
		RectF r = new RectF( x, y, x, y );
		RectF screenRect = new RectF();
		matrix.mapRect( screenRect, r );
		
		Rect bounds = new Rect();
		screenRect.round( bounds );
		
		return bounds;
	}
	
	@Override
	final float[] hitTest(Rect regionMapCoords, Matrix mapToView )
	{
		return null;
	}

	@Override
	final float[] getPoint()
	{
		return GLDrawerManager.getManager().getLocation( feature );
	}
	
	@Override
	final synchronized void setVisible( boolean visible, float[] screenPos )
	{
		screenPosition = screenPos;
		super.setVisible( visible, screenPosition );
	}

	@Override
	final void drawPopup(GLCanvas canvas, Matrix mapToView)
	{
		invalidateTexture();
		
		Texture texture = getTexture();
		
		if ( texture != null )
		{
			if ( screenPosition == null )
			{
				screenPosition = getPoint();
				if ( screenPosition == null )
					return;
			}
			// Mapping a clone keeps the stored map point unchanged. Example: (100, 50) under a
			// scale-2 matrix is drawn at (200, 100).
			final float[] newPt = screenPosition.clone();
			
			mapToView.mapPoints(newPt);
			texture.draw( canvas, Math.round( newPt[ 0 ] ), Math.round( newPt[ 1 ] ) );
		}
	}

    public void removeInMapDrawer()
    {
        GLDrawerManager.getManager().removeFeature( feature );
    }
}
