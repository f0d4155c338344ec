// Stand-in for the host platform's com.quatator.service.text.EqualityChecker: null-safe pairwise equality.
package com.quatator.service.text;

/**
 * Null-safe equality of value pairs.
 */
public final class EqualityChecker {

    private EqualityChecker() {
    }

    /**
     * @param pairs values taken two at a time: (a1, b1, a2, b2, ...)
     * @return true if every a equals its b (two nulls are equal)
     */
    public static boolean areEqual(Object... pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object a = pairs[i];
            Object b = pairs[i + 1];
            if (a == null ? b != null : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }
}
