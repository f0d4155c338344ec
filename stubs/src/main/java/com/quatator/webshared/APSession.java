// Stand-in for the host platform's com.quatator.webshared.APSession: the portal session of a request.
package com.quatator.webshared;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The portal session: here the request's existing HTTP session.
 */
public class APSession {

    private final HttpSession session;

    private APSession(HttpSession session) {
        this.session = session;
    }

    /**
     * @return the session the request belongs to
     * @throws InvalidSessionException when the request has no session
     */
    public static APSession getExistingSession(HttpServletRequest request) throws InvalidSessionException {
        HttpSession session = request.getSession(false);
        if (session == null) {
            throw new InvalidSessionException("No session for " + request.getRequestURI());
        }
        return new APSession(session);
    }
}
