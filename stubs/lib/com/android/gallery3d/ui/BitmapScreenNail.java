// Stand-in for the GL toolkit's bitmap screen nail (com.android.gallery3d.ui.BitmapScreenNail): a
// screen nail made from a Bitmap (which may be null: then nothing is drawn).
package com.android.gallery3d.ui;

import android.graphics.Bitmap;

public class BitmapScreenNail implements ScreenNail {

    private Bitmap bitmap;
    private BitmapTexture texture;

    public BitmapScreenNail(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int width, int height) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (texture == null) {
            texture = new BitmapTexture(bitmap);
        }
        texture.draw(canvas, x, y, width, height);
    }

    /** Lets go of the bitmap; the bitmap itself belongs to whoever made it. */
    @Override
    public void recycle() {
        texture = null;
        bitmap = null;
    }
}
