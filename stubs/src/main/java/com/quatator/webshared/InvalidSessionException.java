// Stand-in for the host platform's com.quatator.webshared.InvalidSessionException: the request has no portal session.
package com.quatator.webshared;

/**
 * Thrown when a request comes without a valid portal session.
 */
public class InvalidSessionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidSessionException(String message) {
        super(message);
    }
}
