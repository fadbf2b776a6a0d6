// Stand-in for play-services-vision's Tracker (no registry serves play-services-vision): follows one detected
// item from frame to frame; MultiProcessor calls it.
package com.google.android.gms.vision;

public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
