// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um.user;

import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

public interface User {

	String getName();

	PasswordCheckResult checkPassword(char[] password) throws PersistenceException;

	String getAttribute(String attributeName) throws UnsupportedUserAttributeException;

	Set<String> listAttributes();

	Locale getLocale();

	boolean hasRole(String roleName);

	boolean isValid(Calendar date);

	Set<String> getRoles();
}
