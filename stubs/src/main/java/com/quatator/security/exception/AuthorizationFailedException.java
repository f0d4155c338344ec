// Stand-in for the host platform's com.quatator.security.exception.AuthorizationFailedException: the user lacks a permission or role the resource needs.
package com.quatator.security.exception;

/**
 * Thrown when the user lacks a permission or role the resource needs.
 */
public class AuthorizationFailedException extends SecurityException {

    private static final long serialVersionUID = 1L;

    public AuthorizationFailedException(String message) {
        super(message);
    }
}
