// Stand-in for the host platform's com.quatator.security.exception.PasswordChangeRequiredException: the user's password has expired and must be changed.
package com.quatator.security.exception;

/**
 * Thrown when the user's password has expired and must be changed.
 */
public class PasswordChangeRequiredException extends SecurityException {

    private static final long serialVersionUID = 1L;

    public PasswordChangeRequiredException(String message) {
        super(message);
    }

    @Override
    public boolean isSecurityRisk() {
        return false;
    }
}
