// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um.user.modify;

import com.sap.security.um.user.PersistenceException;

public interface ModifiableUserProvider {

	ModifiableUser createUser(String name) throws PersistenceException,
			UnsupportedUserNameException;

	void deleteUser(String name) throws PersistenceException;

	ModifiableUser getModifiableUser(String name) throws PersistenceException;

	void persistUser(ModifiableUser user) throws UserAlreadyExistsException,
			PersistenceException;
}
