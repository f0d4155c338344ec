/*
 * Subtype of APException that callers can catch apart from other APExceptions; three constructors
 * forward message and cause to the matching superclass constructors, and the no-argument one uses
 * the superclass default.
 */
package com.quatator.intkit.core.turnstile.exceptions;

import com.quatator.shared.APException;

public class LobNotFoundException extends APException {

	private static final long serialVersionUID = 5535962262974904606L;

	public LobNotFoundException() {
	}

	public LobNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public LobNotFoundException(String message) {
		super(message);
	}

	public LobNotFoundException(Throwable cause) {
		super(cause);
	}

}
