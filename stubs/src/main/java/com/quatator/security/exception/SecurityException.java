// Stand-in for the host platform's com.quatator.security.exception.SecurityException: the checked security failure.
package com.quatator.security.exception;

import com.quatator.shared.APException;

/**
 * A security failure: authentication, authorisation or a fault of the security services.
 */
public class SecurityException extends APException {

    private static final long serialVersionUID = 1L;

    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(Throwable cause) {
        super(cause);
    }

    /**
     * @return a security exception wrapping the cause (the cause itself when it is one)
     */
    public static SecurityException createSecurityException(Throwable cause) {
        return cause instanceof SecurityException ? (SecurityException) cause : new SecurityException(cause);
    }

    /**
     * @return whether the failure should be logged as a security risk: true unless the user only
     *         has to log in (again) or change a password
     */
    public boolean isSecurityRisk() {
        return true;
    }
}
