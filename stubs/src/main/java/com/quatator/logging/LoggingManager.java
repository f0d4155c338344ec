// Stand-in for the host platform's com.quatator.logging.LoggingManager: hands out java.util.logging loggers.
package com.quatator.logging;

import java.util.logging.Logger;

/**
 * Gives the logger of a name.
 */
public final class LoggingManager {

    private LoggingManager() {
    }

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
