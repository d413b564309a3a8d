package com.jalvibex.library.util;

public class ObjectUtils {

    /**
     * Null-safe: two nulls are equal, a null and a value are not.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Tells instances apart, e.g. two launches of one activity: "in.milanor.LoginActivity@1b2c3d".
     */
    public static String getInstanceKey(Object object) {
        return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }

    private ObjectUtils() {}
}
