// Stand-in for the obfuscated wheel-picker library's array adapter (no registry serves it).
package com.a;

import android.content.Context;

public class c<T> {
    final T[] items;
    int textSize = 24;

    public c(Context context, T[] items) {
        this.items = items;
    }

    /** Sets the text size in pixels. */
    public void a(int textSize) {
        this.textSize = textSize;
    }
}
