package com.jalvibex.library.events;

import android.util.Log;

/**
 * Log levels with their android.util.Log priority and their logcat letter.
 */
public enum JalvibexLogLevel {
    Verbose(Log.VERBOSE, 'V'),
    Debug(Log.DEBUG, 'D'),
    Info(Log.INFO, 'I'),
    Warning(Log.WARN, 'W'),
    Error(Log.ERROR, 'E'),
    Assert(Log.ASSERT, 'F');

    private final int intValue;
    private final char logcatSymbol;

    JalvibexLogLevel(int intValue, char logcatSymbol) {
        this.intValue = intValue;
        this.logcatSymbol = logcatSymbol;
    }

    public int getIntValue() {
        return intValue;
    }

    public char getLogcatSymbol() {
        return logcatSymbol;
    }

    /**
     * Either case matches; null or an unknown letter gives Info.
     */
    public static JalvibexLogLevel fromLogcatSymbol(Character symbol) {
        if (symbol != null) {
            for (JalvibexLogLevel level : values()) {
                if (level.logcatSymbol == Character.toUpperCase(symbol)) {
                    return level;
                }
            }
        }

        return Info;
    }
}
