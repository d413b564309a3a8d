package com.jalvibex.library.view;

import android.graphics.Rect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screen rects a view had over time, oldest first.
 */
public class ScrollInfo {

    private final List<SensitiveView> rects = new CopyOnWriteArrayList<>();

    /**
     * Adds the rect unless the view is still where it was; returns whether it was added.
     */
    public boolean record(long time, Rect screenRect, int orientation) {
        if (!rects.isEmpty()) {
            SensitiveView last = rects.get(rects.size() - 1);
            if (last.orientation == orientation && last.rect.equals(screenRect)) {
                return false;
            }
        }

        rects.add(new SensitiveView(time, new Rect(screenRect), orientation));
        return true;
    }

    public List<SensitiveView> getRects() {
        return rects;
    }
}
