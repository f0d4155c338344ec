// Stand-in for the host platform's com.quatator.utils.PerfObject: times one named operation.
package com.quatator.utils;

import com.quatator.logging.LoggingManager;

import java.util.logging.Logger;

/**
 * A running timer; stop() logs the elapsed time at FINE.
 */
public class PerfObject {

    private static final Logger LOGGER = LoggingManager.getLogger(PerfObject.class.getPackage().getName());

    private String name;

    private long start;

    PerfObject(String name) {
        restart(name);
    }

    public void restart(String newName) {
        this.name = newName;
        this.start = System.nanoTime();
    }

    public void stop() {
        LOGGER.fine(name + " took " + (System.nanoTime() - start) / 1000000 + " ms");
    }
}
