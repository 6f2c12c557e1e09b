/*
 * A static helper for comparison. When a is non-null, the result is a.equals(b), so it follows a's
 * equals method.
 */
package com.cyrevik.ahmed_alajmi;

/**
 * Small helpers on plain objects.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
