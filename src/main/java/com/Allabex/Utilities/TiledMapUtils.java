/*
 * Locates and reads the on-disk layout of tiled maps. A "tiles" folder inside the map's base
 * folder, which the map data manager supplies, holds PNG tiles named by level, column and row. A
 * .ref file in the base folder gives the map size. GetSizeOfTiledMap and
 * GetPyramidLevelsForMapSize together give the number of halvings needed to reach a single
 * 256-pixel tile, and GetBitmapForTile loads one tile onto a black 256x256 bitmap, optionally
 * reusing a bitmap the caller supplies.
 */
package com.Allabex.Utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapDataManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class TiledMapUtils
{

	private TiledMapUtils()
	{
	}

	/**
	 * Pixels per tile side, used both for newly allocated tile bitmaps and for counting pyramid
	 * levels.
	 */
	public static final int TILE_SIZE = 256;

	/**
	 * A map counts as tiled only when the tiles path exists and is a directory.
	 */
	public static boolean IsTiledMap(Map map)
	{
		MapDataManager mapDataManager = AllabexMaps.getCurrentInstance().getMapDataManager();
		String baseFolder = mapDataManager.getBaseFolderForMapObject(map).getAbsolutePath();
		String tilesFolder = String.format("%s/tiles", baseFolder);
		File file = new File(tilesFolder);
		return file.exists() && file.isDirectory();
	}

	public static void CreateTilesFolder(Map map)
	{
		MapDataManager mapDataManager = AllabexMaps.getCurrentInstance().getMapDataManager();
		String baseFolder = mapDataManager.getBaseFolderForMapObject(map).getAbsolutePath();
		String tilesFolder = String.format("%s/tiles", baseFolder);
		File file = new File(tilesFolder);
		// mkdirs also creates missing parent folders; its result is ignored.
		file.mkdirs();
	}

	/**
	 * Reads the third line of the .ref file and doubles both numbers, so "13356,14849" gives
	 * 26712x29698. Returns null when there are fewer than three lines or not exactly two fields; a
	 * non-numeric field throws NumberFormatException.
	 */
	public static Size GetSizeOfTiledMap(Map map)
	{
		String[] lines = GetRefFileContentsForMap(map);
		if (lines != null && lines.length >= 3)
		{
			// lines[2] should contain something like "13356,14849".
			String[] split = lines[2].split(",");
			if (split.length == 2)
			{
				int width = Integer.parseInt(split[0]) * 2;
				int height = Integer.parseInt(split[1]) * 2;
				return new Size(width, height);
			}
		}
		return null;
	}

	public static String[] GetRefFileContentsForMap(Map map)
	{
		MapDataManager mapDataManager = AllabexMaps.getCurrentInstance().getMapDataManager();
		File baseFolder = mapDataManager.getBaseFolderForMapObject(map);
		if (baseFolder.isDirectory())
		{
			// Only the first file ending in ".ref" (matched case-sensitively, unlike
			// GetMapFileByExtension) is read, and a read error ends the search instead of trying
			// another file.
			for (File file : baseFolder.listFiles())
			{
				if (file.getAbsolutePath().endsWith(".ref"))
				{
					try
					{
						return FileUtils.readLines(file.getAbsolutePath());
					} catch (IOException ex)
					{
						Log.e("TiledMapUtils",
								String.format("Error opening file '%s'", file.getAbsolutePath()), ex);
						break;
					}
				}
			}
		}
		return null;
	}

	public static String GetPathToRefFile(Map map)
	{
		File file = GetMapFileByExtension(map, new String[] { ".ref" });
		if (file != null)
		{
			return file.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Returns the first listed file whose lower-cased path ends with any of the extensions, so
	 * extensions must be given in lower case to match; the order follows listFiles.
	 */
	public static File GetMapFileByExtension(Map map, String[] extensions)
	{
		MapDataManager mapDataManager = AllabexMaps.getCurrentInstance().getMapDataManager();
		File baseFolder = mapDataManager.getBaseFolderForMapObject(map);
		if (baseFolder.isDirectory())
		{
			for (File file : baseFolder.listFiles())
			{
				for (String ext : extensions)
				{
					if (file.getAbsolutePath()
							.toLowerCase(Locale.ENGLISH)
							.endsWith(ext))
					{
						return file;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns an empty string when the base folder is not a directory.
	 */
	public static String GetBaseFolder(Map map)
	{
		MapDataManager mapDataManager = AllabexMaps.getCurrentInstance().getMapDataManager();
		File baseFolder = mapDataManager.getBaseFolderForMapObject(map);
		if (baseFolder.isDirectory())
		{
			return baseFolder.getAbsolutePath();
		}
		return "";
	}

	/**
	 * Names are level x column x row: base "/m", column 3, row 5 and level 2 give
	 * "/m/tiles/2x3x5.png".
	 */
	public static String GetPathToTile(String baseFolder, int col, int row, int level)
	{
		return String.format(Locale.getDefault(), "%s/tiles/%dx%dx%d.png", baseFolder, level, col, row);
	}

	/**
	 * Returns null when the tile is missing or cannot be decoded, leaving the given bitmap
	 * untouched. Otherwise it clears the target to black and draws the tile at its top-left
	 * corner, so a smaller tile leaves black margins. A supplied bitmap must be mutable for
	 * Canvas, and the decoded source is recycled.
	 */
	public static Bitmap GetBitmapForTile(String baseFolder, int col, int row, int level, Bitmap bitmap)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferQualityOverSpeed = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap src = BitmapFactory.decodeFile(GetPathToTile(baseFolder, col, row, level), options);
		if (src == null)
		{
			return null;
		}

		if (bitmap == null)
		{
			bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(src, 0f, 0f, null);
		src.recycle();

		return bitmap;
	}

	public static Bitmap GetBitmapForTile(String baseFolder, int col, int row, int level)
	{
		return GetBitmapForTile(baseFolder, col, row, level, null);
	}

	/**
	 * Halves both sides with integer division until neither exceeds TILE_SIZE. For 26712x29698 the
	 * height goes 14849, 7424, 3712, 1856, 928, 464, 232 and the width ends at 208, giving 7; a
	 * size already within 256 gives 0.
	 */
	public static int GetPyramidLevelsForMapSize(Size size)
	{
		int levels = 0;
		int width = size.getWidth(), height = size.getHeight();
		while (width > TILE_SIZE || height > TILE_SIZE)
		{
			width /= 2;
			height /= 2;
			levels++;
		}
		return levels;
	}

}
