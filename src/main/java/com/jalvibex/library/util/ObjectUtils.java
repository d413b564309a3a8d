package com.jalvibex.library.util;

public class ObjectUtils {

    /**
     * Null-safe: two nulls are equal, a null and a value are not.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private ObjectUtils() {}
}
