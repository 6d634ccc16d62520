/*
 * Represents one user read from the users JSON data: name, multi-valued string attributes and a
 * password hash come from a persistence record. Roles are fetched lazily from the role provider
 * registered with RoleManagementAccessor and then cached on the instance. Role queries and changes
 * first trigger that one-time fetch, and assignRole and removeRole change only the cached set.
 * Locale is fixed to US, validity is always true, and the setters for locale, password, validity
 * and certificate throw UnsupportedOperationException.
 */
package com.sap.security.um.provider.neo.local;

import com.sap.core.jpaas.security.utils.PasswordHash;
import com.sap.security.um.provider.neo.local.user.persistence.PersistenceUserImpl;
import com.sap.security.um.service.api.RoleManagementAccessor;
import com.sap.security.um.user.PasswordCheckResult;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.modify.ModifiableUserEx;
import com.sap.security.um.user.modify.PasswordSetResult;
import com.sap.security.um.user.modify.ReadonlyAttributeException;
import com.sap.security.um.user.modify.UnsupportedLocaleException;
import com.sap.security.um.user.modify.UnsupportedUserAttributeValueException;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of User interface based on neousers.json file.
 * 
 * Contains implementation of all required methods with the exception
 * of SSO and X509 login
 * 
 * Roles are obtained from the registered role provider.
 * 
 *
 */
@SuppressWarnings("deprecation")
public class UserImpl implements ModifiableUserEx {

	private String name;
	private Set<String> roles;
	private Set<String> groups;
	private HashMap<String, String[]> attributes;
	/**
	 * False until a role fetch succeeds; it stays false after a PersistenceException, so the next
	 * role query retries the fetch.
	 */
	private boolean rolesInitialized;
	private String passwordHash;
	/**
	 * Counts wrong passwords for this instance only and stops at Integer.MAX_VALUE instead of
	 * wrapping to a negative value.
	 */
	private int failedPasswordChecks;
	
	public static final String USER_GROUP_EVERYONE =  "EVERYONE";
	public static final String USER_ROLE_EVERYONE =  "Everyone";
	private static Logger logger = LoggerFactory.getLogger("com.sap.security.um.provider.neo.local");

	public UserImpl(String name) {
		this.name = name;
		this.attributes = new HashMap<String, String[]>();
		rolesInitialized = false;
	}
	
	/**
	 * Copies the entries into a new HashMap, so later setAttribute calls change only this object's
	 * map; the value arrays themselves are shared, not copied.
	 */
	public UserImpl(PersistenceUserImpl persistenceUser) {
		this.name = persistenceUser.getName();
		attributes = new HashMap<String, String[]>();
		HashMap<String, String[]> pAttr = persistenceUser.getAttributes();
		if (pAttr != null) {
			attributes.putAll(pAttr);
		}
		passwordHash = persistenceUser.getPasswordHash();
		rolesInitialized = false;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public PasswordCheckResult checkPassword(char[] password)
			throws PersistenceException {
		// A null hash means no password is stored, giving PWD_DISABLED rather than PWD_WRONG; any
		// failure inside the hash check becomes a RuntimeException.
		if (this.passwordHash != null) {
			PasswordHash pwdHash = new PasswordHash(password);
			try {
				if (!pwdHash.checkHash(this.passwordHash)) {
					logger.info("[Authentication & Authorization] Provided password does not match the one written into neousers.json file.");
					if (failedPasswordChecks < Integer.MAX_VALUE) {
						failedPasswordChecks++;
					}
					return PasswordCheckResult.PWD_WRONG;
				}
				return PasswordCheckResult.PWD_OK;
			} catch (Exception e) {
				throw new RuntimeException("Cannot execute password check.", e);
			}
		}
		return PasswordCheckResult.PWD_DISABLED;
	}

	@Override
	public String getAttribute(String attributeName)
			throws UnsupportedUserAttributeException {
		if (attributeName == null || attributeName.equals("")) {
			throw new UnsupportedUserAttributeException("Empty or null user attributes are not supported");
		} else {
			// Returns only the first value of a multi-valued attribute; a missing key or an empty
			// array gives null.
			String[] attrValue = this.attributes.get(attributeName);
			if (attrValue != null && attrValue.length > 0) {
				return attrValue[0];
			}
		}
		return null;
	}

	@Override
	public Set<String> listAttributes() {
		Set<String> result = new HashSet<String>();
		Set<String> attrList = this.attributes.keySet();
		if (attrList != null) {
			result.addAll(attrList);
		}
		return result;
	}

	@Override
	public Locale getLocale() {
		return Locale.US;
	}

	@Override
	/**
	 * @return true if the user has the given role or if
	 * it is Everyone role and false otherwise
	 */
	public boolean hasRole(String roleName) {
		// Everyone matches ignoring case without calling the role provider, so asking for
		// "everyone" never triggers a fetch; other names are compared case-sensitively against the
		// cached set.
		if (roleName.equalsIgnoreCase(UserImpl.USER_ROLE_EVERYONE)) {
			if (logger.isDebugEnabled()) {	
				logger.debug("User " + this.name + " has role " + UserImpl.USER_ROLE_EVERYONE);				
			}
			return true;
		}
		if (!rolesInitialized) {
			initializeRoles();
		}
		// Roles stay null when the provider returned null or the fetch failed, so the answer is
		// false in those cases.
		if (this.roles != null) {
			return (this.roles.contains(roleName));
		}
		return false;
	}

	@Override
	public boolean isValid(Calendar date) {
		return true;
	}

	@Override
	/**
	 * @return all roles the role provider gives for this 
	 * user, including the role of group "everyone" 
	 */
	public Set<String> getRoles() {
		if (!rolesInitialized) {
			initializeRoles();
		}
		// Returns a copy, so callers cannot change the cached roles through it; the result is an
		// empty set when no roles are known.
		Set<String> result = new HashSet<String>();
		if (this.roles != null) {
			result.addAll(this.roles);
		}
		return result;
	}
	
	/**
	 * Synchronized, with a second check of the flag, so concurrent first calls fetch only once.
	 * The provider receives this object itself; a provider such as RoleProviderImpl reads getName
	 * and getGroups from it.
	 */
	private synchronized void initializeRoles() {
		if (!rolesInitialized) {
			try {
				this.roles = null;
				Set<String> providedRoles = RoleManagementAccessor.getInstance()
						.getRoleProvider().getRoles(this);
				if (providedRoles != null) {
					this.roles = new HashSet<String>();
					this.roles.addAll(providedRoles);
				}
				this.rolesInitialized = true;
			} catch (PersistenceException e) {
				logger.error("Couldn't initialize roles", e);
			}
		}
	}

	@Override
	public void assignRole(String roleName) {
		// Fetches the provider roles first; otherwise a later initializeRoles would reset the set
		// and discard this addition. Only the in-memory set changes.
		if (!rolesInitialized) {
			initializeRoles();
		}
		if (this.roles == null) {
			this.roles = new HashSet<String>();
		}
		this.roles.add(roleName);
	}

	@Override
	public void removeRole(String roleName) {
		if (!rolesInitialized) {
			initializeRoles();
		}
		if (this.roles != null) {
			this.roles.remove(roleName);
		}
	}

	@Override
	public void setAttribute(String attributeName, String value)
			throws UnsupportedUserAttributeException,
			UnsupportedUserAttributeValueException, ReadonlyAttributeException {
		// Replaces all values of the attribute with a single-element array; a null value is stored
		// as {null} and does not remove the attribute.
		if (attributeName == null || attributeName.equals("")) {
			throw new UnsupportedUserAttributeException("Empty or null user attribute names are not supported");
		} else {
			this.attributes.put(attributeName, new String[] {value});
		}
	}

	@Override
	public void setLocale(Locale locale) throws UnsupportedLocaleException,
			ReadonlyAttributeException {
		throw new UnsupportedOperationException();
	}

	@Override
	public PasswordSetResult setPassword(char[] initialPassword) {
		throw new UnsupportedOperationException();
	}

	@Override
	public PasswordSetResult setPassword(char[] currentPassword, char[] newPassword) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setValidity(Calendar notBefore, Calendar notOnOrAfter)
			throws IllegalArgumentException, ReadonlyAttributeException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setX509Certificate(X509Certificate certificate)
			throws ReadonlyAttributeException {
		throw new UnsupportedOperationException();
	}
	
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserImpl [name=");
		builder.append(name);
		builder.append(", roles=");
		builder.append(roles);
		builder.append(", groups=");
		builder.append(groups);
		builder.append(", attributes=");
		builder.append(attributes);
		builder.append("]");
		return builder.toString();
	}

	/* Methods specific for this class */
	
	public String getPasswordHash() {
		return this.passwordHash;
	}

	/**
	 * Returns a copy of the array, so callers cannot alter the stored values; returns null when
	 * the attribute is absent.
	 */
	public String[] getAttributeValues(String attributeName) {
		String[] attrValue = this.attributes.get(attributeName);
		if (attrValue != null) {
			String[] result = new String[attrValue.length];
			System.arraycopy(attrValue, 0, result, 0, attrValue.length);
			return result;
		}
		return null;
	}

	public Set<String> getGroups() {
		Set<String> result = new HashSet<String>();
		if (this.groups != null) {
			result.addAll(this.groups);
		}
		return result;
	}

	/**
	 * Unlike setAttribute, this accepts any name, including null or empty. A null array is stored
	 * as a null entry, so the name still appears in listAttributes.
	 */
	public void setAttributeValues(String attributeName, String[] values)
			throws UnsupportedUserAttributeException,
			UnsupportedUserAttributeValueException, ReadonlyAttributeException {
		String[] valuesCopy = null;
		if (values != null) {
			valuesCopy = new String[values.length];
			System.arraycopy(values, 0, valuesCopy, 0, values.length);
		}
		this.attributes.put(attributeName, valuesCopy);
	}

	/**
	 * Stores a copy, or null for null input, in which case getGroups returns an empty set.
	 */
	public void setGroups(Set<String> groups) {
		this.groups = null;
		if (groups != null) {
			this.groups = new HashSet<String>();
			this.groups.addAll(groups);
		}
	}

}
