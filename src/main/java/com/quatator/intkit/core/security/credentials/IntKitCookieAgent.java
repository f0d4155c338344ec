package com.quatator.intkit.core.security.credentials;

import com.quatator.security.credentials.CookieAgent;
import com.quatator.utils.AppProperties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The Class IntKitCookieAgent provides cookie management specific for container
 * managed cookies used by IntKit.
 * 
 * @see com.quatator.security.credentials.CookieAgent
 */
public class IntKitCookieAgent extends CookieAgent {

    /** Return SSO token UID cookie name. */
    private static final String SSO_TOKEN_NAME = AppProperties.getAppProperties().getStringProperty("security.sso_token_name", "UID");

    /**
     * Return SSO token UID cookie value.
     *
     * @param request the HttpServletRequest input
     * @return String SSO UID cookie value
     * @see com.quatator.security.credentials.CookieAgent#getLoginId(HttpServletRequest)
     */
    @Override
    public String getLoginId(HttpServletRequest request) {

        // The cookie name comes from the "security.sso_token_name" property and defaults to "UID".
        // It is read once when the class loads, so a changed property needs a restart.
        Cookie ssoTokenCookie = findCookie(request, SSO_TOKEN_NAME);

        // Returns null when the request has no such cookie, so callers must handle a missing login
        // ID.
        if (ssoTokenCookie != null) {
            return ssoTokenCookie.getValue();
        }

        return null;
    }
}
