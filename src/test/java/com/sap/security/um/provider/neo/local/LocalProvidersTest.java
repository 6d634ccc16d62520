/*
 * Checks the local user store end to end by driving the providers the way the server joins them.
 * Before every test, setUp writes fresh users and groups JSON files into a temporary folder,
 * builds a UserProviderImpl on the users file, and registers a RoleProviderImpl on both files with
 * the process-wide RoleManagementAccessor. The tests then call the provider, the two persistence
 * managers and UserContextServiceImpl. Wherever a result must have reached disk, the test opens a
 * new provider or manager on the same file instead of trusting the first instance.
 */
package com.sap.security.um.provider.neo.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.core.jpaas.security.utils.FileUtils;
import com.sap.security.um.provider.neo.local.group.persistence.GroupAlreadyExistsException;
import com.sap.security.um.provider.neo.local.group.persistence.GroupImpl;
import com.sap.security.um.provider.neo.local.group.persistence.GroupPersistenceManager;
import com.sap.security.um.provider.neo.local.user.persistence.PersistenceUserImpl;
import com.sap.security.um.provider.neo.local.user.persistence.UserPersistenceManager;
import com.sap.security.um.service.api.RoleManagementAccessor;
import com.sap.security.um.user.PasswordCheckResult;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.User;
import com.sap.security.um.user.UserProvider.CaseSensitive;
import com.sap.security.um.user.UserProvider.SearchOperator;
import com.sap.security.um.user.modify.ModifiableUser;
import com.sap.security.um.user.modify.UnsupportedUserNameException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the local user store, through the providers joined as the server joins them.
 */
public class LocalProvidersTest {

	/** printf %s secret | sha256sum */
	private static final String SECRET_HASH = "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411";

	/**
	 * Gives each test its own files and deletes them afterwards, so writes made by one test cannot
	 * leak into the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Setting these before every test is what lets tests rewrite or delete data freely.
	 */
	private File usersFile;
	private File groupsFile;
	private UserProviderImpl provider;

	@Before
	public void setUp() throws Exception {
		usersFile = folder.newFile("neousers.json");
		// Alice holds two roles of her own and two attributes, while bob has no roles and one
		// attribute; both store the hash of "secret".
		FileUtils.writeFile(usersFile, "{\"Users\":["
				+ "{\"UID\":\"alice\",\"Password\":\"" + SECRET_HASH + "\",\"Roles\":[\"Admin\",\"everyone\"],"
				+ "\"Attributes\":[{\"attributeName\":\"email\",\"attributeValue\":\"alice@example.com\"},"
				+ "{\"attributeName\":\"firstname\",\"attributeValue\":\"Alice\"}]},"
				+ "{\"UID\":\"bob\",\"Password\":\"" + SECRET_HASH + "\",\"Roles\":[],"
				+ "\"Attributes\":[{\"attributeName\":\"email\",\"attributeValue\":\"bob@example.com\"}]}]}");
		groupsFile = folder.newFile("neogroups.json");
		// No user names a group, yet the tests expect EVERYONE's roles to reach every user and
		// Other's roles to reach none.
		FileUtils.writeFile(groupsFile, "{\"Groups\":[{\"UID\":\"EVERYONE\",\"Roles\":[\"Reader\",\"EVERYONE\"]},"
				+ "{\"UID\":\"Other\",\"Roles\":[\"Outsider\"]}]}");
		provider = new UserProviderImpl(usersFile);
		// The accessor is a singleton, so each test replaces the role provider left behind by the
		// one before it.
		RoleManagementAccessor.getInstance().setRoleProvider(new RoleProviderImpl(usersFile, groupsFile));
	}

	@Test
	public void logsInWithTheRightPasswordOnly() throws Exception {
		// The lambda runs with alice as the session user; a correct password gives null rather
		// than PWD_OK, and getCurrentUser depends on that session.
		User current = new UserContextServiceImpl().execute("alice", () -> {
			assertNull(provider.checkUserPassword("alice", "secret".toCharArray()));
			return provider.getCurrentUser();
		});
		assertEquals("alice", current.getName());
		assertEquals(PasswordCheckResult.PWD_WRONG, provider.checkUserPassword("alice", "wrong".toCharArray()));
		// An unknown user gets the same answer as a wrong password.
		assertEquals(PasswordCheckResult.PWD_WRONG, provider.checkUserPassword("nobody", "secret".toCharArray()));
	}

	@Test
	public void readsAUserIgnoringCase() throws Exception {
		// The lookup ignores case, but the user comes back under its stored spelling.
		User user = provider.getUser("ALICE");
		assertEquals("alice", user.getName());
		assertEquals("Alice", user.getAttribute("firstname"));
		assertEquals(new HashSet<String>(Arrays.asList("email", "firstname")), user.listAttributes());
		assertNull(provider.getUser("nobody"));
	}

	@Test
	public void searchesByAttribute() {
		assertEquals(Collections.singleton("alice"),
				provider.searchUser("email", "ALICE@example.com", SearchOperator.EQUALS, CaseSensitive.NO));
		// With CaseSensitive.YES the upper-case value matches nothing, and no match gives null
		// rather than an empty set.
		assertNull(provider.searchUser("email", "ALICE@example.com", SearchOperator.EQUALS, CaseSensitive.YES));
		assertEquals(Collections.singleton("bob"),
				provider.searchUser("email", "bob@example.com", SearchOperator.EQUALS, CaseSensitive.YES));
		assertNull(provider.searchUser("email", "carol@example.com", SearchOperator.EQUALS, CaseSensitive.NO));
	}

	@Test
	public void updatesAUserAndKeepsItsRoles() throws Exception {
		ModifiableUser user = provider.getModifiableUser("alice");
		user.setAttribute("email", "alice@example.org");
		// A null value is expected to drop the attribute from the saved record.
		user.setAttribute("firstname", null);
		provider.persistUser(user);

		// A new provider rereads the file, so these checks see what persistUser wrote rather than
		// cached objects.
		User saved = new UserProviderImpl(usersFile).getUser("alice");
		assertEquals("alice@example.org", saved.getAttribute("email"));
		assertNull(saved.getAttribute("firstname"));
		// Roles are read from the file itself, because User.getRoles would also mix in group
		// roles.
		assertEquals(new HashSet<String>(Arrays.asList("Admin", "everyone")),
				new UserPersistenceManager(usersFile).getRoles("alice"));
		// The stored hash must survive the rewrite even though the modifiable user never set a
		// password.
		assertNull(new UserProviderImpl(usersFile).checkUserPassword("alice", "secret".toCharArray()));
	}

	@Test
	public void refusesAUserWithoutPasswordOrWithABadName() throws Exception {
		try {
			// A user that has only been created has no password, so persisting it must fail and
			// leave the file without carol.
			provider.persistUser(provider.createUser("carol"));
			fail("a user without a password was persisted");
		} catch (PersistenceException expected) {
		}
		assertNull(new UserProviderImpl(usersFile).getUser("carol"));
		try {
			// The name is refused when the user is created, before any save is attempted.
			provider.createUser(" x");
			fail("a name with a leading space was accepted");
		} catch (UnsupportedUserNameException expected) {
		}
	}

	@Test
	public void savesIntoAFileWithoutUsersAndReportsAFailedSave() throws Exception {
		PersistenceUserImpl carol = new PersistenceUserImpl("carol");
		carol.setPasswordHash(SECRET_HASH);
		// This file has no Users array, so persisting has to create one.
		FileUtils.writeFile(usersFile, "{}");
		new UserPersistenceManager(usersFile).persistUser(carol);
		assertNull(new UserProviderImpl(usersFile).checkUserPassword("carol", "secret".toCharArray()));

		FileUtils.writeFile(usersFile, "{\"Users\":[{\"UID\":\"bob\",\"Password\":\"" + SECRET_HASH + "\","
				+ "\"Attributes\":[{\"attributeName\":\"\",\"attributeValue\":\"x\"}]}]}");
		try {
			// The existing record in this file is expected to make the save fail, and persistUser
			// must throw instead of returning as if it had saved.
			new UserPersistenceManager(usersFile).persistUser(carol);
			fail("a user that was not saved was reported as saved");
		} catch (PersistenceException expected) {
		}
	}

	@Test
	public void deletesAUser() throws Exception {
		// Deleting by a different case removes alice from both this provider and the file, and bob
		// stays.
		provider.deleteUser("Alice");
		assertNull(provider.getUser("alice"));
		assertNull(new UserProviderImpl(usersFile).getUser("alice"));
		assertEquals("bob", new UserProviderImpl(usersFile).getUser("bob").getName());
	}

	@Test
	public void givesOwnGroupAndEveryoneRoles() throws Exception {
		User user = provider.getUser("alice");
		// Admin comes from alice's own list and Reader from group EVERYONE. Her own "everyone" and
		// the group's "EVERYONE" are expected to merge into one role spelled "Everyone", and
		// Other's role never appears.
		assertEquals(new HashSet<String>(Arrays.asList("Admin", "Reader", "Everyone")), user.getRoles());
		assertTrue(user.hasRole("Reader"));
		assertFalse(user.hasRole("Outsider"));
		ModifiableUser fresh = provider.getModifiableUser("alice");
		// The removal only changes this modifiable copy; nothing is persisted.
		fresh.removeRole("Admin");
		assertFalse(fresh.hasRole("Admin"));
		// Bob has no roles of his own but still receives EVERYONE's roles.
		assertEquals(new HashSet<String>(Arrays.asList("Reader", "Everyone")), provider.getUser("bob").getRoles());
	}

	@Test
	public void keepsTheGroupsFile() throws Exception {
		GroupPersistenceManager groups = new GroupPersistenceManager(groupsFile);
		groupsFile.setLastModified(groupsFile.lastModified() + 1000);
		GroupImpl admins = new GroupImpl("Admins");
		admins.assignRole("Manage");
		groups.persistGroup(admins);
		// A second manager finds the group under a different case, which proves persistGroup wrote
		// the file.
		assertEquals("Admins", new GroupPersistenceManager(groupsFile).getGroup("admins").getName());
		try {
			groups.persistGroup(new GroupImpl("ADMINS"));
			fail("a group of the same name in other case was persisted");
		} catch (GroupAlreadyExistsException expected) {
		}
		Set<String> names = new HashSet<String>(Arrays.asList("Admins", "EVERYONE"));
		// The result is the union of the named groups' roles, where group role names keep the case
		// they were stored with.
		assertEquals(new HashSet<String>(Arrays.asList("Manage", "Reader", "EVERYONE")), groups.getRoles(names));
		// Deleting by the upper-case name removes "Admins" from the file, while the manager can
		// still read Other.
		groups.deleteGroup("ADMINS");
		assertNull(new GroupPersistenceManager(groupsFile).getGroup("Admins"));
		assertEquals("Other", groups.getGroup("other").getName());
	}

	@Test
	public void runsWorkAsAGivenUser() throws Exception {
		final User user = provider.getUser("bob");
		// execute returns the callable's result, and the user that was passed in is the very
		// instance seen as current.
		assertSame(user, new UserContextServiceImpl().execute(user, () -> provider.getCurrentUser()));
		// Once execute returns, the thread no longer has a current user.
		assertNull(provider.getCurrentUser());
	}

	@Test
	public void findsNoUserInAMalformedFile() throws Exception {
		// Truncated JSON must not throw: the user reads as missing, and the password check fails
		// as it would for an unknown user.
		FileUtils.writeFile(usersFile, "{\"Users\":[{\"UID\":");
		UserProviderImpl malformed = new UserProviderImpl(usersFile);
		assertNull(malformed.getUser("alice"));
		assertEquals(PasswordCheckResult.PWD_WRONG, malformed.checkUserPassword("alice", "secret".toCharArray()));
	}
}
