// Stand-in for the host platform's com.quatator.utils.text.StringUtilities: null-safe string tests.
package com.quatator.utils.text;

/**
 * Null-safe string tests.
 */
public final class StringUtilities {

    private StringUtilities() {
    }

    /** @return true for null or "" */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** @return true for null or text that is blank once trimmed */
    public static boolean isEmptyOnTrim(String s) {
        return s == null || s.trim().isEmpty();
    }
}
