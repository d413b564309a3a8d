/*
 * A singleton that cuts lists from the front so that at most limit entries remain.
 */
package com.jalvibex.library.view;

import java.util.List;

/**
 * Keeps position histories short: the newest limit entries stay.
 */
public enum HistoryTrimmer {
    INSTANCE;

    public <T> void trimRects(List<RectTimeEntry<T>> entries, int limit) {
        trim(entries, limit);
    }

    public void trimStates(ScrollInfo info, int limit) {
        trim(info.getRects(), limit);
    }

    private static void trim(List<?> entries, int limit) {
        // Index 0 holds the oldest entry. With 5 entries and limit 3, the two oldest go; limit 0
        // empties the list.
        while (entries.size() > limit) {
            entries.remove(0);
        }
    }
}
