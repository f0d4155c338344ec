// Stand-in for the host platform's com.quatator.security.exception.AuthenticationFailedException: the user is unknown, gave no or wrong credentials, or has no session.
package com.quatator.security.exception;

/**
 * Thrown when the user is unknown, gave no or wrong credentials, or has no session.
 */
public class AuthenticationFailedException extends SecurityException {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }

    @Override
    public boolean isSecurityRisk() {
        return false;
    }
}
