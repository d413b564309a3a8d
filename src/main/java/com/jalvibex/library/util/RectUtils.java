/*
 * Helpers for android Rect. merge copies the non-empty input rects, then keeps replacing any
 * intersecting pair with its union until no pair intersects.
 */
package com.jalvibex.library.util;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class RectUtils {

    public static void copy(Rect source, Rect destination) {
        destination.set(source);
    }

    /**
     * True for null too.
     */
    public static boolean isEmpty(Rect rect) {
        return rect == null || rect.isEmpty();
    }

    /**
     * Joins overlapping rects into their union until none overlap; the area covered stays the same
     * or grows.
     */
    public static List<Rect> merge(List<Rect> rects) {
        // Working on copies means unions never alter the caller's rects; null and empty entries
        // are dropped here.
        List<Rect> result = new ArrayList<>();
        for (Rect rect : rects) {
            if (!isEmpty(rect)) {
                result.add(new Rect(rect));
            }
        }

        // After each union the scan starts over, because the grown rect may now meet one checked
        // before. With A(0,0,10,10), B(20,0,30,10) and C(5,0,25,10), A and B do not meet, A and C
        // give (0,0,25,10), and on the next pass that meets B, leaving one rect (0,0,30,10).
        boolean merged = true;
        while (merged) {
            merged = false;
            for (int i = 0; i < result.size() && !merged; i++) {
                for (int j = i + 1; j < result.size(); j++) {
                    if (Rect.intersects(result.get(i), result.get(j))) {
                        result.get(i).union(result.remove(j));
                        merged = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private RectUtils() {}
}
