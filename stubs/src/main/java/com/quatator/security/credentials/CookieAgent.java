// Stand-in for the host platform's com.quatator.security.credentials.CookieAgent: reads the login id from the request's cookies.
package com.quatator.security.credentials;

import com.quatator.utils.AppProperties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads the login id from a cookie. {@link #get()} gives the class named by the setting
 * {@code security.cookie_agent_class} (default this class, which reads the cookie {@code UID}).
 */
public class CookieAgent {

    private static CookieAgent instance;

    public static synchronized CookieAgent get() {
        if (instance == null) {
            String className = AppProperties.getAppProperties().getStringProperty("security.cookie_agent_class",
                    CookieAgent.class.getName());
            try {
                instance = (CookieAgent) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + className, e);
            }
        }
        return instance;
    }

    /**
     * @return the login id the request's cookie carries, or null
     */
    public String getLoginId(HttpServletRequest request) {
        Cookie cookie = findCookie(request, "UID");
        return cookie == null ? null : cookie.getValue();
    }

    /**
     * @return the request's cookie of that name, or null
     */
    protected Cookie findCookie(HttpServletRequest request, String name) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(name)) {
                    return cookie;
                }
            }
        }
        return null;
    }
}
