// Stand-in for the server's utility API: holds only what this code calls.
package com.sap.core.jpaas.security.utils.umhelper;

import com.sap.security.um.user.User;

import java.util.concurrent.Callable;

public interface UserContextService {

	<C> C execute(String userId, Callable<C> callable);

	<C> C execute(User user, Callable<C> callable);
}
