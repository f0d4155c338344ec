// Stand-in for the host platform's com.quatator.jsp.JSPHelper: page helpers of a request (CSRF token on links).
package com.quatator.jsp;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Per-request page helper. The CSRF token is kept in the session (made on first use).
 */
public class JSPHelper {

    /** Name of the CSRF token, as request parameter and session attribute. */
    static final String CSRF_TOKEN = "CSRF_TOKEN";

    private final HttpServletRequest request;

    private JSPHelper(HttpServletRequest request) {
        this.request = request;
    }

    public static JSPHelper get(HttpServletRequest request) {
        return new JSPHelper(request);
    }

    /** @return the URL with the session's CSRF token added as a parameter */
    public String appendCSRFToken(String url) {
        if (request == null) {
            return url;
        }
        HttpSession session = request.getSession(true);
        String token = (String) session.getAttribute(CSRF_TOKEN);
        if (token == null) {
            token = UUID.randomUUID().toString();
            session.setAttribute(CSRF_TOKEN, token);
        }
        return url + (url.indexOf('?') < 0 ? '?' : '&') + CSRF_TOKEN + '=' + token;
    }
}
