// Stand-in for the host platform's com.quatator.security.exception.DataAccessDeniedException: the user may not see the data item.
package com.quatator.security.exception;

/**
 * Thrown when the user may not see the data item.
 */
public class DataAccessDeniedException extends SecurityException {

    private static final long serialVersionUID = 1L;

    public DataAccessDeniedException(String message) {
        super(message);
    }
}
