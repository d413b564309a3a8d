package com.jalvibex.library.data;

import com.jalvibex.library.util.HandlerUtils;

/**
 * Follows how many windows the app shows. When one closes while others stay (a dialog over an
 * activity), the listener hears of it on the main thread, as the windows below show again.
 */
public class JalvibexState {

    private NotOnlyDialogClosedListener notOnlyDialogClosedListener;
    private int windowCount;

    public void setNotOnlyDialogClosedListener(NotOnlyDialogClosedListener listener) {
        this.notOnlyDialogClosedListener = listener;
    }

    public void updateWindowCount(int count) {
        boolean closed;
        synchronized (this) {
            closed = count > 0 && count < windowCount;
            windowCount = count;
        }

        final NotOnlyDialogClosedListener listener = notOnlyDialogClosedListener;
        if (closed && listener != null) {
            HandlerUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onNotOnlyDialogClosed();
                }
            });
        }
    }
}
