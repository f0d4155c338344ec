// Stand-in for the host platform's com.quatator.service.text.HashCodeCalculator: null-safe combined hash.
package com.quatator.service.text;

import java.util.Arrays;

/**
 * Null-safe hash of several values.
 */
public final class HashCodeCalculator {

    private HashCodeCalculator() {
    }

    /** @return a hash combining all values (nulls allowed) */
    public static int calculate(Object... values) {
        return Arrays.hashCode(values);
    }
}
