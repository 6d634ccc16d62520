// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um.user;

import com.sap.security.um.UMException;

public class PersistenceException extends UMException {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}
}
