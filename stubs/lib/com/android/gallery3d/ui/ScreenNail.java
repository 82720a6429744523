// Stand-in for the GL toolkit's screen nail (com.android.gallery3d.ui.ScreenNail): the low
// resolution whole-image picture shown under the tiles.
package com.android.gallery3d.ui;

public interface ScreenNail {
    int getWidth();

    int getHeight();

    void draw(GLCanvas canvas, int x, int y, int width, int height);

    void recycle();
}
