package com.jalvibex.library.view;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A rect that holds from its time until the next entry's.
 */
public class RectTimeEntry<T> {

    public final T rect;
    public final long time;

    public RectTimeEntry(T rect, long time) {
        this.rect = rect;
        this.time = time;
    }

    /**
     * The rects of entries (oldest first) in effect between from and to.
     */
    public static List<Rect> collectRects(List<RectTimeEntry<Rect>> entries, long from, long to) {
        List<Rect> result = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            RectTimeEntry<Rect> entry = entries.get(i);
            boolean superseded = i + 1 < entries.size() && entries.get(i + 1).time <= from;
            if (entry.time <= to && !superseded) {
                result.add(entry.rect);
            }
        }
        return result;
    }
}
