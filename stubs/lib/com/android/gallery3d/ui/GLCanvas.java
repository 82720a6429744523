// Stand-in for the GL toolkit's canvas (com.android.gallery3d.ui.GLCanvas) that the map view draws
// its textures and shapes through. No GL: it keeps the transform state (save, restore, translate,
// rotate) so that callers see consistent state, and the drawing calls are no-ops.
package com.android.gallery3d.ui;

import android.graphics.Matrix;

import java.util.ArrayDeque;

public class GLCanvas {

    public static final int SAVE_FLAG_ALL = 0xFFFFFFFF;
    public static final int SAVE_FLAG_MATRIX = 0x02;

    private static final class State {
        final int flags;
        final Matrix matrix;

        State(int flags, Matrix matrix) {
            this.flags = flags;
            this.matrix = matrix;
        }
    }

    private final Matrix matrix = new Matrix();
    private final ArrayDeque<State> stack = new ArrayDeque<>();
    private int width;
    private int height;
    private int glStateDepth = 0;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        matrix.reset();
        stack.clear();
        glStateDepth = 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void save(int saveFlags) {
        stack.push(new State(saveFlags, new Matrix(matrix)));
    }

    public void restore() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("restore() without save()");
        }
        State state = stack.pop();
        if ((state.flags & SAVE_FLAG_MATRIX) != 0) {
            matrix.set(state.matrix);
        }
    }

    public void translate(float x, float y) {
        matrix.preTranslate(x, y);
    }

    /** Rotates by angle degrees about the current origin. */
    public void rotate(float angle) {
        matrix.preRotate(angle);
    }

    /**
     * Saves the GL state before code outside the toolkit draws with GL directly.
     */
    public void saveGLState() {
        save(SAVE_FLAG_ALL);
        glStateDepth++;
    }

    /**
     * Restores the GL state saved by saveGLState.
     */
    public void restoreGLState() {
        if (glStateDepth == 0) {
            throw new IllegalStateException("restoreGLState() without saveGLState()");
        }
        glStateDepth--;
        restore();
    }

    /**
     * Draws a filled circle of the given radius (in pixels) centred on (x, y), with a dot of
     * dotRadius at its centre.
     */
    public void drawCircle(int x, int y, float radius, int color, float dotRadius) {
    }

    public void drawTexture(Texture texture, int x, int y, int width, int height) {
    }
}
