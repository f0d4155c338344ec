// Stand-in for the host platform's com.quatator.logging.ExceptionLogger: logs an exception with where it was caught.
package com.quatator.logging;

import java.util.logging.Level;

/**
 * Logs exceptions under the package logger of the class that caught them.
 */
public final class ExceptionLogger {

    private ExceptionLogger() {
    }

    public static void log(Throwable throwable, Class<?> source, String methodName) {
        String name = source.getPackage() == null ? source.getName() : source.getPackage().getName();
        LoggingManager.getLogger(name).logp(Level.SEVERE, source.getName(), methodName, String.valueOf(throwable), throwable);
    }
}
