/*
 * Mutable record of one user for storage, holding a name, a role set, attributes kept as string
 * arrays of which only the first value is read, and an optional password hash. It can start from
 * just a name or be copied from a User, taking each attribute as a one-element array and the hash
 * only when the User is a UserImpl. The getters hand out the internal set and map themselves, so
 * callers change this object's state through them.
 */
package com.sap.security.um.provider.neo.local.user.persistence;

import com.sap.security.um.provider.neo.local.UserImpl;
import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.User;
import com.sap.security.um.user.modify.ReadonlyAttributeException;
import com.sap.security.um.user.modify.UnsupportedUserAttributeValueException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PersistenceUserImpl {

	private String name;

	private Set<String> roles;

	private HashMap<String, String[]> attributes;

	private String passwordHash;

	public PersistenceUserImpl(String name) {
		this.name = name;
		attributes = new HashMap<String, String[]>();
		roles = new HashSet<String>();
	}

	/**
	 * The given role set is kept by reference, not copied, so later changes on either side are
	 * shared; null becomes an empty set.
	 */
	public PersistenceUserImpl(User user, Set<String>  roles) throws UnsupportedUserAttributeException {
		this.name = user.getName();
		attributes = new HashMap<String, String[]>();
		Set<String> attributeNames = user.listAttributes();
		if (attributeNames != null) {
			Iterator<String> attrIter = attributeNames.iterator();
			while (attrIter.hasNext()) {
				String attrName = attrIter.next();
				String attrValue = user.getAttribute(attrName);
				// Each attribute is wrapped as one value, which matches what getAttribute reads
				// back.
				attributes.put(attrName, new String[]{attrValue});
			}
		}		
		this.roles = roles == null ? new HashSet<String>() : roles; 
		if (user instanceof UserImpl) {
			UserImpl userImpl = (UserImpl) user;
			this.passwordHash = userImpl.getPasswordHash(); 
		} else {
			this.passwordHash = null;
		}
	}
	
	public String getName() {
		return name;
	}

	/**
	 * An attribute that is absent or stored as an empty array gives null; a null or empty name
	 * throws instead.
	 */
	public String getAttribute(String attributeName) throws UnsupportedUserAttributeException {
		if ((attributeName == null) || (attributeName.equals("")))
		{
			throw new UnsupportedUserAttributeException("Empty or null user attributes are not supported");
		}
		String[] attrValue = attributes.get(attributeName);
		if ((attrValue != null) && (attrValue.length > 0)) {
			return attrValue[0];
		}
		return null;
	}

	/**
	 * The key set is the map's own view, so removing from it removes attributes.
	 */
	public Set<String> listAttributes() {
		return attributes.keySet();
	}

	public Set<String>  getRoles() {
		return roles;
	}

	public void assignRole(String roleName)
	{
		// Roles can only be null here through the one-argument constructor path never setting it,
		// yet the guard lets assignRole work regardless.
		if (roles == null) {
			roles = new HashSet<String>();
		}
		roles.add(roleName);
	}

	public void removeRole(String roleName)
	{
		if (roles != null) {
			roles.remove(roleName);
		}
	}

	public void setAttribute(String attributeName, String value)
			throws UnsupportedUserAttributeException,
			UnsupportedUserAttributeValueException,
			ReadonlyAttributeException {
		if ((attributeName == null) || (attributeName.equals("")))
		{
			throw new UnsupportedUserAttributeException("Empty or null user attribute names are not supported");
		}
		// Replaces any earlier values for the name with a single-element array; a null value is
		// stored as is.
		attributes.put(attributeName, new String[] { value });
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}
	
	public String getPasswordHash() {
		return passwordHash;
	}

	public HashMap<String, String[]> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		return "UserImpl [name=" + name + ", roles=" + roles + ", attributes=" + attributes + "]";
	}

}
