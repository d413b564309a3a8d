package com.jalvibex.library;

import android.app.Application;

import java.util.HashMap;

/**
 * The library's entry point for the app.
 */
public class Jalvibex {

    /**
     * Starts the library once per process; later calls are ignored. Options read: CrashReport,
     * VideoEnabled, ShakeToTrigger and NotificationBarTrigger (Boolean values).
     */
    public static void launch(Application application, String appToken, HashMap<String, Object> options) {
        JalvibexCore.launch(application, appToken, new JalvibexOptions(options));
    }

    private Jalvibex() {}
}
