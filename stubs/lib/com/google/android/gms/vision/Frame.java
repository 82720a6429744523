// Stand-in for Google Play services vision's com.google.android.gms.vision.Frame (play-services-vision):
// one image handed to a Detector, either a Bitmap or NV21/YV12 image data with its size.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame
{
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata metadata = new Metadata();
    private ByteBuffer data;
    private Bitmap bitmap;

    private Frame()
    {
    }

    public Metadata getMetadata()
    {
        return metadata;
    }

    /**
     * The image data as given, or null for a bitmap frame.
     */
    public ByteBuffer getGrayscaleImageData()
    {
        // For a bitmap frame this stub gives null, where the public Frame works out a grayscale
        // buffer from the bitmap's pixels.
        return data;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public static class Metadata
    {
        private int width;
        private int height;
        private int id;
        private long timestampMillis;
        private int rotation;
        private int format = -1;

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }

        public int getId()
        {
            return id;
        }

        public long getTimestampMillis()
        {
            return timestampMillis;
        }

        public int getRotation()
        {
            return rotation;
        }

        public int getFormat()
        {
            return format;
        }
    }

    public static class Builder
    {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format)
        {
            if (data == null)
            {
                throw new IllegalArgumentException("Null image data supplied.");
            }
            if (format != ImageFormat.NV16 && format != ImageFormat.NV21 && format != ImageFormat.YV12)
            {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            if (data.capacity() < width * height)
            {
                throw new IllegalArgumentException("Invalid image data size.");
            }
            frame.data = data;
            frame.bitmap = null;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Builder setBitmap(Bitmap bitmap)
        {
            frame.bitmap = bitmap;
            frame.data = null;
            frame.metadata.width = bitmap.getWidth();
            frame.metadata.height = bitmap.getHeight();
            frame.metadata.format = -1;
            return this;
        }

        public Builder setId(int id)
        {
            frame.metadata.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis)
        {
            frame.metadata.timestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation)
        {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build()
        {
            if (frame.data == null && frame.bitmap == null)
            {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            return frame;
        }
    }
}
