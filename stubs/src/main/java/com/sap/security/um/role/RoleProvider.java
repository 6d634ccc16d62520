// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um.role;

import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.ext.UserEx;

import java.util.Set;

public interface RoleProvider {

	Set<String> getRoles(UserEx user) throws PersistenceException;
}
