/*
 * Base class for drawing one map feature and its popup callout. Subclasses place the feature,
 * hit-test it, report its screen bounds and draw it. This class builds a bitmap callout showing
 * the feature's title, description lines, an optional thumbnail with an item-count badge, and a
 * chevron, with a pin tail pointing down at the feature. The callout texture exists only while the
 * drawer is visible and is rebuilt through invalidateTexture whenever selection or visibility
 * changes. setAnchorX moves the tail horizontally by adjusting the texture offsets. All paints and
 * dimensions are static and scaled by screen density.
 */
package com.Allabex.MapView.Features;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.util.Pair;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.OffsetBitmapTexture;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.MediaItem;
import com.Allabex.Utilities.GraphicsUtils;
import com.android.gallery3d.ui.GLCanvas;
import com.android.gallery3d.ui.Texture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

abstract class GeometryFeatureDrawer {

	private static final Paint titlePaint;
	private static final Paint bodyPaint;
	private static final Paint chevronPaint;
	private static final Paint fillPaint;
	private static final Paint selectedFillPaint;
	private static final Paint strokePaint;
	private static final Paint countPaint;
	private static final Paint badgePaint;
	/**
	 * Bounds of the chevron glyph in chevronPaint, measured once; its width is reserved in the
	 * popup width and used to right-align the chevron.
	 */
	static final Rect chevronBounds;
	/**
	 * Font ascent is negative, so "padding - titleAscent" puts the top of the title text about one
	 * padding below the popup top.
	 */
	static final float titleAscent;
	static final float bodyAscent;
	static final float unitPx = 1.0f * GraphicsUtils.SCREEN_DENSITY;
	static final float padding = 16.0f * GraphicsUtils.SCREEN_DENSITY;
	static final float halfPadding = padding / 2.0f;
	static final float pinTail = padding;
	static final float titleTextSize = 16.0f * GraphicsUtils.SCREEN_DENSITY;
	static final float bodyTextSize = 0.75f * titleTextSize;
	static final float lineSpacing = titleTextSize * 0.25f;
	/**
	 * Base popup height. createPopupTexture sizes the bitmap to this plus the height of any
	 * description lines after the first.
	 */
	static final float popupHeight = pinTail + titleTextSize + padding * 2f + unitPx * 2f;
	static final float thumbLeft = halfPadding + unitPx;
	static final float thumbSize = 32.0f * GraphicsUtils.SCREEN_DENSITY;
	static final float badgeRadius = 8.0f * GraphicsUtils.SCREEN_DENSITY;
	static final float badgeOffset = thumbSize - 6.0f * GraphicsUtils.SCREEN_DENSITY;
	static final float countTextSize = 10.0f * GraphicsUtils.SCREEN_DENSITY;

	static {
		titlePaint = new Paint();
		titlePaint.setColor(0xff000000);
		titlePaint.setAntiAlias(true);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		titlePaint.setTextSize(titleTextSize);
		titleAscent = titlePaint.getFontMetrics().ascent;
		bodyPaint = new Paint(titlePaint);
		bodyPaint.setTypeface(Typeface.DEFAULT);
		bodyPaint.setTextSize(bodyTextSize);
		bodyAscent = bodyPaint.getFontMetrics().ascent;
		chevronPaint = new Paint(titlePaint);
		chevronPaint.setColor(0xff888888);
		chevronBounds = new Rect();
		chevronPaint.getTextBounds("\u3009", 0, 1, chevronBounds);
		fillPaint = new Paint();
		fillPaint.setColor(0xffffffff);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		selectedFillPaint = new Paint();
		selectedFillPaint.setColor(0xffcccccc);
		selectedFillPaint.setStyle(Paint.Style.FILL);
		selectedFillPaint.setAntiAlias(true);
		strokePaint = new Paint();
		strokePaint.setColor(0xff888888);
		strokePaint.setStrokeWidth(unitPx);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		countPaint = new Paint();
		countPaint.setColor(0xffffffff);
		countPaint.setAntiAlias(true);
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);
		countPaint.setTextSize(countTextSize);
		badgePaint = new Paint();
		badgePaint.setColor(0xff00b5f8);
		badgePaint.setStyle(Paint.Style.FILL);
		badgePaint.setAntiAlias(true);
	}
	/**
	 * Set by subclasses in setFeature; the title, description, thumbnail and id are all read from
	 * it.
	 */
	protected GeometryFeature feature = null;
	/**
	 * Anchor position used to shift the popup horizontally; the texture's x offset is half its
	 * width minus this value. offsetY is always set to 0, so the bitmap's bottom edge, the tail
	 * tip, lines up with the anchor vertically.
	 */
	private int offsetX;
	private int offsetY;
	private boolean selected = false;
	/**
	 * Popup bitmap, null until built and while hidden; read and written through the synchronized
	 * getter and setter.
	 */
	private OffsetBitmapTexture texture = null;
	private boolean visible = false;
	boolean needsRedraw = false;

	/**
	 * With no anchor yet, offsetX starts at minus one unit; for example -2 at density 2.
	 */
	protected GeometryFeatureDrawer() {
		setAnchorX(0);
	}

	abstract float[] hitTest(Rect hitFrame, Matrix drawMatrix);

	abstract void setFeature(GeometryFeature feature, List<MapPoint> points, Georeferencing georef);

	abstract void draw(GLCanvas canvas, Matrix drawMatrix);

	abstract Rect getBounds(Matrix drawMatrix);

	abstract float[] getPoint();

	/**
	 * The texture must be cleared first, because createPopupTexture returns early when a texture
	 * already exists. It is rebuilt only when visible, so hidden drawers keep no bitmap.
	 */
	final void invalidateTexture() {
		texture = null;
		if (visible) {
			createPopupTexture();
		}
	}

	/**
	 * Number of media items attached to the feature and the first item's thumbnail file.
	 */
	static class ImageThumbnailDetails {
		int itemCount;
		File thumbnailFile;

		ImageThumbnailDetails(int itemCount, File thumbnailFile) {
			this.itemCount = itemCount;
			this.thumbnailFile = thumbnailFile;
		}
	}

	/**
	 * Long text is cut to maxLength - 3 characters, trimmed, and given "..."; a 60-character title
	 * with maxLength 50 keeps its first 47 characters. Null passes through unchanged, and
	 * maxLength must be at least 3.
	 */
	private static String truncateText(String text, int maxLength) {
		if (text != null && text.length() > maxLength) {
			text = text.substring(0, maxLength - 3).trim() + "...";
		}
		return text;
	}

	/**
	 * Does nothing when a texture already exists or there is no title, description or media item
	 * to show; in that case the popup stays null and is not drawn.
	 */
	private void createPopupTexture() {
		OffsetBitmapTexture texture = getTexture();
		String title = getTitle();
		List<String> description = getDescription();
		ImageThumbnailDetails thumbDetails = getThumbnailDetails();
		boolean hasTitle = title != null && !title.equals("");
		boolean hasDescription = description != null && description.size() != 0;
		boolean hasImage = thumbDetails != null;
		if (texture == null && (hasTitle || hasDescription || hasImage)) {
			String titleStr;
			if (title == null) {
				titleStr = "";
			} else {
				titleStr = truncateText(title, 50);
			}
			// Lines are shortened in place in the list the feature returned, so that list must
			// support set.
			if (hasDescription) {
				for (int i = 0; i < description.size(); i++) {
					String line = description.get(i);
					description.set(i, truncateText(line, 75));
				}
			}
			Rect titleBounds = new Rect();
			titlePaint.getTextBounds(titleStr, 0, titleStr.length(), titleBounds);
			// The text column is as wide as the widest of the title and the body lines.
			int textWidth = titleBounds.width();
			ArrayList<Pair<String, Rect>> bodyLines = new ArrayList<Pair<String, Rect>>();
			if (hasDescription) {
				for (String line : description) {
					Rect bounds = new Rect();
					bodyPaint.getTextBounds(line, 0, line.length(), bounds);
					if (bounds.width() > textWidth) {
						textWidth = bounds.width();
					}
					bodyLines.add(new Pair<String, Rect>(line, bounds));
				}
			}
			Bitmap thumbBitmap;
			if (thumbDetails == null || thumbDetails.thumbnailFile == null) {
				thumbBitmap = null;
			} else {
				thumbBitmap = BitmapFactory.decodeFile(thumbDetails.thumbnailFile.getAbsolutePath());
			}
			// Adds text, chevron, one padding on each side, a half-padding gap before the chevron,
			// and a one-unit border on each edge. At density 1, a 100px title with a 10px chevron
			// gives 100+10+32+8+2 = 152.
			float totalWidth = textWidth + chevronBounds.width() + padding * 2f + halfPadding + unitPx * 2f;
			float bodyHeight = 0f;
			if (hasDescription) {
				// The first body line adds no height, because popupHeight already reserves a text
				// row and the title moves up half a padding when there is a description.
				for (int i = 1; i < bodyLines.size(); i++) {
					bodyHeight += bodyLines.get(i).second.height();
				}
			}
			float totalHeight = popupHeight + bodyHeight;
			if (thumbBitmap != null) {
				totalWidth += thumbSize;
			}
			int intWidth = (int) totalWidth;
			int intHeight = (int) totalHeight;
			// Rejects empty sizes and bitmaps over two million pixels; the method returns with no
			// texture.
			if (intWidth <= 0 || intHeight <= 0 || (intHeight * intWidth) > 2000000) {
				Log.e("FeatureDrawer", String.format("Error in createPopupTexture intWidth=%d intHeight=%d totalWidt=%f totalHeight=%f PADDING=%f", intWidth, intHeight, totalWidth, totalHeight, padding));
				return;
			}
			Bitmap popupTexture;
			try {
				popupTexture = Bitmap.createBitmap(intWidth, intHeight, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				Log.e("FeatureDrawer", "OOM creating popup texture, aborting");
				return;
			}
			Canvas canvas = new Canvas(popupTexture);
			float left = unitPx;
			float top = unitPx;
			float right = totalWidth - unitPx;
			// The box ends pinTail above the bitmap bottom, and the tail fills the strip below it.
			float bottom = totalHeight - pinTail - unitPx;
			// Outlines the box with a triangular tail. The tail's base is pinTail wide and
			// centred, and its tip sits one unit above the bottom centre.
			Path path = new Path();
			path.moveTo(left, top);
			path.lineTo(right, top);
			path.lineTo(right, bottom);
			path.lineTo((totalWidth + pinTail) / 2f, bottom);
			path.lineTo(totalWidth / 2f, totalHeight - unitPx);
			path.lineTo((totalWidth - pinTail) / 2f, bottom);
			path.lineTo(left, bottom);
			path.lineTo(left, top);
			// Fill first, then stroke, so the outline is drawn on top.
			canvas.drawPath(path, selected ? selectedFillPaint : fillPaint);
			canvas.drawPath(path, strokePaint);
			float x;
			float baseline;
			if (thumbBitmap == null) {
				x = padding;
				baseline = padding - titleAscent;
			} else {
				// Centres the thumbnail vertically within the box, excluding the tail.
				float thumbTop = (totalHeight - pinTail - thumbSize) / 2f;
				canvas.drawBitmap(thumbBitmap,
						new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight()),
						new RectF(thumbLeft, thumbTop, thumbLeft + thumbSize, thumbTop + thumbSize),
						null);
				// The badge appears only for more than one item. Its centre is badgeOffset from
				// the thumbnail's top-left corner, near the bottom-right. The count is centred on
				// it by its text bounds, subtracting rect.bottom to correct for descent.
				if (thumbDetails != null && thumbDetails.itemCount > 1) {
					canvas.drawCircle(
							thumbLeft + badgeOffset,
							thumbTop + badgeOffset,
							badgeRadius,
							badgePaint);
					String count = String.valueOf(thumbDetails.itemCount);
					Rect rect = new Rect();
					countPaint.getTextBounds(count, 0, count.length(), rect);
					canvas.drawText(
								count,
								thumbLeft + badgeOffset - (rect.width() / 2f),
								thumbTop + badgeOffset + (rect.height() / 2f) - rect.bottom,
								countPaint);
				}
				x = thumbLeft + thumbSize + halfPadding;
				baseline = padding - titleAscent;
			}
			if (hasDescription) {
				// With a description, the title moves up half a padding. Each body line's top sits
				// lineSpacing below the running baseline, and the baseline then advances by that
				// line's height plus lineSpacing.
				baseline -= padding / 2f;
				canvas.drawText(titleStr, x, baseline, titlePaint);
				for (Pair<String, Rect> pair : bodyLines) {
					canvas.drawText(pair.first, x, baseline + lineSpacing - bodyAscent, bodyPaint);
					baseline += pair.second.height() + lineSpacing;
				}
			} else {
				canvas.drawText(titleStr, x, baseline, titlePaint);
			}
			float chevronX = totalWidth - chevronBounds.width() - padding;
			// Baseline that roughly centres the chevron vertically in the box.
			float chevronY = (bottom - titleAscent - top) / 2f;
			canvas.drawText("\u3009", chevronX, chevronY, chevronPaint);
			// Half the width minus offsetX puts the tail at the anchor horizontally. The full
			// height puts the tail tip at the anchor vertically.
			setTexture(new OffsetBitmapTexture(popupTexture, intWidth / 2 - offsetX, intHeight
					- offsetY));
		}
	}

	/**
	 * Updates an existing texture's offsets in place, so moving the anchor needs no rebuild. At
	 * unit 1, x=10 gives offsetX 9, and a 152-wide texture gets mOffsetX 76-9 = 67.
	 */
	final void setAnchorX(int x) {
		offsetX = x - (int) unitPx;
		offsetY = 0;
		if (texture != null) {
			texture.mOffsetX = texture.getWidth() / 2 - offsetX;
			texture.mOffsetY = texture.getHeight() - offsetY;
		}
	}

	final void setSelected(boolean selected) {
		if (selected != this.selected) {
			this.selected = selected;
			invalidateTexture();
		}
	}

	final synchronized OffsetBitmapTexture getTexture() {
		return texture;
	}

	private synchronized void setTexture(OffsetBitmapTexture texture) {
		this.texture = texture;
	}

	/**
	 * Returns the popup body in screen coordinates, excluding the tail: it ends pinTail above the
	 * feature's top and is shifted sideways by offsetX. Returns null while hidden or before a
	 * texture exists.
	 */
	final synchronized Rect getPopupBounds(Matrix drawMatrix) {
		if (!visible || texture == null) {
			return null;
		}
		Rect bounds = getBounds(drawMatrix);
		int left = bounds.left - texture.getWidth() / 2 + offsetX;
		int right = left + texture.getWidth();
		int top = bounds.top - texture.getHeight();
		int bottom = bounds.top - (int) pinTail;
		return new Rect(left, top, right, bottom);
	}

	final synchronized boolean isVisible() {
		return visible;
	}

	/**
	 * Showing the drawer builds the popup and hiding it drops the popup; repeating the current
	 * state does nothing.
	 */
	synchronized void setVisible(boolean visible, float[] point) {
		if (this.visible != visible) {
			this.visible = visible;
			invalidateTexture();
		}
	}

	/**
	 * Draws at the top-left of the feature's bounds; where the popup lands relative to that point
	 * depends on the offsets set when the texture was built and by setAnchorX.
	 */
	void drawPopup(GLCanvas canvas, Matrix drawMatrix) {
		final Texture texture = getTexture();
		if (texture != null) {
			Rect bounds = getBounds(drawMatrix);
			texture.draw(canvas, bounds.left, bounds.top);
		}
	}

	private String getTitle() {
		String title = null;
		if (feature != null) {
			title = feature.title;
		}
		return title;
	}

	/**
	 * Only MapFeatureGeometry features provide description lines, fetched with the application
	 * context.
	 */
	private List<String> getDescription() {
		List<String> description = null;
		if (feature != null && feature instanceof MapFeatureGeometry) {
			description = ((MapFeatureGeometry)feature).getDescription(AllabexMaps.getAppContext());
		}
		return description;
	}

	/**
	 * Counts all media items for the feature but uses only the first one's thumbnail; returns null
	 * when there are none.
	 */
	private ImageThumbnailDetails getThumbnailDetails() {
		if (feature != null) {
			List<MediaItem> items = MediaItem.getMediaItemsForGeometryFeature(feature.geometryFeatureId);
			if (items != null && items.size() > 0) {
				return new ImageThumbnailDetails(items.size(), items.get(0).getThumbnailFile());
			}
		}
		return null;
	}

	/**
	 * Requires setFeature to have run; otherwise feature is null.
	 */
	final UUID getFeatureId() {
		return feature.geometryFeatureId;
	}
}
