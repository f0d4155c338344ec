// Stand-in for the host platform's com.quatator.logging.ConsoleAppLogger: prints console programs' messages.
package com.quatator.logging;

import java.io.PrintStream;

/**
 * Console output by level: INFO to standard output, ERROR to standard error.
 */
public enum ConsoleAppLogger {
    INFO, ERROR;

    private PrintStream stream() {
        return this == ERROR ? System.err : System.out;
    }

    public void print(String message) {
        stream().println(message);
    }

    public void print(Throwable throwable) {
        throwable.printStackTrace(stream());
    }
}
