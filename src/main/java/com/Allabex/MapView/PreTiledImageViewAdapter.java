/*
 * Feeds a TileImageView from a map that is already cut into tiles on disk. create checks that the
 * map is tiled, that its folder exists and that its size can be read, and returns null after
 * logging if any check fails. Otherwise it records the folder, the size, a fallback bitmap and the
 * top pyramid level. getTile turns a pixel position at a screen level into tile indices and loads
 * that tile through TiledMapUtils, lending it a pool bitmap to reuse.
 */
package com.Allabex.MapView;

import android.graphics.Bitmap;
import android.util.Log;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.Map;
import com.Allabex.Utilities.Size;
import com.Allabex.Utilities.TiledMapUtils;
import com.android.gallery3d.data.BitmapPool;
import com.android.gallery3d.ui.BitmapScreenNail;
import com.android.gallery3d.ui.ScreenNail;
import com.android.gallery3d.ui.TileImageView;

import java.io.File;

public class PreTiledImageViewAdapter implements TileImageView.Model {
    private String baseFolder;
    private int maxLevel;
    private int imageWidth, imageHeight;
    private Bitmap backupImage;

    /**
     * Instances come only from create, so the fields are filled only after validation passes.
     */
    private PreTiledImageViewAdapter() {
    }

    public static PreTiledImageViewAdapter create(Map map, Bitmap backupImage) {
        if (!TiledMapUtils.IsTiledMap(map)) {
            Log.e("PreTiledImageViewAdapte", String.format("Attempt to create for a non-tiled map %s", map.toString()));
            return null;
        }

        File tiledMapBaseFolder = AllabexMaps.getCurrentInstance().getMapDataManager().getBaseFolderForMapObject(map);
        if (!tiledMapBaseFolder.exists()) {
            Log.e("PreTiledImageViewAdapte", String.format("Map base folder does not exist %s", tiledMapBaseFolder.getAbsolutePath()));
            return null;
        }

        Size tiledMapSize = TiledMapUtils.GetSizeOfTiledMap(map);
        if (tiledMapSize == null) {
            Log.e("PreTiledImageViewAdapte", String.format("Could not retrieve size for map %s", map.toString()));
            return null;
        }

        PreTiledImageViewAdapter adapter = new PreTiledImageViewAdapter();
        adapter.baseFolder = tiledMapBaseFolder.getAbsolutePath();
        adapter.setmBackupImage(backupImage);

        adapter.imageWidth = tiledMapSize.getWidth();
        adapter.imageHeight = tiledMapSize.getHeight();

        int pyramidLevels = TiledMapUtils.GetPyramidLevelsForMapSize(tiledMapSize);
        // Caps the level at 2; getLevelCount reports a fixed 3 levels, numbered 0 through 2.
        adapter.maxLevel = pyramidLevels > 2 ? 2 : pyramidLevels;

        return adapter;
    }

    public void setmBackupImage(Bitmap backupImage) {
        this.backupImage = backupImage;
    }

    @Override
    public int getImageWidth() {
        return imageWidth;
    }

    @Override
    public int getImageHeight() {
        return imageHeight;
    }

    @Override
    public ScreenNail getScreenNail() {
        // Wraps the fallback bitmap in a new screen nail on every call.
        return new BitmapScreenNail(backupImage);
    }

    @Override
    public Bitmap getTile(int scrn_lvl,
                          int left, int top,
                          int ignore, int ignore2,
                          BitmapPool pool) {
        int image_lvl = scrn_lvl;

        // scale by the current level to get the tile indices
        int scale = (256 << image_lvl);
        // At level 2 one tile spans 1024 pixels, so left 3000 gives x = 2; at level 0 a tile spans
        // 256 pixels and the same position gives x = 11.
        int x = left / scale;
        int y = top / scale;

        Bitmap tile = null;
        Bitmap bitmap = pool == null ? null : pool.getBitmap();
        try {
            // The row is passed before the column, and disk levels run the other way: with
            // maxLevel 2, screen level 0 reads disk level 2 and screen level 2 reads disk level 0.
            tile = TiledMapUtils.GetBitmapForTile(baseFolder, y, x, maxLevel - image_lvl, bitmap);
        } finally {
            // return the reusable bitmap to the pool unless it became the tile
            if (bitmap != null) {
                // A pool bitmap that became the returned tile must not be recycled while the
                // caller still holds it.
                if (bitmap != tile && pool != null) {
                    pool.recycle(bitmap);
                }
            }
        }
        return tile;

    }

    @Override
    public int getLevelCount() {
        return 3;
    }
}
