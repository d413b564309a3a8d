package com.jalvibex.library.view;

import android.view.View;

import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A tracked view: its screen rects over time (the sensitive list), its mode, and when it was last
 * focused, seen and moved.
 */
public class ViewInfo extends ScrollInfo {

    ViewMode mode = ViewMode.None;
    /**
     * Null until known.
     */
    Boolean focused;
    /**
     * When focus was lost; null while focused or never lost.
     */
    Long focusTime;
    long lastSeen = System.currentTimeMillis();
    WeakReference<View> scrollParent;
    private final WeakReference<View> rootView;
    private volatile long lastMoveTime;

    public ViewInfo(View scrollParent, View rootView) {
        this.scrollParent = new WeakReference<>(scrollParent);
        this.rootView = new WeakReference<>(rootView);
    }

    void addSensitiveView(SensitiveView sensitiveView) {
        getRects().add(sensitiveView);
    }

    /**
     * Focused while a layout pass is still to come (the keyboard resizing the window, for
     * instance), so where it will be drawn is not known yet.
     */
    boolean isReady(View view) {
        if (Boolean.TRUE.equals(focused) && !view.hasFocus()) {
            // Focus can leave without the global focus listener naming this view (a focused view
            // hidden hands focus on with no old focus), so the view itself is asked.
            focused = false;
            focusTime = System.currentTimeMillis();
        }
        return Boolean.TRUE.equals(focused) && view.isLayoutRequested();
    }

    /**
     * Moved (laid out anew or scrolled) at or after time.
     */
    boolean isPendingSince(long time) {
        return lastMoveTime >= time;
    }

    /**
     * Focused now, or lost focus at or after time.
     */
    boolean isEditingSince(long time) {
        return Boolean.TRUE.equals(focused) || focusTime != null && focusTime >= time;
    }

    boolean isSuspended(View view) {
        return !ViewUtils.isAttachedToWindowSafe(view);
    }

    boolean hasActivitySince(long time) {
        return isEditingSince(time) || isPendingSince(time);
    }

    View getScrollParent() {
        return scrollParent == null ? null : scrollParent.get();
    }

    View getRootView() {
        return rootView.get();
    }

    /**
     * The rects to hide; for a plain view, its own rects.
     */
    List<SensitiveView> getSensitiveList() {
        return getRects();
    }

    /**
     * On a scroll anywhere in the window: a view inside a scroll container may have moved.
     */
    void refresh() {
        if (getScrollParent() != null) {
            lastMoveTime = System.currentTimeMillis();
        }
    }

    void onLayoutChanged(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            lastMoveTime = System.currentTimeMillis();
        }
    }
}
