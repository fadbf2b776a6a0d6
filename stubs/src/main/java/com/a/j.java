// Stand-in for the obfuscated wheel-picker library's wheel view (no registry serves it): shows the
// adapter's items around the current one, and a vertical drag moves the current item.
package com.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class j extends View {
    private final ArrayList<e> listeners = new ArrayList<e>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private c<?> adapter = null;
    private int current = 0;
    private float lastY = 0;

    public j(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(c<?> adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int index) {
        if (adapter == null || index < 0 || index >= adapter.items.length || index == current) return;
        int old = current;
        current = index;
        for (e listener : listeners) listener.a(this, old, current);
        invalidate();
    }

    /** Adds a listener told of every change of the current item. */
    public void a(e listener) {
        listeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) return false;
        float step = adapter.textSize * 1.5f;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - lastY) >= step) {
            int moved = (int) ((lastY - event.getY()) / step);
            setCurrentItem(Math.max(0, Math.min(adapter.items.length - 1, current + moved)));
            lastY = event.getY();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) return;
        float step = adapter.textSize * 1.5f;
        paint.setTextSize(adapter.textSize);
        float centerY = getHeight() / 2f;
        for (int i = 0; i < adapter.items.length; i++) {
            float y = centerY + (i - current) * step + adapter.textSize / 3f;
            if (y < 0 || y > getHeight() + adapter.textSize) continue;
            paint.setColor(i == current ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(adapter.items[i]), getWidth() / 2f, y, paint);
        }
    }
}
