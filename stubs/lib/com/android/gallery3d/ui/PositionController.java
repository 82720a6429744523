// Stand-in for the GL toolkit's position controller (com.android.gallery3d.ui.PositionController):
// where the image is shown in the view. It keeps the image point at the view centre, the scale
// (view pixels per image pixel) and the rotation, and does the pan, zoom, rotate and centring
// arithmetic and the conversions between view and image points. There is no animation: a change
// asked to animate takes effect at once.
package com.android.gallery3d.ui;

import android.graphics.Matrix;

public class PositionController {

    /** A point in image pixels, origin at the upper left corner of the image. */
    public static class Point {
        public double x;
        public double y;

        public Point() {
        }

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /** Where the image is shown: the image point at the view centre, the scale and the angle. */
    public static class Position {
        public double centerX;
        public double centerY;
        public float scale = 1.0f;
        /** Rotation of the image on screen, in degrees clockwise. */
        public float angle = 0.0f;
    }

    public interface Listener {
        /** The position changed: the view should be drawn again. */
        void onPositionChanged();
    }

    /** How far past the minimum and maximum scale a pinch may go before it is held. */
    private static final float SCALE_LIMIT_MAX = 4.0f;

    public final Position current = new Position();

    /**
     * True while the view is held centred on a focus point (setFocusPoint); panning by hand lets
     * go of it.
     */
    public boolean hasFocusPoint = false;

    private final Listener listener;
    private int imageWidth;
    private int imageHeight;
    private int viewWidth;
    private int viewHeight;
    private float minScale = 1.0f;
    private float maxScale = SCALE_LIMIT_MAX;

    public PositionController(Listener listener, int viewWidth, int viewHeight) {
        this.listener = listener;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public synchronized void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        updateScaleLimits();
        current.centerX = width / 2.0;
        current.centerY = height / 2.0;
        current.scale = minScale;
        notifyChanged();
    }

    public synchronized void setViewSize(int width, int height) {
        if (width == viewWidth && height == viewHeight) {
            return;
        }
        viewWidth = width;
        viewHeight = height;
        updateScaleLimits();
        current.scale = clampScale(current.scale);
        notifyChanged();
    }

    private void updateScaleLimits() {
        if (imageWidth > 0 && imageHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            // At the minimum scale the whole image fits in the view.
            minScale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
        } else {
            minScale = 1.0f;
        }
        maxScale = Math.max(SCALE_LIMIT_MAX, minScale);
    }

    private float clampScale(float scale) {
        return Math.max(minScale, Math.min(maxScale, scale));
    }

    public synchronized int getImageWidth() {
        return imageWidth;
    }

    public synchronized int getImageHeight() {
        return imageHeight;
    }

    public synchronized int getViewWidth() {
        return viewWidth;
    }

    public synchronized int getViewHeight() {
        return viewHeight;
    }

    public synchronized float getMinScale() {
        return minScale;
    }

    public synchronized float getMaxScale() {
        return maxScale;
    }

    public synchronized float getScale() {
        return current.scale;
    }

    public synchronized double getCenterX() {
        return current.centerX;
    }

    public synchronized double getCenterY() {
        return current.centerY;
    }

    /**
     * The matrix from image points to view points, or null while the view or the image has no
     * size.
     */
    public synchronized Matrix getMatrix() {
        if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setTranslate((float) -current.centerX, (float) -current.centerY);
        matrix.postScale(current.scale, current.scale);
        matrix.postRotate(current.angle);
        matrix.postTranslate(viewWidth / 2.0f, viewHeight / 2.0f);
        return matrix;
    }

    /**
     * Converts an image point to view coordinates (out[0], out[1]). Returns false for a null point
     * or while there is no matrix.
     */
    public boolean mapToView(Point point, float[] out) {
        if (point == null) {
            return false;
        }
        Matrix matrix = getMatrix();
        if (matrix == null) {
            return false;
        }
        float[] pts = new float[] { (float) point.x, (float) point.y };
        matrix.mapPoints(pts);
        out[0] = pts[0];
        out[1] = pts[1];
        return true;
    }

    /**
     * Converts a view point to an image point (which may lie outside the image). Returns false
     * while there is no matrix.
     */
    public boolean viewToMap(float x, float y, Point out) {
        Matrix matrix = getMatrix();
        Matrix inverse = new Matrix();
        if (matrix == null || !matrix.invert(inverse)) {
            return false;
        }
        float[] pts = new float[] { x, y };
        inverse.mapPoints(pts);
        out.x = pts[0];
        out.y = pts[1];
        return true;
    }

    /**
     * Shows the image point (centerX, centerY) at the view centre, at the given scale (held
     * within the scale limits). The centre is held within the image.
     */
    public void setPosition(double centerX, double centerY, float scale, boolean animate) {
        synchronized (this) {
            current.centerX = clamp(centerX, 0, imageWidth);
            current.centerY = clamp(centerY, 0, imageHeight);
            current.scale = clampScale(scale);
        }
        notifyChanged();
    }

    /** Sets the rotation of the image on screen, in degrees. */
    public void setRotation(float angle, boolean animate) {
        synchronized (this) {
            current.angle = normalizeAngle(angle);
        }
        notifyChanged();
    }

    public synchronized float getRotation() {
        return current.angle;
    }

    /** Centres the view on the point and holds it there until released. */
    public void setFocusPoint(Point point) {
        if (point == null) {
            return;
        }
        synchronized (this) {
            hasFocusPoint = true;
            current.centerX = clamp(point.x, 0, imageWidth);
            current.centerY = clamp(point.y, 0, imageHeight);
        }
        notifyChanged();
    }

    public synchronized void releaseFocusPoint() {
        hasFocusPoint = false;
    }

    /**
     * Moves the image by (dx, dy) view pixels. Returns the part of the move that went past the
     * edge of the image, in image pixels (0, 0 if none); the centre stays within the image.
     */
    public double[] scrollBy(float dx, float dy) {
        double[] over = new double[2];
        synchronized (this) {
            // The view moving by (dx, dy) moves the centre by the opposite, turned back by the
            // rotation and divided by the scale.
            double rad = Math.toRadians(-current.angle);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            double mx = -(dx * cos - dy * sin) / current.scale;
            double my = -(dx * sin + dy * cos) / current.scale;
            double x = current.centerX + mx;
            double y = current.centerY + my;
            double cx = clamp(x, 0, imageWidth);
            double cy = clamp(y, 0, imageHeight);
            over[0] = x - cx;
            over[1] = y - cy;
            current.centerX = cx;
            current.centerY = cy;
        }
        notifyChanged();
        return over;
    }

    /**
     * Zooms by factor about the view point (focusX, focusY), which keeps showing the same image
     * point. Returns the scale that was asked for (which may lie outside the limits, while the
     * scale set is held within them).
     */
    public float zoomBy(float factor, float focusX, float focusY) {
        float wanted;
        synchronized (this) {
            Matrix matrix = getMatrix();
            wanted = current.scale * factor;
            float scale = clampScale(wanted);
            if (matrix != null && scale != current.scale) {
                Point focus = new Point();
                viewToMap(focusX, focusY, focus);
                float ratio = current.scale / scale;
                current.centerX = clamp(focus.x + (current.centerX - focus.x) * ratio, 0, imageWidth);
                current.centerY = clamp(focus.y + (current.centerY - focus.y) * ratio, 0, imageHeight);
            }
            current.scale = scale;
        }
        notifyChanged();
        return wanted;
    }

    /** Turns the image by degrees about the view centre. */
    public void rotateBy(float degrees) {
        synchronized (this) {
            current.angle = normalizeAngle(current.angle + degrees);
        }
        notifyChanged();
    }

    /** Brings an angle in degrees into the range -180 (excluded) to 180. */
    public static float normalizeAngle(float angle) {
        float a = angle % 360.0f;
        if (a > 180.0f) {
            a -= 360.0f;
        } else if (a <= -180.0f) {
            a += 360.0f;
        }
        return a;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onPositionChanged();
        }
    }
}
