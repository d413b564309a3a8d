package com.jalvibex.library.view;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/**
 * Where something to hide was on the screen from a time on, in the orientation of then.
 */
public class SensitiveView {

    public final long time;
    public final Rect rect;
    public final int orientation;

    public SensitiveView(long time, Rect rect, int orientation) {
        this.time = time;
        this.rect = rect;
        this.orientation = orientation;
    }

    /**
     * Adds to out the rects of history (oldest first) that were in effect between from and to:
     * an entry holds from its time until the first later time in the list, so entries of one time
     * hold together. Rects are cut to what lies below and right of scroll (a scroll view's corner)
     * and inside windowRect (the window), and empty ones are left out. An entry of another
     * orientation means the screen turned meanwhile: then nothing is certain and the answer is
     * WholeScreen.
     */
    public static MaskType computeMask(List<SensitiveView> history, Point scroll, Rect windowRect, long from, long to, int orientation, List<SensitiveView> out) {
        boolean added = false;
        for (int i = 0; i < history.size(); i++) {
            SensitiveView view = history.get(i);
            if (view.time > to || supersededAt(history, i, from)) {
                continue;
            }
            if (view.orientation != orientation) {
                return MaskType.WholeScreen;
            }

            Rect rect = new Rect(view.rect);
            if (scroll != null) {
                rect.left = Math.max(rect.left, scroll.x);
                rect.top = Math.max(rect.top, scroll.y);
            }
            if (windowRect != null && !rect.intersect(windowRect)) {
                continue;
            }
            if (rect.isEmpty()) {
                continue;
            }

            out.add(new SensitiveView(view.time, rect, orientation));
            added = true;
        }

        return added ? MaskType.Rects : MaskType.None;
    }

    /**
     * The union of the rects; needs a non-empty list.
     */
    public static Rect boundingRect(List<SensitiveView> views) {
        Rect result = new Rect(views.get(0).rect);
        for (int i = 1; i < views.size(); i++) {
            result.union(views.get(i).rect);
        }
        return result;
    }

    private static boolean supersededAt(List<SensitiveView> history, int index, long time) {
        long entryTime = history.get(index).time;
        for (int i = index + 1; i < history.size(); i++) {
            long later = history.get(i).time;
            if (later > entryTime) {
                return later <= time;
            }
        }
        return false;
    }
}
