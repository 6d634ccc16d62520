// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um.user.modify;

import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.User;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Locale;

public interface ModifiableUser extends User {

	void assignRole(String roleName);

	void removeRole(String roleName);

	void setAttribute(String attributeName, String value)
			throws UnsupportedUserAttributeException,
			UnsupportedUserAttributeValueException, ReadonlyAttributeException;

	void setLocale(Locale locale) throws UnsupportedLocaleException, ReadonlyAttributeException;

	PasswordSetResult setPassword(char[] initialPassword);

	PasswordSetResult setPassword(char[] currentPassword, char[] newPassword);

	void setValidity(Calendar notBefore, Calendar notOnOrAfter)
			throws IllegalArgumentException, ReadonlyAttributeException;

	void setX509Certificate(X509Certificate certificate) throws ReadonlyAttributeException;
}
