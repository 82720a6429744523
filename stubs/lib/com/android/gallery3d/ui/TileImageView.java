// Stand-in for the GL toolkit's tiled image view (com.android.gallery3d.ui.TileImageView): shows a
// large image as its screen nail under tiles of TILE_SIZE pixels taken from a Model, at the level
// of detail that suits the scale (level n tiles cover TILE_SIZE << n image pixels). Picking and
// fetching the visible tiles is real; drawing goes to the canvas stand-in.
package com.android.gallery3d.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.android.gallery3d.data.BitmapPool;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TileImageView extends GLView {

    public static final int TILE_SIZE = 256;

    private static final int MAX_CACHED_TILES = 64;

    public interface Model {
        int getLevelCount();

        ScreenNail getScreenNail();

        int getImageWidth();

        int getImageHeight();

        /**
         * Returns the tile of the level whose upper left corner is the image point (x, y) (in
         * full resolution image pixels), or null; a bitmap from the pool may be used for it.
         */
        Bitmap getTile(int level, int x, int y, int tileSize, int borderSize, BitmapPool pool);
    }

    private final BitmapPool pool = new BitmapPool(TILE_SIZE, TILE_SIZE, 16);
    private final LinkedHashMap<Long, BitmapTexture> tiles =
            new LinkedHashMap<Long, BitmapTexture>(MAX_CACHED_TILES, 0.75f, true);
    private Model model;
    private ScreenNail screenNail;
    private int levelCount;
    private int imageWidth;
    private int imageHeight;
    private Matrix imageToView;

    public synchronized void setModel(Model model) {
        this.model = model;
        notifyModelInvalidated();
    }

    public synchronized void notifyModelInvalidated() {
        freeTextures();
        if (model == null) {
            screenNail = null;
            levelCount = 0;
            imageWidth = 0;
            imageHeight = 0;
        } else {
            screenNail = model.getScreenNail();
            levelCount = model.getLevelCount();
            imageWidth = model.getImageWidth();
            imageHeight = model.getImageHeight();
        }
        invalidate();
    }

    public synchronized int getImageWidth() {
        return imageWidth;
    }

    public synchronized int getImageHeight() {
        return imageHeight;
    }

    /** Sets where the image is shown: the matrix from image points to this view's points. */
    public synchronized void setPosition(Matrix imageToView) {
        // The real view is placed by a centre point, a scale and a rotation; here it is placed by
        // a matrix from image points to view points.
        this.imageToView = imageToView;
        invalidate();
    }

    /** The level of detail for a scale: 0 at full resolution, one up each time the scale halves. */
    public static int levelForScale(float scale, int levelCount) {
        if (levelCount <= 0 || scale <= 0) {
            return 0;
        }
        int level = (int) Math.floor(Math.log(1.0 / scale) / Math.log(2.0));
        return Math.max(0, Math.min(levelCount - 1, level));
    }

    @Override
    protected synchronized void render(GLCanvas canvas) {
        Matrix matrix = imageToView;
        if (model == null || matrix == null || imageWidth <= 0 || imageHeight <= 0) {
            super.render(canvas);
            return;
        }

        RectF imageRect = new RectF(0, 0, imageWidth, imageHeight);
        RectF shown = new RectF();
        matrix.mapRect(shown, imageRect);
        if (screenNail != null) {
            screenNail.draw(canvas, Math.round(shown.left), Math.round(shown.top),
                    Math.round(shown.width()), Math.round(shown.height()));
        }

        // The part of the image inside the view, in image points.
        Matrix viewToImage = new Matrix();
        if (matrix.invert(viewToImage)) {
            RectF visible = new RectF();
            viewToImage.mapRect(visible, new RectF(0, 0, getWidth(), getHeight()));
            if (visible.intersect(imageRect)) {
                float scale = matrix.mapRadius(1.0f);
                int level = levelForScale(scale, levelCount);
                int size = TILE_SIZE << level;
                int firstX = (int) (visible.left / size);
                int firstY = (int) (visible.top / size);
                int lastX = (int) Math.ceil(visible.right / size);
                int lastY = (int) Math.ceil(visible.bottom / size);
                for (int ty = firstY; ty < lastY; ++ty) {
                    for (int tx = firstX; tx < lastX; ++tx) {
                        BitmapTexture tile = getTile(level, tx * size, ty * size);
                        if (tile != null) {
                            RectF tileRect = new RectF(tx * size, ty * size, (tx + 1) * size, (ty + 1) * size);
                            matrix.mapRect(tileRect);
                            tile.draw(canvas, Math.round(tileRect.left), Math.round(tileRect.top),
                                    Math.round(tileRect.width()), Math.round(tileRect.height()));
                        }
                    }
                }
            }
        }
        super.render(canvas);
    }

    private BitmapTexture getTile(int level, int x, int y) {
        long key = ((long) level << 58) | ((long) (x / TILE_SIZE) << 29) | (y / TILE_SIZE);
        BitmapTexture texture = tiles.get(key);
        if (texture != null || tiles.containsKey(key)) {
            return texture;
        }
        // Tiles are fetched synchronously, on the thread that renders, through the model; the real
        // view decodes them on a background thread and uploads them later.
        Bitmap bitmap = model.getTile(level, x, y, TILE_SIZE, 0, pool);
        texture = bitmap != null ? new BitmapTexture(bitmap) : null;
        tiles.put(key, texture);
        if (tiles.size() > MAX_CACHED_TILES) {
            Iterator<Map.Entry<Long, BitmapTexture>> eldest = tiles.entrySet().iterator();
            BitmapTexture dropped = eldest.next().getValue();
            eldest.remove();
            if (dropped != null) {
                pool.recycle(dropped.getBitmap());
            }
        }
        return texture;
    }

    /** Lets go of the tiles; they are fetched again when next shown. */
    public synchronized void freeTextures() {
        for (BitmapTexture texture : tiles.values()) {
            if (texture != null) {
                pool.recycle(texture.getBitmap());
            }
        }
        tiles.clear();
    }
}
