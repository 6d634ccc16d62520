/*
 * Computes a user's role names by merging the roles stored for the user name in the users JSON
 * file with the roles stored for the user's groups in the groups JSON file. Both files sit under
 * config_master in the directory given by the server.config.home system property, or the current
 * directory if it is unset. activate opens or creates them, and getRoles calls activate itself
 * when either persistence manager is still unset. Every result contains the Everyone role, and the
 * EVERYONE group is always looked up alongside the user's own groups.
 */
package com.sap.security.um.provider.neo.local;

import com.sap.core.jpaas.security.utils.FileUtils;
import com.sap.security.um.provider.neo.local.group.persistence.GroupPersistenceManager;
import com.sap.security.um.provider.neo.local.user.persistence.UserPersistenceManager;
import com.sap.security.um.role.RoleProvider;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.ext.UserEx;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RoleProviderImpl implements RoleProvider {
	
	public static final String USER_ROLE_EVERYONE = "Everyone";
	private static final String NEO_USERS_FILE = System
			.getProperty("server.config.home", ".") + File.separator
			+ "config_master" + File.separator
			+ "com.sap.security.um.provider.neo.local" + File.separator + "neousers.json";
	private static final String NEO_GROUPS_FILE = System
			.getProperty("server.config.home", ".") + File.separator
			+ "config_master" + File.separator
			+ "com.sap.security.um.provider.neo.local" + File.separator + "neogroups.json";
	
	private UserPersistenceManager userPersistenceManager;
	private GroupPersistenceManager groupPersistenceManager;

	public RoleProviderImpl() {
	}

	/**
	 * Takes the files directly instead of the fixed paths, so activate is not needed while both
	 * managers are set.
	 */
	RoleProviderImpl(File usersFile, File groupsFile) {
		userPersistenceManager = new UserPersistenceManager(usersFile);
		groupPersistenceManager = new GroupPersistenceManager(groupsFile);
	}
	
	public void activate() throws IOException {
		File usersFile = FileUtils.getOrCreateJsonFile(NEO_USERS_FILE);
		userPersistenceManager = new UserPersistenceManager(usersFile);
		File groupsFile = FileUtils.getOrCreateJsonFile(NEO_GROUPS_FILE);
		groupPersistenceManager = new GroupPersistenceManager(groupsFile);
	}

	public String getIdentifier() {
		return "LOCAL";
	}

	@Override
	public Set<String> getRoles(UserEx user) throws PersistenceException {
		// Covers the public no-argument constructor when activate was never called; an I/O failure
		// while opening the files surfaces as PersistenceException.
		if (userPersistenceManager == null || groupPersistenceManager == null) {
			try {
				activate();
			} catch (IOException e) {
				throw new PersistenceException(e);
			}
		}
		Set<String> userRoles = userPersistenceManager.getRoles(user.getName());
		// every user belongs to the EVERYONE group
		Set<String> groupNames = new HashSet<String>();
		groupNames.add(UserImpl.USER_GROUP_EVERYONE);
		
		Set<String> userGroups = user.getGroups();
		if (userGroups != null) {
			groupNames.addAll(userGroups);
		}
		Set<String> groupRoles = groupPersistenceManager.getRoles(groupNames);
		Set<String> result = new HashSet<String>();
		if (userRoles != null) {
			result.addAll(userRoles);
		}
		if (groupRoles != null) {
			result.addAll(groupRoles);
		}
		// Remove "everyone" group if present and add "Everyone" role
		for (Iterator<String> iter = result.iterator(); iter.hasNext();) {
			String role = iter.next();
			if (role.equalsIgnoreCase(USER_ROLE_EVERYONE)) {
				iter.remove();
			}
		}
		result.add(USER_ROLE_EVERYONE);
		return result;
	}

	public Set<String> getRoles(UserEx user, Map<String, String> configuration)
			throws PersistenceException {
		return getRoles(user);
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RoleProviderImpl [getIdentifier()=");
		builder.append(getIdentifier());
		builder.append("]");
		return builder.toString();
	}
}
