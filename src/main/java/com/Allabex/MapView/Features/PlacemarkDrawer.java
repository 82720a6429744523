/*
 * Draws a placemark as an icon at its projected map point, optionally growing the icon with zoom.
 * It also supplies the bounds, hit test and popup anchor the base class needs. Icon textures are
 * cached per icon id in a static map shared by all placemark drawers. setFeature must run before
 * draw, getBounds or hitTest, because it loads the icon texture and map position.
 */
package com.Allabex.MapView.Features;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.SparseArray;

import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.OffsetBitmapTexture;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkIcon;
import com.android.gallery3d.ui.GLCanvas;

import java.util.List;

class PlacemarkDrawer extends GeometryFeatureDrawer {

	/**
	 * Keyed by icon id only, so the first scale requested for an icon is the one cached and reused
	 * by later callers.
	 */
	private static SparseArray<OffsetBitmapTexture> iconTextures = new SparseArray<OffsetBitmapTexture>();

	/**
	 * Scales the icon when either factor differs from 1, filtering only when enlarging, and skips
	 * scaling that would give a side under 1px. Hotspot fractions times the final size give the
	 * draw offsets; hotspot (0.5, 1.0) on a 32x48 icon gives offsets (16, 48).
	 */
	private static OffsetBitmapTexture loadIconTexture(PlacemarkIcon icon, float xScale, float yScale) {
		OffsetBitmapTexture texture = iconTextures.get(icon.id);
		if (texture == null) {
			Bitmap bitmap = icon.createBitmap();
			if (xScale != 1.0 || yScale != 1.0) {
				float newWidth = bitmap.getWidth() * xScale;
				float newHeight = bitmap.getHeight() * yScale;
				boolean blurForUpscaling = xScale > 1.0 || yScale > 1.0;
				if ((int)newWidth > 0 && (int)newHeight > 0) {
					bitmap = Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)newHeight, blurForUpscaling);
				}
			}
			texture = new OffsetBitmapTexture(bitmap,
					(int) (icon.hotspotX * bitmap.getWidth()),
					(int) (icon.hotspotY * bitmap.getHeight()));
			iconTextures.put(icon.id, texture);
		}
		return texture;
	}

	Placemark placemark;
	private OffsetBitmapTexture iconTexture;
	private boolean scalesDynamically;
	float mapX;
	float mapY;

	/**
	 * mapRadius(1) measures the matrix's zoom. Above 0.5 the result is 1 + zoom/2, so zoom 2 gives
	 * 2; otherwise 1.
	 */
	static float computeScale(Matrix drawMatrix) {
		float scale = 1.0f;
		float scaleY = drawMatrix.mapRadius(1.0f);
		if (scaleY > 0.5) {
			scale += scaleY / 2f;
		}
		return scale;
	}

	@Override
	final float[] hitTest(Rect hitFrame, Matrix drawMatrix) {
		final Rect bounds = getBounds(drawMatrix);
		if (Rect.intersects(hitFrame, bounds)) {
			return getPoint();
		} else {
			return null;
		}
	}

	@Override
	final void setFeature(GeometryFeature feature, List<MapPoint> points, Georeferencing georef) {
		this.feature = feature;
		placemark = (Placemark) feature;
		MapPoint point = points.get(0);
		this.mapX = (float) point.x;
		this.mapY = (float) point.y;
		GLDrawerManager.getManager().addFeature(feature);
		scalesDynamically = placemark.getIcon().scaleDynamically;
		iconTexture = loadIconTexture(placemark.getIcon(), placemark.xScale, placemark.yScale);
		invalidateTexture();
		setAnchorX(iconTexture.mOffsetX);
	}

	@Override
	final void draw(GLCanvas canvas, Matrix drawMatrix) {
		float[] point = new float[] { mapX, mapY };
		drawMatrix.mapPoints(point);
		// Each frame re-anchors the popup at the scaled hotspot, so the tail follows the grown
		// icon.
		if (scalesDynamically) {
			float scale = computeScale(drawMatrix);
			this.iconTexture.draw(canvas, (int) point[0], (int) point[1], scale, scale);
			setAnchorX((int)(this.iconTexture.mOffsetX * scale));
		} else {
			try {
				this.iconTexture.draw(canvas, (int) point[0], (int) point[1]);
			}
			catch (IllegalArgumentException e) {
				// Fall back to the default icon when the icon texture cannot be drawn
				this.iconTexture = loadIconTexture(PlacemarkIcon.defaultIcon(), 1.0f, 1.0f);
				this.iconTexture.draw(canvas, (int) point[0], (int) point[1]);
				return;
			}
		}
	}

	@Override
	final Rect getBounds(Matrix drawMatrix) {
		float[] point = new float[] { mapX, mapY };
		drawMatrix.mapPoints(point);
		int offsetX, offsetY, width, height;
		final float scale = drawMatrix.mapRadius(1.0f);
		if (scalesDynamically && scale > 0.5) {
			final float constrainedScale = 1f + scale / 2f;
			offsetX = (int) (point[0] - iconTexture.mOffsetX * constrainedScale);
			offsetY = (int) (point[1] - iconTexture.mOffsetY * constrainedScale);
			width = (int) (iconTexture.getWidth() * constrainedScale);
			height = (int) (iconTexture.getHeight() * constrainedScale);
		} else {
			offsetX = (int) point[0] - iconTexture.mOffsetX;
			offsetY = (int) point[1] - iconTexture.mOffsetY;
			width = iconTexture.getWidth();
			height = iconTexture.getHeight();
		}
		return new Rect(offsetX, offsetY, width + offsetX, height + offsetY);
	}

	@Override
	final float[] getPoint() {
		return new float[] { (int) mapX, (int) mapY };
	}

	@Override
	public String toString() {
		return placemark.toString();
	}

}
