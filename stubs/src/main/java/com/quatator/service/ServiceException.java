// Stand-in for the host platform's com.quatator.service.ServiceException: thrown by the platform's services.
package com.quatator.service;

/**
 * The checked exception of the platform's services.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
