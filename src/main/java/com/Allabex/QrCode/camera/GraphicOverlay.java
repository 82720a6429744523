/*
 * Keeps a list of Graphic objects and draws them in onDraw. Detection threads can add, remove and
 * clear graphics, so the list and the camera info are guarded by one lock, and every change posts
 * a redraw. Graphics give positions in preview coordinates. Each onDraw recomputes the scale
 * factors from the canvas size and the preview size passed to setCameraInfo. translateX and
 * translateY apply those factors, and translateX mirrors x for the front camera.
 */
package com.Allabex.QrCode.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview that holds graphics for the detected items. The graphics
 * are given in camera preview coordinates; setCameraInfo gives the preview size and facing so
 * that each graphic can scale and mirror them to view coordinates.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View
{
    /**
     * Held for the whole of onDraw, so graphics cannot change while they are being drawn.
     */
    private final Object lock = new Object();
    private int previewWidth;
    /**
     * Stays 1.0 until onDraw runs with a non-zero preview size; after that it holds the value from
     * the last draw.
     */
    private float widthScaleFactor = 1.0f;
    private int previewHeight;
    private float heightScaleFactor = 1.0f;
    private int facing = CameraSource.CAMERA_FACING_BACK;
    private final List<T> graphics = new ArrayList<>();

    /**
     * One item drawn on the overlay. Subclasses draw in draw(Canvas), turning preview coordinates
     * into view coordinates with translateX and translateY.
     */
    public static abstract class Graphic
    {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay)
        {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * A horizontal length in preview coordinates, in view pixels.
         */
        public float scaleX(float horizontal)
        {
            return horizontal * overlay.widthScaleFactor;
        }

        public float scaleY(float vertical)
        {
            return vertical * overlay.heightScaleFactor;
        }

        /**
         * An x in preview coordinates, in view coordinates; mirrored for the front camera.
         */
        public float translateX(float x)
        {
            if (overlay.facing == CameraSource.CAMERA_FACING_FRONT)
            {
                // Mirrored across the view's width. With a view 1080 wide and a scaled x of 100,
                // the result is 980.
                return overlay.getWidth() - scaleX(x);
            }
            else
            {
                return scaleX(x);
            }
        }

        public float translateY(float y)
        {
            return scaleY(y);
        }

        public void postInvalidate()
        {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void clear()
    {
        synchronized (lock)
        {
            graphics.clear();
        }
        // postInvalidate is called outside the lock and works from any thread, so the redraw never
        // waits on the lock.
        postInvalidate();
    }

    /**
     * Adds a graphic; adding one that is already shown does nothing.
     */
    public void add(T graphic)
    {
        synchronized (lock)
        {
            // contains compares with equals, so an equal graphic counts as already added.
            if (!graphics.contains(graphic))
            {
                graphics.add(graphic);
            }
        }
        postInvalidate();
    }

    public void remove(T graphic)
    {
        synchronized (lock)
        {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * The graphic added first of those shown, or null when there is none.
     */
    public T getFirstGraphic()
    {
        synchronized (lock)
        {
            return graphics.isEmpty() ? null : graphics.get(0);
        }
    }

    /**
     * The preview size and the facing of the camera whose frames the graphics come from.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing)
    {
        synchronized (lock)
        {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        synchronized (lock)
        {
            // Skipped until setCameraInfo gives a non-zero size, which avoids dividing by zero;
            // the factors keep their previous values.
            if ((previewWidth != 0) && (previewHeight != 0))
            {
                // Example: a canvas 1080 wide over a preview 768 wide gives a factor of 1080/768 =
                // 1.40625.
                widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
            }

            // Graphics are drawn in the order they were added, so later ones are painted on top.
            for (Graphic graphic : graphics)
            {
                graphic.draw(canvas);
            }
        }
    }
}
