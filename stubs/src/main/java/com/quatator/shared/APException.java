// Stand-in for the host platform's com.quatator.shared.APException: the platform's checked exception.
package com.quatator.shared;

/**
 * The platform's checked application exception.
 */
public class APException extends Exception {

    private static final long serialVersionUID = 1L;

    public APException() {
    }

    public APException(String message) {
        super(message);
    }

    public APException(String message, Throwable cause) {
        super(message, cause);
    }

    public APException(Throwable cause) {
        super(cause);
    }

    /**
     * @return the cause itself when it is an APException, otherwise a new one wrapping it
     */
    public static APException create(Throwable cause) {
        return cause instanceof APException ? (APException) cause : new APException(cause);
    }
}
