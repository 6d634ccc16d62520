// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um.user;

public enum PasswordCheckResult {
	PWD_OK, PWD_WRONG, PWD_DISABLED
}
