// Stand-in for the server's API: holds only what this code calls. It keeps the id of the user
// whose session runs on the current thread.
package com.sap.security.auth.service;

import com.sap.security.um.user.User;

public class UserSession {

	private static final ThreadLocal<String> USER_ID = new ThreadLocal<String>();

	public static void initialize(String userId) {
		USER_ID.set(userId);
	}

	public static void initialize(User user) {
		initialize(user.getName());
	}

	public static void removeInstance() {
		USER_ID.remove();
	}
}
