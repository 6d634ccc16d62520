// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um.user;

import com.sap.security.um.UMException;

public class UnsupportedUserAttributeException extends UMException {

	private static final long serialVersionUID = 1L;

	public UnsupportedUserAttributeException(String message) {
		super(message);
	}
}
