/*
 * Builds a map's background JPEG and its thumbnail on the processing task's thread. The
 * constructor resolves the output paths up front, saves a changed thumbnail path on the map, and
 * reads the map size for tiled maps. createBackgroundImagesForMap then takes one of two routes. It
 * may copy a GeoPackage's own thumbnail. Otherwise it draws or decodes a reduced bitmap, saves it
 * as the background, re-decodes that file at thumbnail size and saves the thumbnail, checking
 * processTask for cancellation between stages. A failure returns FAILED and leaves a string
 * resource id for getErrorMessageId, and performScan can later pass an external map's files to the
 * media scanner.
 */
package com.Allabex.JobProcessor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapDataManager;
import com.Allabex.R;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.GraphicsUtils;
import com.Allabex.Utilities.Size;
import com.Allabex.Utilities.TiledMapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class GenerateBackgroundImage {
	/**
	 * Supplies the cancellation checks and throttled progress reports used throughout.
	 */
	private ImageProcessorStep.ProcessMapAsyncTask processTask;
	/**
	 * 0 means no error has been recorded; otherwise it holds a string resource id.
	 */
	private int errorMessageId = 0;
	private UUID mapId = null;
	private String baseFolder = null;
	private String jpegFilePath = null;
	private String backgroundImagePath = null;
	private String thumbnailPath = null;
	private boolean isTiledMap = false;
	private boolean external = false;
	/**
	 * For tiled maps this comes from the constructor; for others, the first decodeScaledBitmap
	 * call fills it from the JPEG's pixel bounds.
	 */
	private Size mapSize = null;

	public GenerateBackgroundImage(ImageProcessorStep.ProcessMapAsyncTask processTask, Map map) {
		this.processTask = processTask;
		MapDataManager mapDataManager = AllabexMaps.getCurrentInstance().getMapDataManager();
		mapId = map.mapId;
		baseFolder = mapDataManager.getBaseFolderForMapObject(map).getAbsolutePath();
		backgroundImagePath = mapDataManager.getBackupImageFileForMap(map).getAbsolutePath();
		thumbnailPath = mapDataManager.getJPEGThumbnailFileForMap(map).getAbsolutePath();
		// The map record is rewritten only when its stored thumbnail path differs, ignoring case.
		if (!map.thumbnailPath.equalsIgnoreCase(thumbnailPath)) {
			map.thumbnailPath = thumbnailPath;
			map.update();
		}
		external = map.external;
		Log.i("CreateImagesForTiledMap", "Base Map Folder: " + baseFolder);

		isTiledMap = TiledMapUtils.IsTiledMap(map);
		// Tiled maps need only a size, while other maps need the JPEG source path; the validity
		// check in createBackgroundImagesForMap relies on this split.
		if (isTiledMap) {
			mapSize = TiledMapUtils.GetSizeOfTiledMap(map);
		} else {
			jpegFilePath = mapDataManager.getJPEGFileForMap(map).getAbsolutePath();
		}
	}

	public int getErrorMessageId() {
		return errorMessageId;
	}

	public Size getMapSize() {
		return mapSize;
	}

	public BaseAsyncTask.ETaskResult createBackgroundImagesForMap() {
		try {
			if (processTask.isCancelled()) {
				return BaseAsyncTask.ETaskResult.FAILED;
			}

			// The last clause rejects a tiled map without a size or a non-tiled map without a JPEG
			// path; for example, with isTiledMap true and mapSize null, both halves are true.
			if (baseFolder == null || backgroundImagePath == null ||
					thumbnailPath == null || mapId == null || (!isTiledMap || mapSize == null) && (isTiledMap || jpegFilePath == null)) {
				Log.e("CreateImagesForTiledMap", "Invalid parameters");
				errorMessageId = R.string.could_not_create_image_files_for_map_;
				return BaseAsyncTask.ETaskResult.FAILED;
			}

			String mapIdString = (null != mapId) ? (String.format("mapId: %s", mapId)) : "mapId: null";
			String baseFolderString = (null != baseFolder) ? (String.format("mapBaseFolder: %s", baseFolder)) : "mapBaseFolder: null";
			String backgroundImagePathString = (null != backgroundImagePath) ? (String.format("backgroundImageFileName: %s", backgroundImagePath)) : "backgroundImageFileName: null";
			String thumbImagePathString = (null != thumbnailPath) ? (String.format("thumbImageFileName: %s", thumbnailPath)) : "thumbImageFileName: null";
			String isTiledMapString = String.format("isTiledMap: %b", isTiledMap);
			String mapSizeString = (null != mapSize) ? (String.format("mapSize: %s", mapSize)) : "mapSize: null";
			String jpegFilePahtString = (null != jpegFilePath) ? (String.format("jpegFileName: %s", jpegFilePath)) : "jpegFileName: null";

			// A GeoPackage map supplies its own thumbnail, which is copied as is.
			File mapGpkg = new File(String.format("%s/map.gpkg", baseFolder));
			if (mapGpkg.exists()) {
				File thumbnail = new File(String.format("%s/thumb.png", baseFolder));
				// Without thumb.png a GeoPackage map fails; neither branch writes a background
				// image.
				if (thumbnail.exists()) {
					String copyFrom = String.format("%s/thumb.png", baseFolder);
					String copyTo = thumbnailPath;
					String copyMessageString = String.format("Copy: %s to %s", copyFrom, copyTo);
					IOUtils.copy(new FileInputStream(thumbnail.getAbsolutePath()), new FileOutputStream(thumbnailPath));
					return BaseAsyncTask.ETaskResult.SUCCESS;
				} else {
					Log.e("CreateImagesForTiledMap", "Thumbnail does not exist.");
					errorMessageId = R.string.could_not_create_background_image_for_map_;
					return BaseAsyncTask.ETaskResult.FAILED;
				}
			}

			Bitmap bitmap = null;

			// Tiled maps are drawn from their tiles, while other maps decode their JPEG with a
			// sample size aimed at 1024 by 1024.
			if (isTiledMap) {
				bitmap = createTiledMapBitmap();
			} else {
				bitmap = decodeScaledBitmap(1024, 1024, jpegFilePath);
			}

			// A null bitmap may already carry a more specific error id, such as a tile read or
			// memory error, and that id is kept.
			if (bitmap == null) {
				if (errorMessageId == 0) {
					errorMessageId = R.string.could_not_create_image_files_for_map_;
				}
				return BaseAsyncTask.ETaskResult.FAILED;
			}

			if (processTask.isCancelled()) {
				return BaseAsyncTask.ETaskResult.FAILED;
			}

			FileOutputStream outputStream;
			try {
				outputStream = new FileOutputStream(backgroundImagePath);
			} catch (FileNotFoundException fileNotFoundException) {
				Log.e("CreateImagesForTiledMap", "Could not open output background file", fileNotFoundException);
				errorMessageId = R.string.could_not_create_background_image_for_map_;
				return BaseAsyncTask.ETaskResult.FAILED;
			}

			// The background is saved as JPEG at quality 90 and must be written first, because the
			// thumbnail below is decoded from this saved file.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
				Log.e("CreateImagesForTiledMap", String.format("Could not save output background file %s", backgroundImagePath));
				errorMessageId = R.string.could_not_save_background_image_for_map_;
				return BaseAsyncTask.ETaskResult.FAILED;
			}

			// A close failure is only logged and does not fail the step.
			try {
				outputStream.close();
			} catch (IOException e) {
				Log.e("CreateImagesForTiledMap", "background image error:" + e.getMessage());
			}

			if (processTask.isCancelled()) {
				return BaseAsyncTask.ETaskResult.FAILED;
			}
			// Tile drawing reports within 0 to 95, so 95 marks the background as done.
			processTask.throttledProgress(95);

			int nWidth = bitmap.getWidth();
			int nHeight = bitmap.getHeight();
			// The ratio is THUMBNAIL_SIZE over the longer side, keeping the aspect; for a
			// THUMBNAIL_SIZE of 256, a 1024 by 768 bitmap becomes 256 by 192, and smaller bitmaps
			// keep their size.
			int nLarger = Math.max(nWidth, nHeight);
			if (nLarger > GraphicsUtils.THUMBNAIL_SIZE) {
				float fScaleRatio = (float) GraphicsUtils.THUMBNAIL_SIZE / nLarger;
				nWidth = (int) (nWidth * fScaleRatio);
				nHeight = (int) (nHeight * fScaleRatio);
			}

			// Decoding the saved background with a sample size avoids loading it at full
			// resolution.
			Bitmap alreadyScaledBitmap = decodeScaledBitmap(nWidth, nHeight, backgroundImagePath);
			if (alreadyScaledBitmap == null) {
				if (errorMessageId == 0) {
					errorMessageId = R.string.could_not_create_image_files_for_map_;
				}
				return BaseAsyncTask.ETaskResult.FAILED;
			}

			// Sample-size decoding reduces only in whole steps, so the result is resized to the
			// exact target here, without filtering.
			bitmap = Bitmap.createScaledBitmap(alreadyScaledBitmap, nWidth, nHeight, false);
			nWidth = bitmap.getWidth();
			nHeight = bitmap.getHeight();

			new StringBuilder()
					.append(thumbnailPath)
					.append("w= ")
					.append(nWidth)
					.append(" h= ")
					.append(nHeight);

			try {
				outputStream = new FileOutputStream(thumbnailPath);
			} catch (FileNotFoundException fileNotFoundException2) {
				Log.e("CreateImagesForTiledMap", "Could not open output thumbnail file", fileNotFoundException2);
				errorMessageId = R.string.could_not_create_thumbnail_image_for_map_;
				return BaseAsyncTask.ETaskResult.FAILED;
			}

			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
				Log.e("CreateImagesForTiledMap", String.format("Could not save output thumbnail file %s", thumbnailPath));
				errorMessageId = R.string.could_not_save_thumbnail_image_for_map_;
				return BaseAsyncTask.ETaskResult.FAILED;
			}
			try {
				outputStream.close();
			} catch (IOException e) {
				Log.e("CreateImagesForTiledMap", "background image error:" + e.getMessage());
			}

			if (processTask.isCancelled()) {
				return BaseAsyncTask.ETaskResult.FAILED;
			}

			// These decode tests only log; a file that fails one does not fail the step.
			if (!FileUtils.testImageFileDecode(new File(backgroundImagePath))) {
				Log.e("CreateImagesForTiledMap", "background image failed test");
			}

			if (!FileUtils.testImageFileDecode(new File(thumbnailPath))) {
				Log.e("CreateImagesForTiledMap", "thumbnail image failed test");
			}
			if (mapSize != null) {
				processTask.throttledProgress(100);
			} else {
				Log.e("CreateImagesForTiledMap", "Could not get a size for the map");
				errorMessageId = R.string.could_not_get_size_of_map_;
				return BaseAsyncTask.ETaskResult.FAILED;
			}
		} catch (Exception e2) {
			Log.e("CreateImagesForTiledMap", "unhandled exception!" + e2.getMessage());
			errorMessageId = R.string.could_not_create_image_files_for_map_;
			return BaseAsyncTask.ETaskResult.FAILED;
		}
		return BaseAsyncTask.ETaskResult.SUCCESS;
	}

	// Assembles a background bitmap of at most 1024 pixels per side from the level 0 tiles.
	private Bitmap createTiledMapBitmap() {
		int tileSize = 256;
		int mapZoom = 0;
		// Pyramid levels are capped at 2, so the level 0 image is the full size divided by 2 to
		// that power; for example, 5000 by 3000 with 3 levels gives 4, which makes it 1250 by 750.
		int maxZoom = TiledMapUtils.GetPyramidLevelsForMapSize(mapSize);
		if (maxZoom > 2) {
			maxZoom = 2;
		}
		mapZoom = (int) Math.pow(2, maxZoom);
		int mapWidth = mapSize.getWidth() / mapZoom;
		int mapHeight = mapSize.getHeight() / mapZoom;

		Bitmap fitBitmap = null;

		float scaleFactor = 1.0F;
		int width = mapWidth;
		int height = mapHeight;

		int largestSide = Math.max(mapWidth, mapHeight);
		// When a side is over 1024, both sides scale by the same factor; 1250 by 750 becomes 1024
		// by 614 with a factor of 0.8192.
		if (largestSide > 1024L) {
			scaleFactor = (float) 1024 / largestSide;
			width = (int) (mapWidth * scaleFactor);
			height = (int) (mapHeight * scaleFactor);
		}
		fitBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Bitmap backgroundBitmap = fitBitmap;
		Canvas canvas = new Canvas(backgroundBitmap);
		// Filling with white first means any area that no tile covers stays white.
		canvas.drawColor(android.graphics.Color.WHITE);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		// Each whole 256-pixel source tile is used as the source rectangle.
		Rect tileRect = new Rect(0, 0, tileSize, tileSize);

		// This tile-count estimate adds one per axis, so it is never below the real count and
		// progress stays at or under 95; 1250 by 750 gives about 5.88 times 3.93, or 23.1, against
		// 15 tiles drawn, ending near 62.
		float numTiles = (mapWidth / (float) tileSize + 1.0F) * (mapHeight / (float) tileSize + 1.0F);
		int numTilessofar = 0;

		if (processTask.isCancelled()) {
			return null;
		}
		processTask.throttledProgress(0);

		for (int n = 0; n < mapWidth; n += tileSize) {
			for (int m = 0; m < mapHeight; m += tileSize) {
				if (processTask.isCancelled()) {
					return null;
				}

				// The row comes from the vertical offset m and the column from the horizontal
				// offset n, both at level 0.
				int tileRow = m / tileSize;
				int tileColumn = n / tileSize;
				Bitmap tileBitmap = TiledMapUtils.GetBitmapForTile(baseFolder, tileRow, tileColumn, 0);
				// A single unreadable tile fails the whole image with the tile error id.
				if (null == tileBitmap) {
					Object[] args = {
							TiledMapUtils.GetPathToTile(baseFolder, tileRow, tileColumn, 0)
					};
					Log.e("CreateImagesForTiledMap", String.format("Could not read tile file: %s", args));
					errorMessageId = R.string.could_not_read_tiles_for_map_;
					return null;
				}
				// Each tile's destination is its source offset times scaleFactor; at 0.8192, the
				// tile at n 256, m 0 lands at 210,0 to 419,210.
				Rect point = new Rect(
						Math.round(n * scaleFactor),
						Math.round(m * scaleFactor),
						Math.round((n + tileSize) * scaleFactor),
						Math.round((m + tileSize * 1) * scaleFactor));
				canvas.drawBitmap(tileBitmap, tileRect, point, paint);
				numTilessofar++;

				int baseProgress = 0;
				processTask.throttledProgress(Math.round((numTilessofar / numTiles) * (100 - 5)) + baseProgress);
			}
		}
		return fitBitmap;
	}

	/**
	 * A first pass reads only the bounds. The sample size is the ratio along the larger dimension,
	 * rounded; for example, a 3000 by 2000 JPEG against 1024 gives round(2.93), which is 3.
	 */
	private Bitmap decodeScaledBitmap(int w, int h, String name) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(name, options);
		int height = options.outHeight;
		int width = options.outWidth;

		// For non-tiled maps the first call records the JPEG's full pixel size as mapSize, and
		// later calls leave it unchanged.
		if (mapSize == null) {
			mapSize = new Size(width, height);
		}

		int inSampleSize = 1;
		if (height > h || width > w) {
			if (width < height) {
				inSampleSize = Math.round((float) height / h);
			} else {
				inSampleSize = Math.round((float) width / w);
			}
		}
		options.inSampleSize = inSampleSize;

		options.outHeight = h;
		options.outWidth = w;

		options.inJustDecodeBounds = false;
		options.inMutable = true;
		Bitmap bitmapResult = null;
		// Running out of memory returns null with the memory error id, which the callers keep.
		try {
			bitmapResult = BitmapFactory.decodeFile(name, options);
		} catch (OutOfMemoryError e) {
			Log.e("CreateImagesForTiledMap", "createBackgroundBitmapJpegMap", e);
			errorMessageId = R.string.the_system_does_not_have_enough_free_memory_available;
		}
		return bitmapResult;
	}

	public void performScan() {
		// Only for external maps, each file directly in the base folder is passed to the media
		// scanner, without waiting for its callbacks.
		if (this.external) {
			File baseFolderDir = new File(baseFolder);
			File[] filesToScan = baseFolderDir.listFiles();
			String[] scanFiles = new String[filesToScan.length];
			for (int index = 0; index < scanFiles.length; index++)
				scanFiles[index] = filesToScan[index].getAbsolutePath();
			MediaScannerConnection.scanFile(
					AllabexMaps.getAppContext(), scanFiles,
					null, null);
		}
	}
}
