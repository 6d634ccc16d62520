package com.sap.security.um.provider.neo.local.group.persistence;

import java.util.HashSet;
import java.util.Set;

/**
 * A group of neogroups.json: its name and the roles it gives its members.
 */
public class GroupImpl {

	private String name;

	private Set<String> roles;

	public GroupImpl(String name) {
		this.name = name;
		roles = new HashSet<String>();
	}

	public String getName() {
		return name;
	}

	/**
	 * Gives the set itself, not a copy, so changes made through it change this group.
	 */
	public Set<String> getRoles() {
		return roles;
	}

	public void assignRole(String roleName) {
		roles.add(roleName);
	}

	@Override
	public String toString() {
		return "GroupImpl [name=" + name + ", roles=" + roles + "]";
	}

}
