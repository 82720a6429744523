/*
 * Lays out a SurfaceView child, scaled to fit this view while keeping the camera preview's aspect
 * ratio. start records which CameraSource to show, but the camera opens only in startIfReady, once
 * the surface exists. That method is called from start, surfaceCreated and onLayout, so whichever
 * happens last starts the camera. When an overlay is given, it receives the preview size, oriented
 * to the screen, and the facing just after the camera starts.
 */
package com.Allabex.QrCode.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the preview of a CameraSource in a SurfaceView, scaled to fit this view with the
 * preview's aspect ratio kept. The camera is started once both a start was asked for and the
 * surface exists, whichever comes last.
 */
public class CameraSourcePreview extends ViewGroup
{
    private static final String TAG = "CameraSourcePreview";

    private SurfaceView surfaceView;
    /**
     * Set by start and cleared only after the camera has started, so a failed attempt is retried
     * on the next call.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        startRequested = false;
        surfaceAvailable = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Passing null stops the current source and forgets it without releasing it.
     */
    public void start(CameraSource cameraSource) throws IOException
    {
        if (cameraSource == null)
        {
            stop();
        }

        this.cameraSource = cameraSource;

        if (this.cameraSource != null)
        {
            startRequested = true;
            // If the surface does not exist yet, this returns without starting; surfaceCreated or
            // onLayout starts it later.
            startIfReady();
        }
    }

    /**
     * The overlay is stored before start, so startIfReady can configure it in the same call.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException
    {
        this.overlay = overlay;
        start(cameraSource);
    }

    /**
     * Keeps the reference to the source, so calling start with it again can reopen the camera.
     */
    public void stop()
    {
        if (cameraSource != null)
        {
            cameraSource.stop();
        }
    }

    public void release()
    {
        if (cameraSource != null)
        {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException
    {
        if (startRequested && surfaceAvailable)
        {
            // Does nothing if this source is already running.
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null)
            {
                Size size = cameraSource.getPreviewSize();
                // A 1024x768 preview gives min 768 and max 1024. In portrait, the overlay is told
                // 768 wide by 1024 high.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                // The overlay is upright with the screen, so its preview width is the short side
                // in portrait.
                if (isPortraitMode())
                {
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                }
                else
                {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                overlay.clear();
            }
            // Not reached when start throws, so the request stays pending.
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback
    {
        @Override
        public void surfaceCreated(SurfaceHolder surface)
        {
            surfaceAvailable = true;
            try
            {
                startIfReady();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface)
        {
            // Only the flag is cleared. The camera keeps running until stop or release.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Used until a camera has started and previewSize is known.
        int previewWidth = 320;
        int previewHeight = 240;
        if (cameraSource != null)
        {
            Size size = cameraSource.getPreviewSize();
            if (size != null)
            {
                previewWidth = size.getWidth();
                previewHeight = size.getHeight();
            }
        }

        // Swap width and height sizes when in portrait, since it will be rotated 90 degrees
        if (isPortraitMode())
        {
            int tmp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = tmp;
        }

        final int viewWidth = right - left;
        final int viewHeight = bottom - top;

        // Fit the width first; when that makes the preview too tall, fit the height instead.
        int childWidth = viewWidth;
        // Example: a 1080x1920 portrait view with a 1024x768 preview, swapped to 768x1024, gives a
        // height of 1080/768*1024 = 1440, which fits. A 1920x1080 landscape view with the same
        // preview gives 1440, which is too tall, so the height becomes 1080 and the width
        // 1080/768*1024 = 1440.
        int childHeight = (int) (((float) viewWidth / (float) previewWidth) * previewHeight);
        if (childHeight > viewHeight)
        {
            childHeight = viewHeight;
            childWidth = (int) (((float) viewHeight / (float) previewHeight) * previewWidth);
        }

        for (int i = 0; i < getChildCount(); ++i)
        {
            // Every child, including any added from a layout file, is placed at the top-left with
            // the same fitted size.
            getChildAt(i).layout(0, 0, childWidth, childHeight);
        }

        try
        {
            // A layout pass can be the last of the conditions to arrive, so it also tries to start
            // the camera.
            startIfReady();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }

    private boolean isPortraitMode()
    {
        int orientation = getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            return true;
        }

        // An undefined orientation is handled as landscape, with no swap.
        Log.d(TAG, "isPortraitMode returning false by default");
        return false;
    }
}
