// Stand-in for play-services-vision's Detector (no registry serves play-services-vision): detect() finds the
// items in one camera frame, and receiveFrame passes them on to the processor set with setProcessor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Detects the items in the frame and hands them to the processor. */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        synchronized (this) {
            if (processor != null) processor.receiveDetections(new Detections<T>(items));
        }
    }

    public void release() {
        synchronized (this) {
            if (processor != null) processor.release();
            processor = null;
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}
