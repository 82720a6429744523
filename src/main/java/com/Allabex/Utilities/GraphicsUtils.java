package com.Allabex.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.MapFeatureGeometry;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GraphicsUtils {

	/// The display density of the device's screen
	public static float SCREEN_DENSITY = 1.0f;
	static {
		Display display = null;
		WindowManager wm = (WindowManager) AllabexMaps.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			display = wm.getDefaultDisplay();

			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			// Runs once at class load and stays 1.0 if the window service is missing. The
			// thumbnail size below is 64 × density rounded, e.g. 128 px at density 2.0, so it must
			// stay declared after this block.
			SCREEN_DENSITY = displayMetrics.density;
		}
	}

	/// The default size of thumbnail images (in pixels)
	public static final int THUMBNAIL_SIZE = Math.round(64f * SCREEN_DENSITY);

	/// Odd size that grows with the screen density
	private static final float kernelSize = (float) (Math.floor(1.5f * GraphicsUtils.SCREEN_DENSITY) * 2.0 + 1.0);

	/**
	 * Always odd: density 1.0 gives floor(1.5)·2+1 = 3, density 2.0 gives floor(3.0)·2+1 = 7.
	 */
	private static final float defaultKernelSize = kernelSize;

	/**
	 * Makes at most two decode attempts and waits one second after each OutOfMemoryError. Returns
	 * null and logs when both attempts fail. A plain null from decodeFile is returned at once,
	 * with no retry.
	 */
	public static Bitmap loadLargeBitmap(String bitmapPath) {
		//Prevent Out of Memory Error
		System.gc();
		for (int i = 0; i < 2; i++) {
			// Retry a couple times, sometimes even after you run GC there won't be enough memory available to read larger bitmaps
			try {
				return BitmapFactory.decodeFile(bitmapPath);
			} catch (OutOfMemoryError e) {
				System.gc();
				// Give the garbage collector time to run
				try {
					// Blocks the calling thread; an interrupt only cuts the wait short and the
					// next attempt still runs.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					// Nothing to do here, we will just try again
				}
				continue;
			}
		}

		Log.e("GraphicsUtils", String.format("Failed to load bitmap %s", bitmapPath));
		return null;
	}

	/**
	 * Center square crop with side min(width, height); null input gives null. E.g. 300x200 takes
	 * the 200x200 square starting at x = 50.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap) {
		Bitmap result = null;
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			if (width >= height) {
				int offSetX = (width / 2) - (height / 2);
				result = Bitmap.createBitmap(bitmap, offSetX, 0, height, height);
			} else {
				int offSetY = (height / 2) - (width / 2);
				result = Bitmap.createBitmap(bitmap, 0, offSetY, width, width);
			}
		}
		return result;
	}

	/**
	 * SRC_ATOP keeps the source alpha but replaces every visible pixel with the color, giving a
	 * tinted silhouette. The result is always ARGB_8888 at the source size.
	 */
	public static Bitmap colorBitmap(Bitmap src, int color) {
		Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(dest);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		cv.drawBitmap(src, 0, 0, paint);
		return dest;
	}

	// Set up a class for Color utilities, mainly conversions.
	// Never needs to be instantiated.
	private GraphicsUtils() {
	}

	/* Conversions from % alpha to hex and vice verse */
	public static SparseArray<String> getAlphaPercentToHex() {
		// Both tables are built together on the first call to either getter.
		if (alphaPercentToHex == null) {
			GraphicsUtils.initAlphaMaps();
		}

		return alphaPercentToHex;

	}

	private static SparseArray<String> alphaPercentToHex = null;

	public static Map<String, Integer> getAlphaHexToPercent() {
		if (alphaHexToPercent == null) {
			GraphicsUtils.initAlphaMaps();
		}

		return alphaHexToPercent;
	}

	private static Map<String, Integer> alphaHexToPercent = null;

	/** *
	 * Initialize the 2 alpha Maps.
	 */
	private static void initAlphaMaps() {
		// Keys are whole percents 0..100 and values are two uppercase hex digits, e.g. 50% →
		// round(127.5) = 128 → "80", and 100% → "FF".
		GraphicsUtils.alphaPercentToHex = new SparseArray<String>();
		GraphicsUtils.alphaHexToPercent = new HashMap<String, Integer>();

		float i = 0f;
		while (i <= 1f) {
			// This silliness to round to whole percentages - apparently i is
			// getting calculated to 2 decimal places
			i = Math.round(i * 100) / 100f;
			String hexStr = Integer.toHexString(Math.round((1f * i) * 255)).toUpperCase(
					Locale.US);

			// Pads single digits, e.g. 2% → round(5.1) = 5 → "05".
			if (hexStr.length() == 1) {
				hexStr = "0" + hexStr;
			}

			int percentInt = Math.round(i * 100);

			GraphicsUtils.alphaPercentToHex.put(percentInt, hexStr);
			GraphicsUtils.alphaHexToPercent.put(hexStr, percentInt);

			i += .01f;
		}

	}

	/**
	 * *
	 * 
	 * @param resourceID
	 * @return String Color as hex string with Alpha channel at beggining.
	 */
	public static String resourceToColorString(int resourceID) {
		// Alpha comes first, e.g. 0xFF336699 gives "#FF336699".
		return String.format(Locale.US, "#%08X", ContextCompat.getColor(AllabexMaps.getAppContext(), resourceID));
	}

	/**
	 * @param drawable
	 * @return Bitmap representation of the passed drawable
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The drawable's own bitmap is returned as is, so drawing into the result also changes the
		// drawable.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		// Create single pixel bitmap if there is an issue with drawable bounds
		// This can be an issue with SVG drawables
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
			// will be created of 1x1
			// pixel
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// This permanently resets the drawable's bounds to the bitmap size; in the 1x1 case
		// everything is squeezed into one pixel.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * @param colorString
	 * @return color
	 * @see GraphicsUtils.getColorFromString (String, String)
	 * 
	 *      Retrieves Android color from a color string. If color string not understood, ORANGE color is returned.
	 */
	public static int getColorFromString(String colorString) {
		return getColorFromString(colorString, MapFeatureGeometry.ORANGE_COLOR);
	}

	/**
	 * @param colorString
	 * @return color
	 *         Retrieves Android color from a color string. If color string not understood, secondChoice color is returned. If that fails, BLACK color is returned.
	 */
	public static int getColorFromString(String colorString, String secondChoice) {
		int color;
		try {
			// A null colorString uses secondChoice directly. Any parse failure falls back to
			// secondChoice, then to black.
			if (colorString == null) {
				colorString = secondChoice;
			}

			color = Color.parseColor(colorString);

		} catch (IllegalArgumentException e) {
			// Problem with the color, try the second choice.
			try {
				color = Color.parseColor(secondChoice);
			} catch (IllegalArgumentException e2) {
				// Problem with back up color, set to black as default.
				color = Color.parseColor(MapFeatureGeometry.BLACK_COLOR);
			}
		}

		return color;
	}
}
