// Stand-in for the host platform's com.quatator.logging.LoggingContext: what the log of the current request knows of it (its session).
package com.quatator.logging;

import javax.servlet.http.HttpSession;

/**
 * The current request's context for logging: its HTTP session.
 */
public class LoggingContext {

    private final HttpSession session;

    public LoggingContext(HttpSession session) {
        this.session = session;
    }

    public HttpSession getSession() {
        return session;
    }
}
