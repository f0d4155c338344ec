// Stand-in for the host platform's com.quatator.utils.ArrayHelper: array-to-text helpers.
package com.quatator.utils;

import java.util.Arrays;

/**
 * Array-to-text helpers.
 */
public final class ArrayHelper {

    private ArrayHelper() {
    }

    /** @return e.g. "[0, 2]", or "null" */
    public static String prettyPrint(int[] values) {
        return Arrays.toString(values);
    }

    /** @return the strings joined by the separator ("" for null) */
    public static String stringArrayAsString(String[] values, String separator) {
        return values == null ? "" : String.join(separator, values);
    }
}
