// Stand-in for the GL toolkit's bitmap texture (com.android.gallery3d.ui.BitmapTexture): a texture
// holding a Bitmap. No GL upload; drawing goes to the canvas stand-in.
package com.android.gallery3d.ui;

import android.graphics.Bitmap;

/**
 * Holds a bitmap that must be live both when it is constructed and at each draw, where the texture
 * passes itself and the asked size to the canvas. The short draw uses the bitmap's own size, and
 * the texture counts as opaque until setOpaque says otherwise.
 */
public class BitmapTexture implements Texture {

    private final Bitmap bitmap;
    private boolean opaque = true;

    public BitmapTexture(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IllegalArgumentException("bitmap is null or recycled");
        }
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    @Override
    public boolean isOpaque() {
        return opaque;
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        draw(canvas, x, y, getWidth(), getHeight());
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        if (bitmap.isRecycled()) {
            throw new IllegalArgumentException("bitmap was recycled");
        }
        canvas.drawTexture(this, x, y, w, h);
    }
}
