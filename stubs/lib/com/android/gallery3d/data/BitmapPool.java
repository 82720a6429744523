// Stand-in for the GL toolkit's bitmap pool (com.android.gallery3d.data.BitmapPool): keeps a few
// bitmaps of one size so that tile decoding can reuse them.
package com.android.gallery3d.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class BitmapPool {

    private final int width;
    private final int height;
    private final int poolLimit;
    private final ArrayList<Bitmap> pool;

    public BitmapPool(int width, int height, int poolLimit) {
        this.width = width;
        this.height = height;
        this.poolLimit = poolLimit;
        this.pool = new ArrayList<>(poolLimit);
    }

    /** Takes a bitmap out of the pool, or returns null when the pool is empty. */
    public synchronized Bitmap getBitmap() {
        int size = pool.size();
        return size > 0 ? pool.remove(size - 1) : null;
    }

    /** Puts a bitmap back into the pool, or recycles it if it doesn't fit or the pool is full. */
    public void recycle(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap.recycle();
            return;
        }
        synchronized (this) {
            if (pool.size() >= poolLimit) {
                pool.remove(0);
            }
            pool.add(bitmap);
        }
    }

    public synchronized void clear() {
        pool.clear();
    }
}
