/*
 * Draws a set of overlay graphics over a camera preview, mapping preview coordinates onto this
 * view. add, remove and clear change the set under a lock and request a redraw with
 * postInvalidate, which may be called off the UI thread. onDraw recomputes the width and height
 * scale factors from the canvas and preview sizes, then draws each graphic while holding the same
 * lock. Graphics use the scale and translate helpers, which read those factors and mirror
 * horizontally when facing is 1.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    private int previewWidth;
    private float widthScaleFactor = 1.0f;
    private int previewHeight;
    private float heightScaleFactor = 1.0f;
    private int facing = 0;
    /**
     * A HashSet, so adding the same graphic twice keeps one entry, and drawing order is not
     * defined.
     */
    private Set<T> graphics = new HashSet<>();

    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float horizontal) {
            // Example: a preview 640 wide drawn on a 1280-wide canvas gives a factor of 2, so x
            // 100 maps to 200.
            return horizontal * overlay.widthScaleFactor;
        }

        public float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor;
        }

        public float translateX(float x) {
            // facing 1: mirrored horizontally
            if (overlay.facing == 1) {
                // Mirrored case: with a view width of 1280 and a factor of 2, x 100 maps to 1280 -
                // 200 = 1080.
                return overlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        public float translateY(float y) {
            return scaleY(y);
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public List<T> getGraphics() {
        synchronized (lock) {
            // Returns a copy made under the lock, so callers can iterate over it without holding
            // the lock.
            return new Vector<>(graphics);
        }
    }

    public float getHeightScaleFactor() {
        // The factors change only inside onDraw, so before the first draw they are still 1.0.
        return heightScaleFactor;
    }

    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {

            // Skipping a zero preview size avoids dividing by zero; the factors keep their last
            // values.
            if (previewWidth != 0 && previewHeight != 0) {
                widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
            }

            for (T graphic : graphics) {
                // Drawing happens under the lock, so add, remove or clear from another thread
                // waits until the frame is done.
                graphic.draw(canvas);
            }
        }

    }
}
