package com.jalvibex.library.util;

public class StringUtils {

    public static String getLineSeparator() {
        return System.getProperty("line.separator", "\n");
    }

    private StringUtils() {}
}
