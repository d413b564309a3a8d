/*
 * Posts runnables to the main thread through one shared Handler that is created lazily. Every
 * public method goes through the synchronized getter, so the Handler can be created on first use
 * from any thread. Only runOnMainThread runs the runnable inline, and only when the caller is
 * already on the main thread.
 */
package com.jalvibex.library.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public class HandlerUtils {

    private static Handler mainHandler;

    private static synchronized Handler getMainHandler() {
        // The Handler is rebuilt whenever the cached one is bound to a looper other than the
        // current main looper.
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void post(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMs) {
        getMainHandler().postDelayed(runnable, delayMs);
    }

    public static void postToMainThread(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    /**
     * At once when called on the main thread, else posted.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    private HandlerUtils() {}
}
