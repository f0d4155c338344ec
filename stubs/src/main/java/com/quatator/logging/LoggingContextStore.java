// Stand-in for the host platform's com.quatator.logging.LoggingContextStore: the logging context of the current thread (set by the security filter).
package com.quatator.logging;

/**
 * The logging context of the current thread; the security filter sets it for each request.
 */
public final class LoggingContextStore {

    private static final ThreadLocal<LoggingContext> CONTEXT = new ThreadLocal<LoggingContext>();

    private LoggingContextStore() {
    }

    /** @return the current thread's context, or null outside a request */
    public static LoggingContext getLoggingContext() {
        return CONTEXT.get();
    }

    /** Sets (or with null clears) the current thread's context. */
    public static void setLoggingContext(LoggingContext context) {
        CONTEXT.set(context);
    }
}
