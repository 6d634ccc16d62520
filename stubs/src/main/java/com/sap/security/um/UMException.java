// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um;

public class UMException extends Exception {

	private static final long serialVersionUID = 1L;

	public UMException(String message, Throwable cause) {
		super(message, cause);
	}

	public UMException(String message) {
		super(message);
	}

	public UMException(Throwable cause) {
		super(cause);
	}
}
