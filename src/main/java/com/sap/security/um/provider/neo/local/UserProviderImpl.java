/*
 * Looks up, creates, persists, deletes and authenticates users kept in the users JSON file under
 * server.config.home, and keeps User objects in the session cache reached through
 * UserSessionAccessor. A user counts as existing only if the persistence manager finds the name;
 * the cached object is then preferred over a fresh UserImpl built from the stored record. The
 * persistence manager is created on first use through activate. Every cache access does nothing
 * beyond a debug message when getSessionAccessor returns null.
 */
package com.sap.security.um.provider.neo.local;

import com.sap.core.jpaas.security.utils.FileUtils;
import com.sap.security.um.provider.neo.local.user.persistence.PersistenceUserImpl;
import com.sap.security.um.provider.neo.local.user.persistence.UserPersistenceManager;
import com.sap.security.um.service.api.UserSessionAccessor;
import com.sap.security.um.user.PasswordCheckResult;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.User;
import com.sap.security.um.user.UserProvider;
import com.sap.security.um.user.modify.ModifiableUser;
import com.sap.security.um.user.modify.ModifiableUserProvider;
import com.sap.security.um.user.modify.UnsupportedUserNameException;
import com.sap.security.um.user.modify.UserAlreadyExistsException;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProviderImpl implements UserProvider, ModifiableUserProvider {

	private static final String NEO_USERS_FILE = System
			.getProperty("server.config.home", ".") + File.separator
			+ "config_master" + File.separator
			+ "com.sap.security.um.provider.neo.local" + File.separator + "neousers.json";
	private UserPersistenceManager userPersistenceManager;
	private static Logger logger = LoggerFactory.getLogger("com.sap.security.um.provider.neo.local");
	
	public UserProviderImpl() {
	}

	UserProviderImpl(File usersFile) {
		userPersistenceManager = new UserPersistenceManager(usersFile);
	}
	
	/**
	 * An I/O failure is only logged and leaves the manager null, so the next
	 * getUserPersistenceManager call tries activate again.
	 */
	public void activate() {
		try {
			File usersFile = FileUtils.getOrCreateJsonFile(NEO_USERS_FILE);
			this.userPersistenceManager = new UserPersistenceManager(usersFile);
		
		} catch (IOException e) {
			logger.error("Cannot create file [" + NEO_USERS_FILE + "]: ", e);
		}
	}

	private UserPersistenceManager getUserPersistenceManager() {
		if (userPersistenceManager == null) {
			activate();
		}
		return userPersistenceManager;
	}

	@Override
	public ModifiableUser createUser(String name) throws PersistenceException,
			UnsupportedUserNameException {
		// Names with a leading or trailing space or a newline are rejected; for example, " bob"
		// fails while "bo b" passes. An existing user is returned as is; otherwise a new UserImpl
		// is returned, which is stored only after persistUser.
		if (name == null || name.startsWith(" ") || name.endsWith(" ") ||
				name.indexOf('\n') != -1) {
			throw new UnsupportedUserNameException("User name \"" + 
					name + "\" contains leading spaces, trailing spaces, "
					+ "carriage return character or is null.");	
		}
		User user = getUser(name);
		if (user == null) {
			user = new UserImpl(name);
		}
		return (ModifiableUser)user;
	}
	
	@Override
	public void deleteUser(String name) throws PersistenceException {
		// Clears the session cache entry as well as the stored record, so a user re-created later
		// under the same name is not served from the old cached object.
		deleteUserFromCache(name);
		this.getUserPersistenceManager().deleteUser(name);
	}

	@Override
	public ModifiableUser getModifiableUser(String name)
			throws PersistenceException {
		return (ModifiableUser)getUser(name);	
	}

	@Override
	public void persistUser(ModifiableUser user) throws UserAlreadyExistsException,
			PersistenceException {
		Set<String> roles = null;
		try {
			// The stored roles of an existing record are read first and carried into the new
			// record, so an update keeps them; a new user passes null roles.
			PersistenceUserImpl currentPersistenceUser = this.getUserPersistenceManager().getUser(user.getName());
			if (currentPersistenceUser != null) {
				roles = currentPersistenceUser.getRoles(); // to keep  the roles when updating the user
			}
			PersistenceUserImpl persistenceUser = new PersistenceUserImpl(user, roles);
			this.getUserPersistenceManager().persistUser(persistenceUser);
			// When a session cache is available, caching after the write makes the next getUser
			// return this very object, including its attribute changes, rather than a fresh copy.
			putUserIntoCache(user);
		} catch (UnsupportedUserAttributeException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public User getUser(String name) throws PersistenceException {
		User result = null;
		// The file is checked first, so a user removed from storage is reported as null even if a
		// cached object remains.
		PersistenceUserImpl persistenceUser = this.getUserPersistenceManager().getUser(name);
		if (persistenceUser != null) {
			result = getUserFromCache(name);
			if (result == null) {
				result = new UserImpl(persistenceUser);			
			}
		}
		return result;
	}

	@Override
	/**
	 * @return null if there is no current user in the cache
	 */
	public User getCurrentUser() throws PersistenceException {
		// Passing null makes getUserFromCache ask the cache for its current user instead of a
		// named one.
		return getUserFromCache(null);
	}

	@Override
	public User getUser(X509Certificate certificate)
			throws PersistenceException {
		// not supported, returns always null
		return null;
	}

	@Override
	public Set<String> searchUser(String attribute, String criteria,
			SearchOperator operator, CaseSensitive preferredCaseSensitivity) {
		return this.getUserPersistenceManager().searchUser(attribute, criteria, operator, preferredCaseSensitivity);
	}

	public PasswordCheckResult checkUserPassword(String userName,
			char[] password) throws PersistenceException {
		// Success is reported as null, not PWD_OK. An unknown user name yields PWD_WRONG, the same
		// as a bad password, and PWD_DISABLED passes through for users without a stored hash.
		User user = getUser(userName);
		if (user != null) {
			PasswordCheckResult checkPasswordResult = user.checkPassword(password);
			if (checkPasswordResult == PasswordCheckResult.PWD_OK) {
				// keep the authenticated user in the user cache
				putUserIntoCache(user);
				return null; // no error
			} else {
				return checkPasswordResult;
			}
		} else {
			if (logger.isInfoEnabled()) {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("[Authorization & Authentication] User with name: ");
				stringBuilder.append(userName);
				stringBuilder.append("[Authorization & Authentication] is not present into neousers.json file. Please check whether it exists trough server adapter's Users type or in the dir: <local_ljs>/config_master/com.sap.security.um.provider.neo.local/neousers.json. If edited by hand try to validate the file with some json validator");
				logger.info(stringBuilder.toString());
			}

			return PasswordCheckResult.PWD_WRONG;
		}
	}
	
	/* Methods specific for this class */

	protected void setUserPersitenceManager(File file) {
		// Replaces the manager directly, bypassing activate and the fixed users file path.
		this.userPersistenceManager = new UserPersistenceManager(file);
	}
	
	private User getUserFromCache(String name) {
		UserSessionAccessor userCache = UserSessionAccessor
				.getSessionAccessor();
		if (userCache != null) {
			if (name == null) {
				return userCache.getCurrentUser();
			} else {
				return userCache.getUser(name);
			}
		}
		logDebugMessage("UserCache is unavailable.");
		return null;
	}
	
	private void deleteUserFromCache(String name) {
		UserSessionAccessor userCache = UserSessionAccessor
				.getSessionAccessor();
		if (userCache != null) {
			userCache.deleteUser(name);
			logDebugMessage("User " + name + " was deleted from cache.");
			return;
		}
		logDebugMessage("UserCache is unavailable.");
	}
	
	private void putUserIntoCache(User user) {
		UserSessionAccessor userCache = UserSessionAccessor
				.getSessionAccessor();
		if (userCache != null) {
			userCache.putUser(user);
			logDebugMessage("User " + user.getName() + " was added to cache.");
			return;
		}
		logDebugMessage("UserCache is unavailable.");
	}
	
	private void logDebugMessage(String message) {
		if (logger.isDebugEnabled()) {
			logger.debug(message);	
		}		
	}

}
