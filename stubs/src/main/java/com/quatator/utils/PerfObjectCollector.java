// Stand-in for the host platform's com.quatator.utils.PerfObjectCollector: starts timers.
package com.quatator.utils;

/**
 * Starts performance timers.
 */
public final class PerfObjectCollector {

    private PerfObjectCollector() {
    }

    public static PerfObject startNew(String name) {
        return new PerfObject(name);
    }
}
