// Stand-in for Google Play services vision's com.google.android.gms.vision.MultiProcessor (play-services-vision):
// keeps one Tracker per detected item id, made by the Factory; an item missing for more than maxGapFrames
// frames in a row is done.
package com.google.android.gms.vision;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class MultiProcessor<T> implements Detector.Processor<T>
{
    private final Factory<T> factory;
    private int maxGapFrames = 3;
    private final SparseArray<Tracker<T>> trackers = new SparseArray<>();
    private final SparseIntArray missingFrames = new SparseIntArray();

    private MultiProcessor(Factory<T> factory)
    {
        this.factory = factory;
    }

    public interface Factory<T>
    {
        Tracker<T> create(T item);
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections)
    {
        SparseArray<T> items = detections.getDetectedItems();

        // New items get a tracker, known ones an update.
        for (int i = 0; i < items.size(); i++)
        {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = trackers.get(id);
            if (tracker == null)
            {
                tracker = factory.create(item);
                if (tracker == null)
                {
                    continue;
                }
                trackers.put(id, tracker);
                tracker.onNewItem(id, item);
            }
            missingFrames.delete(id);
            tracker.onUpdate(detections, item);
        }

        // Items not seen in this frame are missing, and done after too many frames.
        List<Integer> doneIds = new ArrayList<>();
        for (int i = 0; i < trackers.size(); i++)
        {
            int id = trackers.keyAt(i);
            if (items.indexOfKey(id) < 0)
            {
                int gap = missingFrames.get(id, 0) + 1;
                missingFrames.put(id, gap);
                if (gap > maxGapFrames)
                {
                    doneIds.add(id);
                }
                else
                {
                    trackers.valueAt(i).onMissing(detections);
                }
            }
        }
        for (Integer id : doneIds)
        {
            Tracker<T> tracker = trackers.get(id);
            trackers.remove(id);
            missingFrames.delete(id);
            tracker.onDone();
        }
    }

    @Override
    public void release()
    {
        for (int i = 0; i < trackers.size(); i++)
        {
            trackers.valueAt(i).onDone();
        }
        trackers.clear();
        missingFrames.clear();
    }

    public static class Builder<T>
    {
        private final MultiProcessor<T> processor;

        public Builder(Factory<T> factory)
        {
            if (factory == null)
            {
                throw new IllegalArgumentException("No factory supplied.");
            }
            processor = new MultiProcessor<>(factory);
        }

        public Builder<T> setMaxGapFrames(int maxGapFrames)
        {
            if (maxGapFrames < 0)
            {
                throw new IllegalArgumentException("Invalid max gap: " + maxGapFrames);
            }
            processor.maxGapFrames = maxGapFrames;
            return this;
        }

        public MultiProcessor<T> build()
        {
            return processor;
        }
    }
}
