// Stand-in for the server's API: holds only what this code calls.
package com.sap.security.um.user.modify;

import com.sap.security.um.user.ext.UserEx;

public interface ModifiableUserEx extends ModifiableUser, UserEx {
}
