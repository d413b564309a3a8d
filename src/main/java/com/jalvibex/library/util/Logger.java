package com.jalvibex.library.util;

import android.util.Log;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.storage.EventManager;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.Scope;

/**
 * Writes the library's own messages to the Android log and, once the core runs, keeps each one as
 * an internal log event.
 */
public class Logger {

    public static void error(String tag, String message, Throwable e, Scope scope) {
        log(Log.ERROR, tag, message, e, scope);
    }

    public static void error(String tag, String message, Scope scope) {
        log(Log.ERROR, tag, message, null, scope);
    }

    public static void error(String tag, String message, Throwable e) {
        log(Log.ERROR, tag, message, e, Scope.Generation);
    }

    /**
     * An error caught where the library carries on; kept like any other error.
     */
    public static void reportError(String tag, String message, Throwable e, Scope scope) {
        log(Log.ERROR, tag, message, e, scope);
    }

    public static void logError(String tag, String message, Throwable e) {
        log(Log.ERROR, tag, message, e, Scope.Generation);
    }

    /**
     * Returns null when the core is not running, so nothing was kept.
     */
    public static InternalLogEvent logErrorEvent(String tag, String message, Throwable e, Scope scope) {
        return log(Log.ERROR, tag, message, e, scope);
    }

    public static void warning(String tag, String message, Scope scope) {
        log(Log.WARN, tag, message, null, scope);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null, Scope.Generation);
    }

    private static InternalLogEvent log(int level, String tag, String message, Throwable e, Scope scope) {
        if (e != null) {
            message = message + StringUtils.getLineSeparator() + Log.getStackTraceString(e);
        }
        Log.println(level, tag, message);

        JalvibexCore core = JalvibexCore.getInstance();
        EventManager events = core == null ? null : core.getEventsCollector();
        if (events == null) {
            return null;
        }

        InternalLogEvent event = new InternalLogEvent();
        event.scope = scope;
        event.level = level;
        event.tag = tag;
        event.message = message;
        events.addInternalLog(event);

        return event;
    }

    private Logger() {}
}
