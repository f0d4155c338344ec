// Stand-in for the host platform's com.quatator.utils.EqualityChecker: null-safe pairwise equality.
package com.quatator.utils;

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
        return com.quatator.service.text.EqualityChecker.areEqual(pairs);
    }
}
