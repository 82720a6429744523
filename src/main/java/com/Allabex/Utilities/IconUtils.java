/*
 * Builds an icon by drawing a base bitmap, optionally color-filtered, and then stacking overlay
 * bitmaps on top of it. IconBuilder collects the base bitmap, the filter and an ordered list of
 * IconOverlay settings, and create() hands them to the private constructor. compositeIcons() then
 * paints them onto a fresh bitmap. Each call returns a new bitmap, so the same instance can be
 * composited more than once.
 */
package com.Allabex.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.Allabex.UI.TintUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Composites overlay icons onto a base icon.
 */
public class IconUtils {
	/**
	 * Each value names a vertical and a horizontal anchor inside the base bitmap. The middle
	 * values center horizontally around hotspotX, and eCenter also centers vertically around
	 * hotspotY.
	 */
	public enum EIconPosition {
		eTopLeft,
		eTopRight,
		eBottomLeft,
		eBottomRight,
		eTopMiddle,
		eBottomMiddle,
		eCenter,
	}

	public static final float DEFAULT_SCALE = 0.5f;
	public static final int DEFAULT_ALPHA = 192; // 0-255 where 0 is transparent
	private static final EIconPosition defaultPosition = EIconPosition.eTopLeft;
	/**
	 * At 0.5, the midpoint of the scaled overlay lands on the midpoint of the base for the
	 * centered positions.
	 */
	public static final float DEFAULT_HOTSPOT = 0.5f;	// By default we place the center of the image by default.

	/**
	 * Holds the settings for one overlay. The field initializers are overwritten, because the only
	 * constructor assigns every field.
	 */
	static class IconOverlay {
		Bitmap icon;
		float scale = DEFAULT_SCALE;
		int alpha = DEFAULT_ALPHA; // 0-255 where 0 is transparent
		EIconPosition position = defaultPosition;
		float hotspotX = DEFAULT_HOTSPOT;	// 1.0 is the full scaled width of the image. 0.0 is top left. Only affects eTopMiddle, eBottomMiddle and eCenter positions.
		float hotspotY = DEFAULT_HOTSPOT;	// 1.0 is the full scaled height of the image. 0.0 is top left. Only affects the eCenter position.

		/**
		 * @param bitmapIn The Bitmap
		 */
		public IconOverlay(Bitmap bitmapIn, float scaleIn, int alphaIn, EIconPosition positionIn, float hotspotXIn, float hotspotYIn) {
			icon = bitmapIn;
			scale = scaleIn;
			alpha = alphaIn;
			position = positionIn;
			hotspotX = hotspotXIn;
			hotspotY = hotspotYIn;
		}
	}

	/**
	 * Overlays are drawn in list order, so a later entry paints over an earlier one where they
	 * overlap.
	 */
	private List<IconOverlay> overlays = new ArrayList<IconOverlay>();
	private ColorFilter colorFilter = null;
	private Bitmap baseBitmap;

	/**
	 * The overlays list is the builder's own list, not a copy, so overlays added through the same
	 * builder after create() also appear in later composites.
	 */
	private IconUtils(Bitmap baseBitmap, List<IconOverlay> overlays, ColorFilter colorFilter) {
		this.baseBitmap = baseBitmap;
		this.overlays = overlays;
		this.colorFilter = colorFilter;
	}

	/**
	 * The result has the base bitmap's width, height and config. The base is drawn unscaled with
	 * anti-aliasing, filtering and dithering off, so its pixels are copied as they are. The color
	 * filter applies only to the base and never to the overlays.
	 */
	public Bitmap compositeIcons()
	{
		Bitmap iconOverlay = Bitmap.createBitmap(this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), this.baseBitmap.getConfig());

		Canvas overlayCanvas = new Canvas(iconOverlay);
		Paint imgPaint = new Paint(); 
		imgPaint.setAntiAlias(false);
		imgPaint.setFilterBitmap(false);
		imgPaint.setDither(false);
		if (colorFilter != null) {
			imgPaint.setColorFilter(colorFilter);
		}
		// The base is drawn first so that every overlay ends up on top of it.
		overlayCanvas.drawBitmap(baseBitmap,  new Matrix(), imgPaint);

		for (int iOverlay = 0; iOverlay < overlays.size(); iOverlay++) {
			IconOverlay thisOverlay = overlays.get(iOverlay);
			Matrix overlayMatrix = new Matrix();

			// Calculate some locations, taking the scaling into account.
			float scaledWidth = thisOverlay.icon.getWidth() * thisOverlay.scale;
			int overlayIconX = 0; //default to left justified
			switch (thisOverlay.position) {
				case eTopLeft:
				case eBottomLeft:
				default:
					overlayIconX = 0;
					break;

				case eTopRight:
				case eBottomRight:
					// Right-justifies the overlay. Example: a base 48 wide and an overlay 32 wide
					// at scale 0.5 give scaledWidth 16, so x = 48 - 16 = 32 and the overlay's
					// right edge meets the base's right edge.
					overlayIconX = baseBitmap.getWidth() - (int) scaledWidth;
					break;

				case eTopMiddle:
				case eBottomMiddle:
				case eCenter:
					// Example: a base 48 wide, scaledWidth 16 and hotspotX 0.5 give x = 24 - 8 =
					// 16, which centers the overlay. With hotspotX 0 the overlay's left edge sits
					// at the midpoint instead.
					overlayIconX = baseBitmap.getWidth() / 2 - (int) (scaledWidth * thisOverlay.hotspotX);
					break;
			}

			float scaledHeight = thisOverlay.icon.getHeight() * thisOverlay.scale;
			int overlayIconY = 0; //default to top justified
			switch (thisOverlay.position) {
				case eTopLeft:
				case eTopRight:
				case eTopMiddle:
				default:
					overlayIconY = 0;
					break;

				case eBottomLeft:
				case eBottomRight:
				case eBottomMiddle:
					// Bottom-justifies the overlay by subtracting its scaled height, truncated to
					// whole pixels, from the base height.
					overlayIconY = baseBitmap.getHeight() - (int) scaledHeight;
					break;

				case eCenter:
					overlayIconY = baseBitmap.getHeight() / 2 - (int) (scaledHeight * thisOverlay.hotspotY);
					break;
			}

			// Pre-translating and then pre-scaling makes the matrix scale the icon about its own
			// top-left corner first and then move it. The offsets therefore stay in unscaled base
			// pixels.
			overlayMatrix.preTranslate(overlayIconX, overlayIconY);
			overlayMatrix.preScale(thisOverlay.scale, thisOverlay.scale);

			Paint alphaPaint = new Paint(); 
			alphaPaint.setAlpha(thisOverlay.alpha);
			// Filtering is on here, unlike for the base, so that the scaled overlay is resampled
			// smoothly.
			alphaPaint.setFilterBitmap(true);

			overlayCanvas.drawBitmap(thisOverlay.icon, overlayMatrix, alphaPaint);
		}

		return iconOverlay;
	}

	public static class IconBuilder {

		private List<IconOverlay> overlays = new ArrayList<IconOverlay>();
		private Bitmap baseBitmap;
		private ColorFilter targetColorFilter = null;

		/**
		 * A null target starts the builder with no overlays.
		 */
		public IconBuilder(Bitmap baseBitmap, IconOverlay target) {
			this.baseBitmap = baseBitmap;
			if (target != null) {
				overlays.add(target);
			}
		}

		public IconBuilder(Bitmap baseBitmap) {
			this(baseBitmap, null);
		}

		/**
		 * The decoded resource becomes the base, and compositeIcons needs a non-null base bitmap
		 * to read its size.
		 */
		public IconBuilder(int baseImageID, Context context) {
			this(BitmapFactory.decodeResource(context.getResources(), baseImageID), null);
		}

		public IconBuilder addOverlayIcon(Bitmap overlayBitmap, float scale, int alpha, EIconPosition position) {
			IconOverlay iconOverlay = new IconOverlay(overlayBitmap, scale, alpha, position, DEFAULT_HOTSPOT, DEFAULT_HOTSPOT);
			overlays.add(iconOverlay);

			return this;
		}

		/**
		 * Uses DEFAULT_ALPHA and the top-left position.
		 */
		public IconBuilder addOverlayIcon(int overlayIconID, Context context, float scale) {
			Bitmap overlayBitmap = BitmapFactory.decodeResource(context.getResources(), overlayIconID);

			return addOverlayIcon(overlayBitmap, scale, DEFAULT_ALPHA, defaultPosition);
		}

		public IconBuilder addOverlayIcon(int overlayIconID, Context context, float scale, EIconPosition position) {
			Bitmap overlayBitmap = BitmapFactory.decodeResource(context.getResources(), overlayIconID);

			return addOverlayIcon(overlayBitmap, scale, DEFAULT_ALPHA, position);
		}

		public IconBuilder addOverlayIcon(int overlayIconID, Context context, float scale, int alpha, EIconPosition position) {
			Bitmap overlayBitmap = BitmapFactory.decodeResource(context.getResources(), overlayIconID);

			return addOverlayIcon(overlayBitmap, scale, alpha, position);
		}

		public IconBuilder addOverlayIcon(Bitmap overlayBitmap, float scale) {

			return addOverlayIcon(overlayBitmap, scale, DEFAULT_ALPHA, defaultPosition);
		}

		public IconBuilder addOverlayIcon(Bitmap overlayBitmap, float scale, EIconPosition position) {

			return addOverlayIcon(overlayBitmap, scale, DEFAULT_ALPHA, position);		
		}

		/**
		 * This is the only overload that sets the hotspots. Every other overload uses
		 * DEFAULT_HOTSPOT for both.
		 */
		public IconBuilder addOverlayIcon(Bitmap overlayBitmap, float scale, int alpha, EIconPosition position, float hotspotX, float hotspotY) {
			IconOverlay iconOverlay = new IconOverlay(overlayBitmap, scale, alpha, position, hotspotX, hotspotY);
			overlays.add(iconOverlay);

			return this;
		}		

		/**
		 * The filter tints only the base bitmap, not the overlays.
		 */
		public IconBuilder setTargetIconColor(ColorFilter colorFilter)
		{
			this.targetColorFilter  = colorFilter;
			return this;
		}
		
		public IconBuilder setTargetIconColor(int colorId, Context context)
		{
			return setTargetIconColor(TintUtilities.getIconColorFilterById(colorId, context));
		}
		

		public IconUtils create() {
			
			return new IconUtils(baseBitmap, overlays, targetColorFilter);
		}
	}
}
