// Stand-in for Google Play services vision's com.google.android.gms.vision.Detector (play-services-vision):
// detect() finds the items in one frame; receiveFrame() runs it and hands the result to the processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T>
{
    private final Object processorLock = new Object();
    private Processor<T> processor;

    /**
     * The items found in the frame, keyed by an id that stays the same for one item across frames.
     */
    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational()
    {
        return true;
    }

    public boolean setFocus(int id)
    {
        return true;
    }

    public void receiveFrame(Frame frame)
    {
        synchronized (processorLock)
        {
            if (processor == null)
            {
                throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
            }
            Frame.Metadata metadata = frame.getMetadata();
            SparseArray<T> items = detect(frame);
            processor.receiveDetections(new Detections<>(items, metadata, isOperational()));
        }
    }

    public void setProcessor(Processor<T> processor)
    {
        synchronized (processorLock)
        {
            if (this.processor != null)
            {
                this.processor.release();
            }
            this.processor = processor;
        }
    }

    public void release()
    {
        synchronized (processorLock)
        {
            if (processor != null)
            {
                processor.release();
                processor = null;
            }
        }
    }

    public interface Processor<T>
    {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T>
    {
        private final SparseArray<T> detectedItems;
        private final Frame.Metadata frameMetadata;
        private final boolean detectorIsOperational;

        public Detections(SparseArray<T> detectedItems, Frame.Metadata frameMetadata, boolean detectorIsOperational)
        {
            this.detectedItems = detectedItems;
            this.frameMetadata = frameMetadata;
            this.detectorIsOperational = detectorIsOperational;
        }

        public SparseArray<T> getDetectedItems()
        {
            return detectedItems;
        }

        public Frame.Metadata getFrameMetadata()
        {
            return frameMetadata;
        }

        public boolean detectorIsOperational()
        {
            return detectorIsOperational;
        }
    }
}
