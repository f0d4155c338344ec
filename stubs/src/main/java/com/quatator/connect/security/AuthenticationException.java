// Stand-in for the host platform's com.quatator.connect.security.AuthenticationException: credentials that cannot be used.
package com.quatator.connect.security;

/**
 * Credentials sent with a request that cannot be used (missing user id, bad encoding, expired).
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
