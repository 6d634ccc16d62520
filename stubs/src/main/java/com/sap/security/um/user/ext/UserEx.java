// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um.user.ext;

import com.sap.security.um.user.User;

import java.util.Set;

public interface UserEx extends User {

	Set<String> getGroups();
}
