/*
 * Extends the gallery bitmap texture so that every draw subtracts a fixed pixel offset from the
 * target position, placing the bitmap's anchor point on the given coordinates.
 */
package com.Allabex.MapView;

import android.graphics.Bitmap;

import com.android.gallery3d.ui.BitmapTexture;
import com.android.gallery3d.ui.GLCanvas;

/**
 * Non-opaque bitmap texture that is drawn shifted by a fixed offset.
 */
public class OffsetBitmapTexture extends BitmapTexture {
    public int mOffsetX;
    public int mOffsetY;

    public OffsetBitmapTexture(Bitmap bitmap, int offsetX, int offsetY) {
        super(bitmap);
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        setOpaque(false);
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        super.draw(canvas, x - mOffsetX, y - mOffsetY);
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        super.draw(canvas, x - mOffsetX, y - mOffsetY, w, h);
    }

    /**
     * Scales both the offset and the drawn size; with offset 10 and scale 2, the bitmap is drawn
     * 20 pixels to the left at twice its width. The int casts truncate the results.
     */
    public void draw(GLCanvas canvas, int x, int y, float scaleX, float scaleY) {
        super.draw(canvas, x -(int)((float)mOffsetX*scaleX), y -(int)((float)mOffsetY*scaleY),
                (int)((float)getWidth()*scaleX), (int)((float)getHeight()*scaleY));

    }

}
