/*
 * String helpers: upper-casing in the locale of the context's configuration, and the system line
 * separator, falling back to "\n" when the property is unset.
 */
package com.jalvibex.library.util;

import android.content.Context;

public class StringUtils {

    /**
     * In the context's language; null stays null.
     */
    public static String toUpperCase(Context context, String text) {
        return text == null ? null : text.toUpperCase(context.getResources().getConfiguration().locale);
    }

    public static String getLineSeparator() {
        return System.getProperty("line.separator", "\n");
    }

    private StringUtils() {}
}
