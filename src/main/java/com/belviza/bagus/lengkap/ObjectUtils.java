/*
 * Null-tolerant equality: two nulls are equal, and a null never equals a non-null.
 */
package com.belviza.bagus.lengkap;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
