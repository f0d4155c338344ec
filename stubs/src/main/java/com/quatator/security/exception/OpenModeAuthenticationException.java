// Stand-in for the host platform's com.quatator.security.exception.OpenModeAuthenticationException: a page opened in "open mode" without a login.
package com.quatator.security.exception;

/**
 * Thrown when a page is opened without a login in "open mode"; a valid open mode carries the URL to go on to.
 */
public class OpenModeAuthenticationException extends SecurityException {

    private static final long serialVersionUID = 1L;

    private final boolean validOpenMode;

    private final String url;

    public OpenModeAuthenticationException(String message, boolean validOpenMode, String url) {
        super(message);
        this.validOpenMode = validOpenMode;
        this.url = url;
    }

    public boolean getIsValidOpenMode() {
        return validOpenMode;
    }

    public String getURL() {
        return url;
    }
}
