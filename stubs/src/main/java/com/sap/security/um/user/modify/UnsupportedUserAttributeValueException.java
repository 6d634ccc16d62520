// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um.user.modify;

import com.sap.security.um.UMException;

public class UnsupportedUserAttributeValueException extends UMException {

	private static final long serialVersionUID = 1L;

	public UnsupportedUserAttributeValueException(String message) {
		super(message);
	}
}
