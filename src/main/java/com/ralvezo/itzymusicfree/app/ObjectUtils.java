package com.ralvezo.itzymusicfree.app;

/** Small helpers for objects. */
final class ObjectUtils {
    /** True when both are null or a equals b. */
    static boolean equal(Object a, Object b) {
        // A null a is checked first, so equals is never called on null.
        return a == null ? b == null : a.equals(b);
    }
}
