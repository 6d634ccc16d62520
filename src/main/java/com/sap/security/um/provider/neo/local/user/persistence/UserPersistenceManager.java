package com.sap.security.um.provider.neo.local.user.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sap.core.jpaas.security.utils.FileUtils;
import com.sap.security.um.UMException;
import com.sap.security.um.provider.neo.local.JsonUtils;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.UserProvider.CaseSensitive;
import com.sap.security.um.user.UserProvider.SearchOperator;
import com.sap.security.um.user.modify.ReadonlyAttributeException;
import com.sap.security.um.user.modify.UnsupportedUserAttributeValueException;
import com.sap.security.um.user.modify.UserAlreadyExistsException;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPersistenceManager
{

	public static final String LOCATION = "com.sap.security.um.provider.neo.local"; //$NON-NLS-1$
	private static final String ATTRIBUTE_VALUE = "attributeValue"; //$NON-NLS-1$
	private static final String ATTRIBUTE_NAME = "attributeName"; //$NON-NLS-1$
	private static final String ATTRIBUTES = "Attributes"; //$NON-NLS-1$
	private static final String ROLES = "Roles"; //$NON-NLS-1$
	private static final String PASSWORD = "Password"; //$NON-NLS-1$
	private static final String UID = "UID"; //$NON-NLS-1$
	private static final String USERS_NODE = "Users"; //$NON-NLS-1$
	private static Logger logger = LoggerFactory.getLogger(LOCATION);
	private long userFileLastModified;
	private File userInfoFile;
	private String userFileContents;
	private JsonObject parsedUsersFile;
	private JsonUtils jsonUtils;

	public UserPersistenceManager(File userInfoFile)
	{
		this.jsonUtils = JsonUtils.getInstance();
		this.userInfoFile = userInfoFile;
		this.userFileContents = FileUtils.readFile(userInfoFile);
		//Reads the content of the users file and parses that as a JSON structure
		//so it is easy to access by key/values.
		try
		{

			this.parsedUsersFile = jsonUtils.parseJSONText(userFileContents);
		}
		catch (JsonSyntaxException exc)
		{
			//log an error here and continue with an empty users structure
			logger.error("[Authentication & Authorization] neousers.json file is malformed. Try to edit the file trough server adapter's Users tab or manually by editing it in the dir: <local_ljs>/config_master/com.sap.security.um.provider.neo.local/neousers.json. If edited by hand try to validate the file with some json validator.", exc);
			// A malformed file still yields a usable manager. Lookups then see no users, because
			// getAllUsers treats a missing Users node as empty.
			this.parsedUsersFile = new JsonObject();
		}
		// The timestamp is taken after the read, so the first refresh reloads only on a later
		// change to the file.
		this.userFileLastModified = userInfoFile.lastModified();
	}

	public PersistenceUserImpl getUser(String name) throws PersistenceException
	{
		try
		{
			return findUserByName(name);
		}
		catch (UMException exc)
		{
			// Attribute errors raised while rebuilding users are reported as a persistence
			// failure.
			throw new PersistenceException("Some user attributes are not supported", exc);
		}
	}

	public Set<String> searchUser(String attribute, String criteria, SearchOperator operator,
			CaseSensitive preferredCaseSensitivity)
	{
		try
		{
			return searchUserByAttribute(attribute, criteria, operator, preferredCaseSensitivity);
		}
		catch (UMException e)
		{
			// Unsupported attribute errors are logged and reported as null, the same result as "no
			// match".
			logger.warn("Some user attributes are not supported ", e);
			return null;
		}

	}

	public void persistUser(PersistenceUserImpl user) throws UserAlreadyExistsException,
			PersistenceException
	{
		//if user has no password set, then it should not be persisted to the file
		if (user.getPasswordHash() == null)
		{
			// Users without a password hash are refused before any change, so the file is never
			// touched for them.
			if (logger.isInfoEnabled())
			{
				logger.info("User with name " + user.getName()
						+ " won't be persisted into json file, because it has no password set");
			}
			throw new PersistenceException("User with name " + user.getName()
					+ " won't be persisted into json file, because it has no password set");
		}
		try
		{
			// Removing any existing entry first makes persisting an update rather than an append.
			// Names match case-insensitively, so "Bob" replaces "bob". This call also writes the
			// file, and the new entry is then added to the rebuilt cache.
			deleteUser(user.getName());
			updateExistingCacheWithNewUser(user, this.parsedUsersFile);

			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			updateFile(gson);

		}
		catch (PersistenceException e)
		{
			logger.debug("User can't be updated", e);
			throw e;
		}

	}

	public void deleteUser(String name) throws PersistenceException
	{
		try
		{
			PersistenceUserImpl foundUser = findUserByName(name);
			// The replacement structure holds only the Users array, so any other top-level keys in
			// the file are dropped on the next write.
			JsonObject parsedUsersFileToReplace = new JsonObject();
			if (foundUser != null)
			{
				//get the the users lists from the file 
				JsonElement jsonElement = this.parsedUsersFile.get(USERS_NODE);
				JsonArray usersArray = jsonElement.getAsJsonArray();

				//create a new array from all used without the one that we want to delete
				JsonArray arrayWithoutDeletedUser = new JsonArray();
				Iterator<JsonElement> iterator = usersArray.iterator();
				while (iterator.hasNext())
				{
					JsonElement userElement = iterator.next();
					JsonObject jsonUserObject = userElement.getAsJsonObject();
					String uid = jsonUserObject.get(UID).getAsString();
					// UIDs are compared case-insensitively, so every entry whose UID matches the
					// name ignoring case is removed, not only the first.
					if (!uid.equalsIgnoreCase(name))
					{
						arrayWithoutDeletedUser.add(userElement);
					}

				}
				//replace the users array within the global users structure in order to save it
				//correctly when the updateFile method is called
				parsedUsersFileToReplace.add(USERS_NODE, arrayWithoutDeletedUser);
				// The cache is swapped before writing because updateFile serializes whatever
				// parsedUsersFile holds.
				this.parsedUsersFile = parsedUsersFileToReplace;
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				updateFile(gson);
			}
		}
		catch (UMException e)
		{
			throw new PersistenceException("Some user attributes are not supported", e);
		}

	}

	/**
	 * The whole file is rewritten from the in-memory structure. Edits made on disk since the last
	 * refresh are overwritten.
	 */
	private void updateFile(Gson gson)
	{
		String jsonToWrite = gson.toJson(this.parsedUsersFile);
		FileUtils.writeFile(this.userInfoFile, jsonToWrite);

	}

	private void updateExistingCacheWithNewUser(PersistenceUserImpl user, JsonObject parsedCache)
			throws PersistenceException
	{
		//create a json object which will contain all the user data (password, attributes, roles)
		JsonObject jsonUserToAdd = new JsonObject();
		//add the user name property , adding this property because we have to distinguish between different user's objects.
		String userName = user.getName();
		jsonUserToAdd.add(UID, new JsonPrimitive(userName));

		//add password property to the json object
		String passHash = user.getPasswordHash();
		jsonUserToAdd.add(PASSWORD, new JsonPrimitive(passHash));

		//extract the roles of the user , and then use gson in order to create a json array and finally add the array to the object
		Set<String> rolesToAdd = user.getRoles();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonElement rolesElement = gson.toJsonTree(rolesToAdd);
		jsonUserToAdd.add(ROLES, rolesElement);

		//add all the attributes of the user
		HashMap<String, String[]> attributesToAdd = user.getAttributes();
		Set<String> keySet = attributesToAdd.keySet();
		JsonArray arrayOfAttributes = new JsonArray();
		for (String key : keySet)
		{
			// An attribute set to null has no value to store, so it is left out.
			if (attributesToAdd.get(key)[0] == null)
				continue;
			JsonObject attributeObject = new JsonObject();
			attributeObject.add(ATTRIBUTE_NAME, new JsonPrimitive(key));
			// Only the first value of each multi-valued attribute is stored. For example, {"mail":
			// ["a@x", "b@x"]} is saved as "a@x".
			attributeObject.add(ATTRIBUTE_VALUE, new JsonPrimitive(attributesToAdd.get(key)[0]));
			arrayOfAttributes.add(attributeObject);
		}
		jsonUserToAdd.add(ATTRIBUTES, arrayOfAttributes);
		//append the user object to the global json objects containing information for all users
		JsonArray usersArray = (JsonArray) parsedCache.get(USERS_NODE);
		if (usersArray == null)
		{
			usersArray = new JsonArray();
			parsedCache.add(USERS_NODE, usersArray);
		}
		usersArray.add(jsonUserToAdd);

	}

	private Set<String> searchUserByAttribute(String attribute, String criteria,
			SearchOperator operator, CaseSensitive preferredCaseSensitivity)
			throws UnsupportedUserAttributeException, UnsupportedUserAttributeValueException,
			ReadonlyAttributeException
	{
		refreshUserFileContents(userInfoFile);
		Set<PersistenceUserImpl> allUsers = getAllUsers();
		Set<String> usersToReturn = new HashSet<String>();
		for (PersistenceUserImpl userImpl : allUsers)
		{
			String matchedUserName = matchUserName(attribute, criteria, preferredCaseSensitivity,
					userImpl);
			if (matchedUserName != null)
			{
				usersToReturn.add(matchedUserName);
			}

		}
		// No match yields null, not an empty set, so callers must check for null.
		if (usersToReturn.size() == 0)
			return null;
		else
			return usersToReturn;
	}

	private String matchUserName(String attribute, String criteria,
			CaseSensitive preferredCaseSensitivity, PersistenceUserImpl userImpl)
			throws UnsupportedUserAttributeException
	{
		String attributeValue = userImpl.getAttribute(attribute);
		//this will happen , when some user does not have a value in the particual attribute.
		//if not handled it will throw null pointer exception
		if (attributeValue == null)
			return (null);

		// Any preference other than YES, including null, falls back to case-insensitive
		// comparison.
		if (CaseSensitive.YES.equals(preferredCaseSensitivity))
		{
			if (attributeValue.equals(criteria))
			{
				return userImpl.getName();
			}
		}
		else
		{
			if (attributeValue.equalsIgnoreCase(criteria))
			{
				return userImpl.getName();
			}
		}
		return null;
	}

	private PersistenceUserImpl findUserByName(String userName)
			throws UnsupportedUserAttributeException, UnsupportedUserAttributeValueException,
			ReadonlyAttributeException
	{

		Set<PersistenceUserImpl> allUsers = getAllUsers();

		if (logger.isInfoEnabled())
		{
			logger.info("[Authentication & Authorization] Now searching for user with name " +userName);
		}
		//search the user with that particular username.
		//if found return it.
		for (PersistenceUserImpl userImpl : allUsers)
		{
			// The lookup ignores case and returns the first matching user. Iteration is over a
			// HashSet, so if several UIDs differ only by case, which one is returned is not fixed.
			if (userImpl.getName().equalsIgnoreCase(userName))
			{
				if (logger.isInfoEnabled())
				{
					logger.info("[Authentication & Authorization] user found : "+userImpl);
				}
				return userImpl;
			}
		}
		if (logger.isInfoEnabled())
		{
			logger.info("[Authentication & Authorization] Could not find user with name " +userName
					+" The user is not available. Try to search the user via the server adapter Users tab "
					+ "or into file <local_ljs_home>/config_master/com.sap.security.um.provider.neo.local/neousers.json");
		}
		return null;
	}

	/**
	 * A fresh set of user objects is built from the cached JSON on every call after the refresh
	 * check. Modifying them does not change the cache.
	 */
	private Set<PersistenceUserImpl> getAllUsers() throws UnsupportedUserAttributeException,
			UnsupportedUserAttributeValueException, ReadonlyAttributeException
	{
		refreshUserFileContents(userInfoFile);

		Set<PersistenceUserImpl> result = new HashSet<PersistenceUserImpl>();
		//get the the users lists from the file 
		JsonElement jsonElement = this.parsedUsersFile.get(USERS_NODE);
		// A missing or non-array Users node gives an empty set rather than an error.
		if (jsonElement != null && jsonElement.isJsonArray())
		{
			JsonArray usersArray = jsonElement.getAsJsonArray();
			//create the PersistenceUserImpl objects from the jsonArray
			Iterator<JsonElement> iterator = usersArray.iterator();
			while (iterator.hasNext())
			{
				JsonElement nextElement = iterator.next();
				PersistenceUserImpl convertedToUser = convertToUser(nextElement);
				if (convertedToUser != null)
					result.add(convertedToUser);
			}

			return result;
		}
		else
		{
			return result;
		}
	}

	/**
	 * The cached JSON is re-parsed only when the file's modification time has moved forward since
	 * the last check. Otherwise the in-memory copy is served unchanged.
	 */
	private void refreshUserFileContents(File fileWithUsers)
	{
		if (isFileModified())
		{
			this.userFileContents = FileUtils.readFile(fileWithUsers);
			this.parsedUsersFile = jsonUtils.parseJSONText(this.userFileContents);
		}
	}

	private PersistenceUserImpl convertToUser(JsonElement userElement)
			throws UnsupportedUserAttributeException, UnsupportedUserAttributeValueException,
			ReadonlyAttributeException
	{
		//create empty user object
		JsonObject jsonUserObject = userElement.getAsJsonObject();
		// Every user entry must carry UID and Password. Entries without them cannot be converted
		// here.
		JsonElement jsonElement = jsonUserObject.get(UID);
		String userId = jsonElement.getAsString();
		PersistenceUserImpl userToReturn = new PersistenceUserImpl(userId);

		//add password to the user object
		String userPass = jsonUserObject.get(PASSWORD).getAsString();
		userToReturn.setPasswordHash(userPass);

		//assign any roles to the user object
		JsonElement roles = jsonUserObject.get(ROLES);
		assignUserRoles(roles, userToReturn);

		//assign any attributes to the user object
		JsonElement attributes = jsonUserObject.get(ATTRIBUTES);
		assignUserAttributes(attributes, userToReturn);

		return userToReturn;
	}

	private void assignUserAttributes(JsonElement attributes, PersistenceUserImpl user)
			throws UnsupportedUserAttributeException, UnsupportedUserAttributeValueException,
			ReadonlyAttributeException
	{
		if (attributes != null && attributes.isJsonArray())
		{
			JsonArray attributesArray = attributes.getAsJsonArray();
			Iterator<JsonElement> iterator = attributesArray.iterator();
			while (iterator.hasNext())
			{
				JsonElement nextElement = iterator.next();
				assignSingleAttribute(user, nextElement);
			}
		}
	}

	private void assignSingleAttribute(PersistenceUserImpl user, JsonElement nextElement)
			throws UnsupportedUserAttributeException, UnsupportedUserAttributeValueException,
			ReadonlyAttributeException
	{
		JsonObject attributeObject = nextElement.getAsJsonObject();
		JsonElement attributeNameElement = attributeObject.get(ATTRIBUTE_NAME);
		JsonElement attributeValueElement = attributeObject.get(ATTRIBUTE_VALUE);
		// Attribute entries missing either the name or the value are skipped silently.
		if (attributeNameElement != null && attributeValueElement != null)
		{
			String attributeName = attributeNameElement.getAsString();
			String attributeValue = attributeValueElement.getAsString();
			user.setAttribute(attributeName, attributeValue);
		}
	}

	private void assignUserRoles(JsonElement roles, PersistenceUserImpl user)
	{
		// A missing or non-array Roles node leaves the user without roles.
		if (roles != null && roles.isJsonArray())
		{
			JsonArray rolesArray = roles.getAsJsonArray();
			Iterator<JsonElement> iterator = rolesArray.iterator();
			while (iterator.hasNext())
			{
				JsonElement nextRole = iterator.next();
				String roleName = nextRole.getAsString();
				user.assignRole(roleName);
			}
		}
	}

	private boolean isFileModified()
	{
		// Reading the timestamp also stores it, so each call consumes the change. A second call
		// right after a modification returns false. The strict greater-than means a file whose
		// time stays the same or goes back is never reloaded.
		boolean isFileModified = userInfoFile.lastModified() > userFileLastModified;
		userFileLastModified = userInfoFile.lastModified();
		return isFileModified;
	}

	public Set<String> getRoles(String userName) throws PersistenceException
	{
		try
		{
			PersistenceUserImpl user = findUserByName(userName);
			// the user is not present in the file with users
			if (user == null)
				return null;
			return user.getRoles();
		}
		catch (Exception e)
		{
			// Every failure, including runtime errors from malformed entries, is wrapped into a
			// PersistenceException.
			throw new PersistenceException(e);
		}

	}

}
