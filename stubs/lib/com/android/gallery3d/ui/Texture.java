// Stand-in for the GL toolkit's texture interface (com.android.gallery3d.ui.Texture): something
// with a size that can be drawn on a GLCanvas.
package com.android.gallery3d.ui;

public interface Texture {
    int getWidth();

    int getHeight();

    void draw(GLCanvas canvas, int x, int y);

    void draw(GLCanvas canvas, int x, int y, int w, int h);

    boolean isOpaque();
}
