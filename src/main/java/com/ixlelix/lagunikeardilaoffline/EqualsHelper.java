package com.ixlelix.lagunikeardilaoffline;

final class EqualsHelper {
    private EqualsHelper() {
    }

    /**
     * equals that takes nulls: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
