/*
 * Runs a Callable with a user session and session accessor set up for the given user id or User.
 * Both are removed in finally, so nothing stays bound whether the call returns or throws. Any
 * exception from the callable is rethrown wrapped in RuntimeException.
 */
package com.sap.security.um.provider.neo.local;

import com.sap.core.jpaas.security.utils.umhelper.UserContextService;
import com.sap.security.auth.service.UserSession;
import com.sap.security.um.service.api.UserSessionAccessor;
import com.sap.security.um.user.User;

import java.util.concurrent.Callable;

public class UserContextServiceImpl implements UserContextService {

	@Override
	public <C> C execute(final String userId, final Callable<C> callable) {
		try {
			UserSession.initialize(userId);
			UserSessionAccessor.initializeAccessor(userId);
			return callable.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			UserSession.removeInstance();
			UserSessionAccessor.removeSessionAccessor();
		}

	}

	@Override
	public <C> C execute(final User user, final Callable<C> callable) {
		try {
			UserSession.initialize(user);
			UserSessionAccessor.initializeAccessor(user);
			return callable.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			UserSession.removeInstance();
			UserSessionAccessor.removeSessionAccessor();
		}
	}
	
	
}
