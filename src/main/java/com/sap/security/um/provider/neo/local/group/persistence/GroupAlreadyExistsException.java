/*
 * Checked exception, built on UMException, that the group store throws when a group is added under
 * a name that already exists.
 */
package com.sap.security.um.provider.neo.local.group.persistence;

import com.sap.security.um.UMException;

public class GroupAlreadyExistsException extends UMException {

	private static final long serialVersionUID = 1L;

	public GroupAlreadyExistsException(String technicalMessage, Throwable thr) {
		super(technicalMessage, thr);
	}

	public GroupAlreadyExistsException(String technicalMessage) {
		super(technicalMessage);
	}

	public GroupAlreadyExistsException(Throwable thr) {
		super(thr);
	}
}
