// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um.user;

import java.security.cert.X509Certificate;
import java.util.Set;

public interface UserProvider {

	enum SearchOperator {
		EQUALS
	}

	enum CaseSensitive {
		YES, NO
	}

	User getUser(String name) throws PersistenceException;

	User getCurrentUser() throws PersistenceException;

	User getUser(X509Certificate certificate) throws PersistenceException;

	Set<String> searchUser(String attribute, String criteria, SearchOperator operator,
			CaseSensitive preferredCaseSensitivity);
}
