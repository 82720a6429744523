/*
 * Builds small square bitmaps for map features and whole maps. Placemarks get their icon scaled
 * onto a background colour, polygons get a fixed five-point shape filled and outlined in the
 * feature's colours, and other geometry gets a horizontal line. Map thumbnails are decoded from
 * the map's thumbnail file. A larger screen nail is loaded from the map data manager's backup
 * image and cached for the last map requested, and that cache lives on the single shared instance
 * returned by instance(). createCroppedThumbnail decodes an image file with downsampling before
 * cropping it.
 */
package com.Allabex.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.AllabexMaps;
import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.GeometryFeature;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapDataManager;
import com.Allabex.Model.MapFeatureGeometry;
import com.Allabex.Model.Placemark;
import com.Allabex.R;

import java.io.File;
import java.util.UUID;

public class ThumbnailManager
{

	/**
	 * Pixel value of 10 dp at the device density; getThumbnail casts it to int before passing it
	 * to getLineThumbnail.
	 */
	private static final float lineInset = 10 * GraphicsUtils.SCREEN_DENSITY;
	private static final float thumbnailMargin = 10 * GraphicsUtils.SCREEN_DENSITY;
	/**
	 * Five x,y pairs on a 32-unit grid, joined in order to form the outline drawn for polygon
	 * thumbnails.
	 */
	private static final float[] polygonShapeUnits =
	{ 23.232876f, 25.643835f, 5.917808f, 21.698630f, 5.260274f, 11.616438f, 16.000000f, 6.3561645f, 27.397260f,
	        9.424658f };

	/**
	 * Multiplies every coordinate by size/32, so size 64 turns the first pair (23.23, 25.64) into
	 * (46.47, 51.29); the result always has 10 entries, matching the five pairs.
	 */
	private static float[] scaleShape(float size)
	{
		float[] ret = new float[10];
		final float scale = size / 32f;
		for (int i = 0; i < polygonShapeUnits.length; i++)
		{
			ret[i] = polygonShapeUnits[i] * scale;
		}
		return ret;
	}

	private static ThumbnailManager sInstance = null;

	/**
	 * Creates the shared instance on the first call, so every caller shares the one screen-nail
	 * cache.
	 */
	public static ThumbnailManager instance()
	{
		// NOTE: Not thread safe.
		if (null == sInstance)
		{
			sInstance = new ThumbnailManager();
		}
		return sInstance;
	}

	private ThumbnailManager()
	{

	}

	// / This function creates a thumbnail bitmap for the folder item given as
	// argument.
	public Bitmap getThumbnail(Context context, GeometryFeature folderItem)
	{
		// The icon is mapped from its own bounds into the square inset by thumbnailMargin on every
		// side.
		if (folderItem instanceof Placemark)
		{
			// / Return the placemark icon scaled to fit the size of the
			// thumbnail.
			Placemark placemark = (Placemark) folderItem;
			if (null == placemark)
			{
				return null;
			}
			Bitmap sourceIconBitmap = placemark.getIcon().createBitmap();
			RectF srcRect = new RectF(0, 0, sourceIconBitmap.getWidth(), sourceIconBitmap.getHeight());
			RectF dstRect = new RectF(thumbnailMargin, thumbnailMargin, GraphicsUtils.THUMBNAIL_SIZE - thumbnailMargin,
			        GraphicsUtils.THUMBNAIL_SIZE - thumbnailMargin);

			Matrix m = new Matrix();
			// CENTER keeps the aspect ratio and centres the result, e.g. a 20x40 icon going into a
			// 60x60 destination scales by 1.5 to 30x60 with 15 px free on each side.
			m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);

			Bitmap thumbnail = Bitmap.createBitmap(GraphicsUtils.THUMBNAIL_SIZE, GraphicsUtils.THUMBNAIL_SIZE,
			        Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(thumbnail);

			// / Set the background color, and let the icon scale on top of it.
			canvas.drawColor(ContextCompat.getColor(context, R.color.AllabexMapsThumbnailBackground));
			// The matrix is set after drawColor, so the background fills the whole bitmap unscaled
			// and only the icon is transformed.
			canvas.setMatrix(m);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			// Drawing into srcRect, the icon's own bounds, leaves all scaling and placement to the
			// matrix.
			canvas.drawBitmap(sourceIconBitmap, null, srcRect, paint);
			return thumbnail;
		} else
		{
			// Polygons get the shape thumbnail, any other MapFeatureGeometry gets a line, and
			// every other feature type returns null.
			if (folderItem instanceof MapFeatureGeometry)
			{
				MapFeatureGeometry drawableFolderItem = (MapFeatureGeometry) folderItem;

				if (drawableFolderItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemPolygon)
				{
					return getPolygonThumbnail(context, drawableFolderItem);
				} else
				{
					// / Draw a line in the color of the folder item.
					float width = GuiUtils.dpToPixels(drawableFolderItem.getStrokeWidth(), context);
					// The stroke width is converted from dp to pixels first, because
					// getLineThumbnail takes pixels.
					return getLineThumbnail(context, drawableFolderItem.getColor(), width,
					        GraphicsUtils.THUMBNAIL_SIZE, (int) lineInset);
				}
			}
		}
		return null;
	}

	/**
	 * Fills a square of thumbnailSize with the background, then draws a horizontal line through
	 * the middle, inset from both ends. The stroke is twice the given width, and a width of zero
	 * or less leaves only the background. For example, size 100, inset 10 and width 3 give a line
	 * from (10,50) to (90,50) that is 6 px thick.
	 */
	public Bitmap getLineThumbnail(Context context, int color, float width, float thumbnailSize, float thumbnailInset)
	{
		Bitmap b = Bitmap.createBitmap(((int) thumbnailSize), (int) thumbnailSize, Bitmap.Config.ARGB_8888);
		Canvas thumbnailCanvas = new Canvas(b);
		thumbnailCanvas.drawColor(ContextCompat.getColor(context, R.color.AllabexMapsThumbnailBackground));
		if (width > 0)
		{
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setStrokeWidth(width * 2f);
			paint.setStyle(Paint.Style.STROKE);
			thumbnailCanvas.drawLine(thumbnailInset, thumbnailSize / 2f, thumbnailSize - thumbnailInset, thumbnailSize
			        / 2f, paint);
		}
		return b;
	}

	/**
	 * A null or unparseable colour string leaves that colour null, which makes the other overload
	 * skip the fill or the outline; the stroke width is passed on in dp.
	 */
	public Bitmap getPolygonThumbnail(Context context, MapFeatureGeometry drawableFolderItem)
	{
		// / Draw a polygon with outline and fill in the color of the folder
		// item.
		Integer borderColor = null;
		Integer fillColor = null;
		try
		{
			// Color.parseColor throws IllegalArgumentException for strings it cannot read; the
			// catch keeps borderColor null.
			borderColor = drawableFolderItem.colorString != null ? Color.parseColor(drawableFolderItem.colorString)
			        : null;
		} catch (IllegalArgumentException e)
		{
		}
		try
		{
			fillColor = drawableFolderItem.fillColorString != null ? Color
			        .parseColor(drawableFolderItem.fillColorString) : null;
		} catch (IllegalArgumentException e)
		{
		}
		return getPolygonThumbnail(context, borderColor, fillColor, drawableFolderItem.strokeWidth,
		        GraphicsUtils.THUMBNAIL_SIZE);
	}

	/**
	 * Fills the scaled shape before stroking it, so the outline lies on top of the fill. The fill
	 * is drawn only when fillColor is non-null. The outline is drawn only when borderColor is
	 * non-null and the border width, converted from dp to pixels, is positive.
	 */
	public Bitmap getPolygonThumbnail(Context context, Integer borderColor, Integer fillColor, float borderWidth,
	        float thumbnailSize)
	{
		Bitmap b = Bitmap.createBitmap(((int) thumbnailSize), (int) thumbnailSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);

		canvas.drawColor(ContextCompat.getColor(context, R.color.AllabexMapsThumbnailBackground));

		Path p = new Path();
		float[] a_shape = scaleShape(thumbnailSize);
		p.moveTo(a_shape[0], a_shape[1]);
		// Adds the other four vertices (indices 2 to 9); close() then joins the last one back to
		// the first.
		for (int i = 2; i < 10; i += 2)
		{
			p.lineTo(a_shape[i], a_shape[i + 1]);
		}
		p.close();

		Paint paint = new Paint();
		// One Paint serves both passes, so the style and colour are set again before each draw.
		if (null != fillColor)
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
			canvas.drawPath(p, paint);
		}
		float penWidth = GuiUtils.dpToPixels(borderWidth, context);
		if (penWidth > 0 && null != borderColor)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			paint.setStrokeWidth(penWidth);
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			canvas.drawPath(p, paint);
		}
		return b;
	}

	/**
	 * Bitmap for the map in cachedMapId; it is recycled when another map's screen nail replaces
	 * it.
	 */
	private Bitmap cachedScreenNail = null;
	private UUID cachedMapId = null;

	/**
	 * Reloads when no map is cached, when the map id differs, or when the cached bitmap has been
	 * recycled; otherwise it hands back the same bitmap object. A later call for a different map
	 * recycles the bitmap an earlier caller received.
	 */
	public Bitmap getScreenNailForMap(Map map)
	{
		// / Cache the screen nail.
		if (null == cachedMapId || !map.mapId.equals(cachedMapId)
		        || (null != cachedScreenNail && cachedScreenNail.isRecycled()))
		{
			// The id is stored before loading, so a failed load still caches the placeholder under
			// this map's id.
			cachedMapId = map.mapId;
			if (null != cachedScreenNail)
			{
				// Releases the old pixels before decoding a possibly large image.
				cachedScreenNail.recycle();
				cachedScreenNail = null;
			}

			MapDataManager mapDataManager = AllabexMaps.getCurrentInstance().getMapDataManager();
			if (null != mapDataManager)
			{
				File thumbnailFile = mapDataManager.getBackupImageFileForMap(map);

				cachedScreenNail = GraphicsUtils.loadLargeBitmap(thumbnailFile.getPath());
			}
			// Falls back to a transparent 100x100 bitmap when there is no data manager or the
			// image did not load.
			if (null == cachedScreenNail)
			{
				cachedScreenNail = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
				new Canvas(cachedScreenNail).drawColor(Color.TRANSPARENT);
			}
		}

		return cachedScreenNail;
	}

	/**
	 * Returns null when decoding fails, otherwise the decoded image after cropping.
	 */
	public Bitmap createCroppedThumbnail(File imageFile)
	{
		Bitmap bmp = decodeSampledBitmap(GraphicsUtils.THUMBNAIL_SIZE, GraphicsUtils.THUMBNAIL_SIZE, imageFile);
		if (bmp != null) bmp = GraphicsUtils.cropBitmap(bmp);
		return bmp;

	}

	/**
	 * Reads only the image bounds first, then decodes once with a sample size. That size is the
	 * rounded ratio of the larger dimension to its requested size: a 1000x600 image with a
	 * requested 128 gives round(7.8) = 8, which decodes to about 125x75. Returns null when the
	 * file cannot be decoded, or after logging and reporting an OutOfMemoryError.
	 */
	@SuppressWarnings("SameParameterValue")
	private static Bitmap decodeSampledBitmap(int reqHeight, int reqWidth, File imageFile)
	{

		Bitmap bm = null;

		String filename = imageFile.getAbsolutePath();
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		// Calculate inSampleSize
		int height = options.outHeight;
		int width = options.outWidth;
		// A sample size of 1 keeps full resolution for images already within the requested size.
		options.inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			// Scale down by the rounded ratio of the larger dimension.
			if (width < height)
			{
				options.inSampleSize = Math.round((float) height / (float) reqHeight);
			} else
			{
				options.inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}

		options.outHeight = reqHeight;
		options.outWidth = reqWidth;

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// Asks for a mutable bitmap, so the result can be changed after decoding.
		options.inMutable = true;

		try
		{
			bm = BitmapFactory.decodeFile(filename, options);
		} catch (OutOfMemoryError e)
		{
			Log.e("ThumbnailManager", "createThumbnailWithMaxDimensions", e);
			UsageReporting.reportNonFatalExceptionSilently(e);
		}

		return bm;
	}

	/**
	 * Decodes the file at map.thumbnailPath only when the path is non-empty and the file exists
	 * and is not empty; otherwise returns null. On OutOfMemoryError it logs the map's fields,
	 * deletes the thumbnail file so later calls skip it, and reports the error.
	 */
	public Bitmap getThumbnail(Map map)
	{
		Bitmap bitmap = null;

		File thumbFile = null;
		if (null != map.thumbnailPath && !map.thumbnailPath.isEmpty())
		{
			thumbFile = new File(map.thumbnailPath);
		}
		if (null != thumbFile && thumbFile.exists() && thumbFile.length() != 0)
		{
			try
			{
				bitmap = BitmapFactory.decodeFile(thumbFile.getPath());
			} catch (OutOfMemoryError e)
			{
				Log.e("ThumbnailManager", "Error loading thumbnail image.", e);
				FileUtils.testImageFileExtents(thumbFile);
				Log.e("ThumbnailManager", String.format("Map dateCreated=%s", map.dateCreated.toString()));
				Log.e("ThumbnailManager", String.format("Map backupImagePath=%s", map.backupImagePath));
				Log.e("ThumbnailManager", String.format("Map fileName=%s", map.fileName));
				Log.e("ThumbnailManager", String.format("Map mapStoreProductNumber=%s", map.mapStoreProductNumber));
				Log.e("ThumbnailManager", String.format("Map sourceURI=%s", map.sourceURI));
				Log.e("ThumbnailManager", String.format("Map tempFilePath=%s", map.tempFilePath));
				Log.e("ThumbnailManager", String.format("Map thumbnailPath=%s", map.thumbnailPath));
				Log.e("ThumbnailManager", String.format("Map title=%s", map.title));
				try
				{
					// delete() reports failure by returning false rather than throwing, so both
					// ways of failing are logged.
					if (!thumbFile.delete())
					{
						Log.e("ThumbnailManager", "Error deleting bad thumbnail file");
					}
				} catch (Exception e2)
				{
					Log.e("ThumbnailManager", "Error deleting bad thumbnail file", e2);
				}
				UsageReporting.reportNonFatalExceptionSilently(e);
			}
			// A null bitmap here covers both an undecodable file and an out-of-memory failure, and
			// the caller receives null.
			if (null == bitmap)
			{
				Log.e("ThumbnailManager",
				        String.format("Error decoding thumbnail. Using default image instead. file=%s",
				                thumbFile.getPath()));
			}
		}
		return bitmap;
	}

}
