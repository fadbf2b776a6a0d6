// Stand-in for play-services-vision's MultiProcessor (no registry serves play-services-vision): one Tracker per
// item id, made by the Factory when the id first shows up, updated while it stays in view and ended when it
// is gone from a frame.
package com.google.android.gms.vision;

import android.util.SparseArray;

public class MultiProcessor<T> implements Detector.Processor<T> {

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    private final Factory<T> factory;
    private final SparseArray<Tracker<T>> trackers = new SparseArray<Tracker<T>>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = trackers.size() - 1; i >= 0; i--) {
            if (items.indexOfKey(trackers.keyAt(i)) < 0) {
                trackers.valueAt(i).onMissing(detections);
                trackers.valueAt(i).onDone();
                trackers.removeAt(i);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            Tracker<T> tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.create(items.valueAt(i));
                trackers.put(id, tracker);
                tracker.onNewItem(id, items.valueAt(i));
            } else {
                tracker.onUpdate(detections, items.valueAt(i));
            }
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < trackers.size(); i++) trackers.valueAt(i).onDone();
        trackers.clear();
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<T>(factory);
        }
    }
}
