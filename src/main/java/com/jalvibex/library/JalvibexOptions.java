package com.jalvibex.library;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.Logger;

import java.util.Map;

/**
 * The options the app passes to launch. A missing option is off.
 */
public class JalvibexOptions {
    private static final String TAG = JalvibexOptions.class.getSimpleName();

    private final boolean crashReport;
    private final boolean videoEnabled;
    private final boolean keyboardMaskingDisabled;

    JalvibexOptions(Map<String, Object> options) {
        crashReport = isOn(options, "CrashReport");
        videoEnabled = isOn(options, "VideoEnabled");
        keyboardMaskingDisabled = isOn(options, "KeyboardMaskingDisabled");

        // The report triggers have no job in this library.
        if (isOn(options, "ShakeToTrigger") || isOn(options, "NotificationBarTrigger")) {
            Logger.warning(TAG, "ShakeToTrigger and NotificationBarTrigger are not supported.", Scope.Generation);
        }
    }

    public boolean isCrashReportEnabled() {
        return crashReport;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * With it, the video hides no keyboard, only the sensitive views themselves.
     */
    public boolean isKeyboardMaskingDisabled() {
        return keyboardMaskingDisabled;
    }

    /**
     * Logcat records below this level are not collected.
     */
    public JalvibexLogLevel getLogLevel() {
        return JalvibexLogLevel.Debug;
    }

    private static boolean isOn(Map<String, Object> options, String name) {
        return options != null && Boolean.TRUE.equals(options.get(name));
    }
}
