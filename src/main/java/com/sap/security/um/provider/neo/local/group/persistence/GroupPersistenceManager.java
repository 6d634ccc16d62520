/*
 * Keeps the groups of a JSON file as a parsed tree with a Groups array, where each entry has a UID
 * string and a Roles array. Every lookup first calls refreshGroupFileContents, which re-reads and
 * re-parses the file only if its modification time has moved past the last one seen. Reads turn
 * the array into GroupImpl objects. Adding and deleting groups change the cached tree and then
 * write all of it back, pretty-printed, over the file. The instance state (contents, tree,
 * timestamp) is unsynchronized and changed by both reads and writes.
 */
package com.sap.security.um.provider.neo.local.group.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sap.core.jpaas.security.utils.FileUtils;
import com.sap.security.um.provider.neo.local.JsonUtils;
import com.sap.security.um.user.PersistenceException;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupPersistenceManager  {
	public static final String LOCATION = "com.sap.security.um.provider.neo.local";
	private static final String ROLES = "Roles";
	private static final String UID = "UID";
	private static final String GROUPS_NODE = "Groups";

	private static Logger logger = LoggerFactory.getLogger(LOCATION);

	/**
	 * The file time last seen; isFileModified compares against it and stores the new value.
	 */
	private long groupFileLastModified;

	private File groupInfoFile;

	private String groupFileContents;

	/**
	 * The tree that every read and write works on; it is replaced on reload and on delete.
	 */
	private JsonObject parsedGroupsFile;

	private JsonUtils jsonUtils = JsonUtils.getInstance();

	/**
	 * Reads and parses the file once so that the first lookup starts from a cache and timestamp.
	 */
	public GroupPersistenceManager(File groupInfoFile) {
		this.groupInfoFile = groupInfoFile;
		groupFileContents = FileUtils.readFile(groupInfoFile);
		groupFileLastModified = groupInfoFile.lastModified();
		try {
			parsedGroupsFile = jsonUtils.parseJSONText(groupFileContents);
		}
		catch (JsonSyntaxException exc){
			logger.error("[Authentication & Authorization] neogroups.json file is malformed. Try to edit the file trough server adapter's groups tab or manually by editing it in the dir: <local_ljs>/config_master/com.sap.security.um.provider.neo.local/neogroups.json. If edited by hand try to validate the file with some json validator.",exc);
			parsedGroupsFile = new JsonObject();
		}
	}

	public GroupImpl getGroup(String name) throws PersistenceException {
		return findGroupByName(name);
	}

	/**
	 * The name check and the append happen in the cached tree before anything is written, so a
	 * duplicate leaves the file untouched.
	 */
	public void persistGroup(GroupImpl group) throws GroupAlreadyExistsException {
    	updateExistingCacheWithNewGroup(group);
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
        updateFile(gson);
	}

	/**
	 * A name with no match is a no-op. On a match the tree is rebuilt to hold only the filtered
	 * Groups array, so any other top-level keys are dropped from the file. For example,
	 * deleteGroup("ADMINS") finds "admins" and keeps every entry whose UID is not exactly
	 * "admins".
	 */
	public void deleteGroup(String name) throws PersistenceException {
		GroupImpl foundGroup = findGroupByName(name);
		JsonObject parsedGroupsFileToReplace = new JsonObject();
		if (foundGroup != null) {
			JsonElement jsonElement = parsedGroupsFile.get(GROUPS_NODE);
			JsonArray groupsArray = jsonElement.getAsJsonArray();
			JsonArray arrayWithoutDeletedGroup = new JsonArray();
			for (Iterator<JsonElement> iterator = groupsArray.iterator(); iterator.hasNext();) {
				JsonElement groupElement = iterator.next();
				JsonObject jsonGroupObject = groupElement.getAsJsonObject();
				String uid = jsonGroupObject.get(UID).getAsString();
				// the lookup ignores case, so remove the entry that was actually found
				if (!uid.equals(foundGroup.getName())) {
					arrayWithoutDeletedGroup.add(groupElement);
				}

			}
			parsedGroupsFileToReplace.add(GROUPS_NODE, arrayWithoutDeletedGroup);
			parsedGroupsFile = parsedGroupsFileToReplace;
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			updateFile(gson);
		}
	}

	/**
	 * Replaces the whole file with the serialized cached tree, so the tree must already hold every
	 * group to keep.
	 */
	private void updateFile(Gson gson) {
		String jsonToWrite = gson.toJson(parsedGroupsFile);
		FileUtils.writeFile(groupInfoFile, jsonToWrite);
	}

	/**
	 * The group goes into the parsed file as it stands after the lookup, which may reload it. A file
	 * without a Groups array, such as a new or malformed one, gets one.
	 */
	private void updateExistingCacheWithNewGroup(GroupImpl group) throws GroupAlreadyExistsException {
		GroupImpl foundGroup = findGroupByName(group.getName());
		if (foundGroup != null) {
			throw new GroupAlreadyExistsException("Group with name "+group.getName()+" already exists");
		}
		JsonObject jsonGroupToAdd = new JsonObject();
		jsonGroupToAdd.add(UID, new JsonPrimitive(group.getName()));
		Set<String> rolesToAdd = group.getRoles();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonElement rolesElement = gson.toJsonTree(rolesToAdd);
		jsonGroupToAdd.add(ROLES, rolesElement);
		// The cast expects Groups to be an array when it is present.
		JsonArray groupsArray = (JsonArray) parsedGroupsFile.get(GROUPS_NODE);
		if (groupsArray == null) {
			groupsArray = new JsonArray();
			parsedGroupsFile.add(GROUPS_NODE, groupsArray);
		}
		groupsArray.add(jsonGroupToAdd);
	}

	/**
	 * Matching ignores case and returns the first hit in HashSet iteration order, so if two stored
	 * names differ only in case, which one is returned is not fixed.
	 */
	private GroupImpl findGroupByName(String groupName) {
		Set<GroupImpl> allGroups = getAllGroups();
		if(logger.isInfoEnabled()){
			logger.info(new StringBuilder().append("[Authentication & Authorization] Now seraching for group with name ").append(groupName).toString());
		}
		for (GroupImpl groupImpl : allGroups) {
			if (groupImpl.getName().equalsIgnoreCase(groupName)) {
				if(logger.isInfoEnabled()){
					logger.info(new StringBuilder().append("[Authentication & Authorization] group found : ").append(groupImpl).toString());
				}
				return groupImpl;
			}
		}
		if(logger.isInfoEnabled()){
			logger.info(new StringBuilder().append("[Authentication & Authorization] Could not find group with name ").append(groupName)
					.append(" The group is not available. Try to search the group via the server adapter groups tab or into file <local_ljs_home>/config_master/com.sap.security.um.provider.neo.local/neogroups.json").toString());
		}
		return null;
	}

	/**
	 * Entries missing UID or not objects make convertToGroup throw rather than be skipped. A
	 * missing or non-array Groups node gives an empty set.
	 */
	private Set<GroupImpl> getAllGroups() {
		refreshGroupFileContents(groupInfoFile);
		Set<GroupImpl> result = new HashSet<GroupImpl>();
		JsonElement jsonElement = parsedGroupsFile.get(GROUPS_NODE);
		if (jsonElement == null || !jsonElement.isJsonArray()){
			return result;
		}
		JsonArray groupsArray = jsonElement.getAsJsonArray();
		for (Iterator<JsonElement> iterator = groupsArray.iterator(); iterator.hasNext();) {
			JsonElement nextElement = iterator.next();
			GroupImpl convertedToGroup = convertToGroup(nextElement);
			if(convertedToGroup != null){
				result.add(convertedToGroup);
			}
		}
		return result;
	}

	/**
	 * Reloading discards any cached edit, but every edit is written at once, so a reload reads
	 * back what was written.
	 */
	private void refreshGroupFileContents(File fileWithGroups) {
		if (isFileModified()) {
			groupFileContents = FileUtils.readFile(fileWithGroups);
			parsedGroupsFile = jsonUtils.parseJSONText(groupFileContents);
 		}
	}

	private GroupImpl convertToGroup(JsonElement groupElement) {
		JsonObject jsonGroupObject = groupElement.getAsJsonObject();
		JsonElement jsonElement = jsonGroupObject.get(UID);
		String groupId = jsonElement.getAsString();
		GroupImpl groupToReturn = new GroupImpl(groupId);
		JsonElement roles = jsonGroupObject.get(ROLES);
		assignGroupRoles(roles, groupToReturn);
		return groupToReturn;
	}

	private void assignGroupRoles(JsonElement roles, GroupImpl group) {
		// A group without a Roles array keeps no roles rather than failing.
		if (roles == null || !roles.isJsonArray()) {
			return;
		}
		JsonArray rolesArray = roles.getAsJsonArray();
		for (Iterator<JsonElement> iterator = rolesArray.iterator(); iterator.hasNext();) {
			JsonElement nextRole = iterator.next();
			String roleName = nextRole.getAsString();
			group.assignRole(roleName);
		}
	}

	/**
	 * The stored time is refreshed on every call, so each change on disk reports true only once.
	 * The test is a strict greater-than, so a file whose time goes back is not reloaded.
	 */
	private boolean isFileModified() {
		boolean isFileModified = groupInfoFile.lastModified() > groupFileLastModified;
		groupFileLastModified = groupInfoFile.lastModified();
		return isFileModified;
	}

	/**
	 * Unlike findGroupByName, names match here case-sensitively. For example, with admins holding
	 * r1 and r2 and users holding r2, the call getRoles({"admins","users"}) gives {r1,r2} and
	 * getRoles({"ADMINS"}) gives an empty set. A null argument gives null, not an empty set.
	 */
	public Set<String> getRoles(Set<String> groups) {
		if (groups == null) {
			return null;
		}
		Set<GroupImpl> allGroups = getAllGroups();
        Set<String> result = new HashSet<String>();
        Iterator<GroupImpl> groupIter = allGroups.iterator();
        while (groupIter.hasNext()) {
                GroupImpl group = groupIter.next();
                if (groups.contains(group.getName())) {
                	result.addAll(group.getRoles());
                }
        }
        return result;
	}
}
