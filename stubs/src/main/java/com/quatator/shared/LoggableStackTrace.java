// Stand-in for the host platform's com.quatator.shared.LoggableStackTrace: a stack trace as text for the log.
package com.quatator.shared;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LoggableStackTrace {

    private LoggableStackTrace() {
    }

    /** @return the throwable's stack trace as text */
    public static String getStackTrace(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
