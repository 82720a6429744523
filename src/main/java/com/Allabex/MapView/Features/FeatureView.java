package com.Allabex.MapView.Features;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.android.gallery3d.ui.GLCanvas;
import com.android.gallery3d.ui.GLView;
import com.android.gallery3d.ui.PositionController;

import java.util.List;

/**
 * This will display the geometry features as a layer in the Map View
 */
class FeatureView extends GLView
{
	private PositionController root;

	// Layout bounds used for clipping
	private Rect bounds = new Rect();
	/**
	 * Layout replaces the Rect under the lock instead of mutating it, so render always reads a
	 * complete one.
	 */
	private Rect pendingBounds = null;

	public FeatureView(PositionController root)
	{
		this.root = root;
	}

	synchronized private void setBounds(Rect newBounds)
	{
		bounds = newBounds;
	}

	synchronized private Rect getBounds()
	{
		return bounds;
	}

	@Override
	@SuppressLint("DrawAllocation")
	public final void onLayout(boolean changeSize, int l, int t, int r, int b)
	{
		setBounds( new Rect(l, t, r, b) );
	}

	@Override
	public final void render(GLCanvas canvas)
	{
		// Nothing is drawn until root yields a matrix.
		final Matrix matrix = root.getMatrix();
		if ( matrix == null )
			return;

		final Rect clipRect = getBounds();

		// Draw the features not handled by the GL map drawer, then the popups
		List<GeometryFeatureDrawer> drawers = FeatureViewState.instance.getDrawers();

		// GLDrawer features are rendered by the GL map drawer, so only other drawers are drawn
		// here, and only when they are not awaiting redraw and intersect the layout bounds.
		for ( GeometryFeatureDrawer gr : drawers )
			if ( !(gr instanceof GLDrawer) && !gr.needsRedraw && Rect.intersects( gr.getBounds( matrix ), clipRect ) )
				gr.draw( canvas, matrix );

		// Popups are drawn in a second pass so they sit above every feature.
		for ( GeometryFeatureDrawer gr : drawers )
			if ( !gr.needsRedraw && gr.isVisible() )
				gr.drawPopup( canvas, matrix );
	}
}
