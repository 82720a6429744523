/*
 * Owns one android.hardware.Camera at a time, opened and configured by start and closed by stop.
 * Builder fills in a single CameraSource whose settings createCamera reads when the camera opens.
 * While running, the camera fills a fixed pool of NV21 buffers. CameraPreviewCallback wraps each
 * buffer in a Frame, using the previewSize and rotation saved at open time, passes it to the
 * detector, then returns the buffer to the camera. start, stop and release share cameraLock, so
 * opening and closing never overlap.
 */
package com.Allabex.QrCode.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera preview and hands each preview frame to a detector. The camera is opened with
 * the facing, preview size, frame rate, focus and flash modes given to the Builder, as near as
 * the camera supports them. Frames go to the detector on the thread that delivers the camera's
 * preview callbacks, one at a time, and their buffers are then given back to the camera.
 */
@SuppressWarnings("deprecation")
public class CameraSource
{
    /**
     * Same values as Camera.CameraInfo, so getIdForRequestedCamera can compare them directly with
     * CameraInfo.facing.
     */
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "CameraSource";
    /**
     * Buffers handed to the camera, so it can fill one while another is being detected.
     */
    private static final int PREVIEW_BUFFER_COUNT = 4;

    private Context context;
    /**
     * Guards camera. A non-null camera means the source is started.
     */
    private final Object cameraLock = new Object();
    private Camera camera;
    private int facing = CAMERA_FACING_BACK;
    /**
     * The rotation of the frames, one of Frame.ROTATION_*.
     */
    private int rotation;
    /**
     * Written by createCamera and not cleared by stop, so it keeps the size of the last open
     * camera.
     */
    private Size previewSize;
    /**
     * Used only by selectPreviewFpsRange; the camera is set to the nearest range it lists.
     */
    private float requestedFps = 30.0f;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private String focusMode = null;
    private String flashMode = null;
    private Detector<?> detector;
    /**
     * Incremented on the preview callback thread for every frame. It is not reset when the camera
     * is restarted.
     */
    private int frameId = 0;

    /**
     * Instances come only from Builder, which always sets context and detector.
     */
    private CameraSource()
    {
    }

    /**
     * Every setter writes straight into one shared instance, and build returns that same instance
     * each time. Setters called after build therefore change the built source, and they take
     * effect at the next start.
     */
    public static class Builder
    {
        private final CameraSource cameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector)
        {
            if (context == null)
            {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null)
            {
                throw new IllegalArgumentException("No detector supplied.");
            }
            cameraSource.context = context;
            cameraSource.detector = detector;
        }

        public Builder setRequestedFps(float fps)
        {
            if (fps <= 0)
            {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * The camera's supported preview size nearest to this one is used.
         */
        public Builder setRequestedPreviewSize(int width, int height)
        {
            // Rejects zero, negative and absurdly large sizes before any camera is asked.
            final int MAX = 1000000;
            if ((width <= 0) || (width > MAX) || (height <= 0) || (height > MAX))
            {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        /**
         * CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
         */
        public Builder setFacing(int facing)
        {
            if ((facing != CAMERA_FACING_BACK) && (facing != CAMERA_FACING_FRONT))
            {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            cameraSource.facing = facing;
            return this;
        }

        /**
         * A Camera.Parameters focus mode, used when the camera supports it; null leaves the
         * camera's own.
         */
        public Builder setFocusMode(String mode)
        {
            cameraSource.focusMode = mode;
            return this;
        }

        /**
         * A Camera.Parameters flash mode, used when the camera supports it; null leaves the
         * camera's own.
         */
        public Builder setFlashMode(String mode)
        {
            cameraSource.flashMode = mode;
            return this;
        }

        public CameraSource build()
        {
            return cameraSource;
        }
    }

    /**
     * Opens the camera and starts the preview on the given surface. Does nothing when it is
     * already started.
     *
     * @throws IOException when there is no camera with the requested facing or it cannot show
     *                     the preview on the surface
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException
    {
        synchronized (cameraLock)
        {
            if (camera != null)
            {
                return this;
            }

            // If createCamera throws, camera stays null, so a later start tries again.
            camera = createCamera();
            try
            {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            }
            catch (IOException | RuntimeException e)
            {
                // The camera is released and the field cleared, so a failed start leaves the
                // source stopped and restartable.
                camera.release();
                camera = null;
                // Runtime failures from the camera are wrapped, so callers handle a single
                // exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
        return this;
    }

    /**
     * Stops the preview and closes the camera. The source can be started again.
     */
    public void stop()
    {
        synchronized (cameraLock)
        {
            if (camera != null)
            {
                camera.stopPreview();
                // The callback is removed before release, so no more frames reach the detector
                // from this camera.
                camera.setPreviewCallbackWithBuffer(null);
                try
                {
                    // Failure to detach the surface is only logged; the camera is still released
                    // below.
                    camera.setPreviewDisplay(null);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release()
    {
        synchronized (cameraLock)
        {
            // Java monitors are reentrant, so stop can take cameraLock again here. The detector is
            // released only after the frame callback has been removed.
            stop();
            detector.release();
        }
    }

    /**
     * The size of the preview frames, or null before the camera is started.
     */
    public Size getPreviewSize()
    {
        return previewSize;
    }

    public int getCameraFacing()
    {
        return facing;
    }

    private Camera createCamera() throws IOException
    {
        // -1 means no camera has this facing, turned into an IOException before anything is
        // opened.
        int requestedCameraId = getIdForRequestedCamera(facing);
        if (requestedCameraId == -1)
        {
            throw new IOException("Could not find requested camera.");
        }

        Camera newCamera;
        try
        {
            newCamera = Camera.open(requestedCameraId);
        }
        catch (RuntimeException e)
        {
            throw new IOException("Could not open camera " + requestedCameraId, e);
        }

        Camera.Parameters parameters = newCamera.getParameters();

        // Chosen first, because the buffer size and the frame dimensions in the callback both
        // depend on it.
        previewSize = selectPreviewSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        // NV21 is fixed here and must match the format passed to Frame.Builder in the callback.
        parameters.setPreviewFormat(ImageFormat.NV21);

        int[] fpsRange = selectPreviewFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null)
        {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        // Also sets the rotation field, which the callback stamps on every Frame.
        int degrees = setRotation(newCamera, parameters, requestedCameraId);

        if (focusMode != null)
        {
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            // An unsupported or unlisted mode is logged and skipped, so the camera keeps its
            // default rather than failing.
            if (supportedFocusModes != null && supportedFocusModes.contains(focusMode))
            {
                parameters.setFocusMode(focusMode);
            }
            else
            {
                Log.i(TAG, "Camera focus mode: " + focusMode + " is not supported on this device.");
            }
        }

        if (flashMode != null)
        {
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes != null && supportedFlashModes.contains(flashMode))
            {
                parameters.setFlashMode(flashMode);
            }
            else
            {
                Log.i(TAG, "Camera flash mode: " + flashMode + " is not supported on this device.");
            }
        }

        // All parameter changes take effect together in this one call.
        newCamera.setParameters(parameters);
        newCamera.setDisplayOrientation(degrees);

        // With a buffered callback, frames arrive only while a buffer added by addCallbackBuffer
        // is free. Returning each buffer in the callback keeps the preview flowing.
        newCamera.setPreviewCallbackWithBuffer(new CameraPreviewCallback());
        // NV21 uses 12 bits per pixel. For 1024x768 that is 1024*768*12/8 = 1179648 bytes, plus 1,
        // giving 1179649.
        int bufferSize = previewSize.getWidth() * previewSize.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        for (int i = 0; i < PREVIEW_BUFFER_COUNT; i++)
        {
            newCamera.addCallbackBuffer(new byte[bufferSize]);
        }

        return newCamera;
    }

    /**
     * Returns the first camera id whose facing matches, or -1 when there is none.
     */
    private static int getIdForRequestedCamera(int facing)
    {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i)
        {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The supported size nearest to the requested one; the requested one when the camera lists
     * none.
     */
    private Size selectPreviewSize(List<Camera.Size> supportedSizes)
    {
        // With no supported sizes listed, the requested size is used as is.
        Size selected = new Size(requestedPreviewWidth, requestedPreviewHeight);
        if (supportedSizes == null || supportedSizes.isEmpty())
        {
            return selected;
        }

        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : supportedSizes)
        {
            // The distance is the sum of the width and height differences. Requesting 1024x768:
            // 1280x720 scores 256+48=304 and 960x720 scores 64+48=112, so 960x720 wins. The strict
            // less-than keeps the earlier size on a tie.
            int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
            if (diff < minDiff)
            {
                selected = new Size(size.width, size.height);
                minDiff = diff;
            }
        }
        return selected;
    }

    /**
     * The supported frame rate range whose ends are nearest to the requested rate, or null when
     * the camera lists none.
     */
    private int[] selectPreviewFpsRange(List<int[]> supportedRanges)
    {
        // An empty list also ends as null, because selectedRange is never set; the camera then
        // keeps its default range.
        if (supportedRanges == null)
        {
            return null;
        }

        // Ranges are given in frames per 1000 seconds.
        int desiredFps = (int) (requestedFps * 1000.0f);
        int[] selectedRange = null;
        int minDiff = Integer.MAX_VALUE;
        for (int[] range : supportedRanges)
        {
            // For 30 fps, desiredFps is 30000. Range {15000,30000} scores 15000+0=15000, and
            // {30000,30000} scores 0, so the fixed range wins.
            int diff = Math.abs(desiredFps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(desiredFps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff)
            {
                selectedRange = range;
                minDiff = diff;
            }
        }
        return selectedRange;
    }

    /**
     * Sets the picture rotation from the display's rotation and the camera's mounting, keeps the
     * frame rotation for the detector, and returns the display orientation in degrees.
     */
    private int setRotation(Camera camera, Camera.Parameters parameters, int cameraId)
    {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager, the display is treated as unrotated.
        int displayRotation = (windowManager != null) ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        switch (displayRotation)
        {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int angle;
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Example: a front camera mounted at 270 with the display at 90 gives (270+90)%360 =
            // 0, and a display angle of (360-0)%360 = 0.
            angle = (cameraInfo.orientation + degrees) % 360;
            // The front camera's preview is mirrored.
            displayAngle = (360 - angle) % 360;
        }
        else
        {
            // Example: a back camera mounted at 90 with the display at 0 gives (90-0+360)%360 = 90
            // for both angles.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }

        // Camera orientations and display degrees are multiples of 90, so this gives 0 to 3. For
        // example, 90 becomes 1.
        rotation = angle / 90;
        // Sets the rotation used for captured pictures, separate from the preview orientation set
        // through setDisplayOrientation.
        parameters.setRotation(angle);
        return displayAngle;
    }

    /**
     * Hands each preview frame to the detector and gives its buffer back to the camera.
     */
    private class CameraPreviewCallback implements Camera.PreviewCallback
    {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            // A null frame carries no buffer, so there is nothing to return to the camera.
            if (data == null)
            {
                return;
            }
            try
            {
                // ByteBuffer.wrap shares the camera's array. Once receiveFrame returns, the
                // finally block hands that array back for refilling, so the detector must be done
                // reading it by then.
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(SystemClock.elapsedRealtime())
                        .setRotation(rotation)
                        .build();
                detector.receiveFrame(frame);
            }
            catch (Throwable t)
            {
                Log.e(TAG, "Exception thrown from receiver.", t);
            }
            finally
            {
                if (camera != null)
                {
                    // This camera is the callback's parameter, which hides the field of the same
                    // name.
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
