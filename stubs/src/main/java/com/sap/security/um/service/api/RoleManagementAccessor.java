// Stand-in for the server's API: holds only what this code calls. The server registers the
// active role provider here through setRoleProvider.
package com.sap.security.um.service.api;

import com.sap.security.um.role.RoleProvider;

public class RoleManagementAccessor {

	private static final RoleManagementAccessor INSTANCE = new RoleManagementAccessor();

	private volatile RoleProvider roleProvider;

	public static RoleManagementAccessor getInstance() {
		return INSTANCE;
	}

	public RoleProvider getRoleProvider() {
		return roleProvider;
	}

	public void setRoleProvider(RoleProvider roleProvider) {
		this.roleProvider = roleProvider;
	}
}
