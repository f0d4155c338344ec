// Stand-in for the host platform's com.quatator.security.exception.AccountLockedException: the user's account is locked or has expired.
package com.quatator.security.exception;

/**
 * Thrown when the user's account is locked or has expired.
 */
public class AccountLockedException extends SecurityException {

    private static final long serialVersionUID = 1L;

    public AccountLockedException(String message) {
        super(message);
    }
}
