// Stand-in for the server's API: holds only what this code calls. Each thread has at most one
// accessor, caching the users of its session; names compare ignoring case.
package com.sap.security.um.service.api;

import com.sap.security.um.user.User;

import java.util.Map;
import java.util.TreeMap;

public class UserSessionAccessor {

	private static final ThreadLocal<UserSessionAccessor> ACCESSOR = new ThreadLocal<UserSessionAccessor>();

	private final String userId;
	private final Map<String, User> users = new TreeMap<String, User>(String.CASE_INSENSITIVE_ORDER);

	private UserSessionAccessor(String userId) {
		this.userId = userId;
	}

	public static void initializeAccessor(String userId) {
		ACCESSOR.set(new UserSessionAccessor(userId));
	}

	public static void initializeAccessor(User user) {
		initializeAccessor(user.getName());
		ACCESSOR.get().putUser(user);
	}

	/**
	 * @return null when this thread has no session
	 */
	public static UserSessionAccessor getSessionAccessor() {
		return ACCESSOR.get();
	}

	public static void removeSessionAccessor() {
		ACCESSOR.remove();
	}

	/**
	 * @return the cached user named by the session's user id, or null
	 */
	public User getCurrentUser() {
		return getUser(userId);
	}

	public User getUser(String name) {
		return users.get(name);
	}

	public void putUser(User user) {
		users.put(user.getName(), user);
	}

	public void deleteUser(String name) {
		users.remove(name);
	}
}
