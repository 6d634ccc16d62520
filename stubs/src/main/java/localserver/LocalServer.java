// Stand-in for the application server's own part, which can't be had here: it activates the
// providers on their files under <server.config.home>/config_master/com.sap.security.um.provider.neo.local/,
// registers the role provider and logs in a user, as the server does, and no more.
package localserver;

import com.sap.security.um.provider.neo.local.RoleProviderImpl;
import com.sap.security.um.provider.neo.local.UserContextServiceImpl;
import com.sap.security.um.provider.neo.local.UserProviderImpl;
import com.sap.security.um.service.api.RoleManagementAccessor;
import com.sap.security.um.user.PasswordCheckResult;
import com.sap.security.um.user.User;

public class LocalServer {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: LocalServer USER PASSWORD (with -Dserver.config.home=DIR)");
			return;
		}
		final String userId = args[0];
		final char[] password = args[1].toCharArray();
		final UserProviderImpl userProvider = new UserProviderImpl();
		userProvider.activate();
		RoleProviderImpl roleProvider = new RoleProviderImpl();
		roleProvider.activate();
		RoleManagementAccessor.getInstance().setRoleProvider(roleProvider);

		new UserContextServiceImpl().execute(userId, () -> {
			PasswordCheckResult result = userProvider.checkUserPassword(userId, password);
			if (result != null) {
				System.out.println(result);
				return null;
			}
			User user = userProvider.getCurrentUser();
			System.out.println("user: " + user.getName());
			for (String attribute : user.listAttributes()) {
				System.out.println("attribute " + attribute + ": " + user.getAttribute(attribute));
			}
			System.out.println("roles: " + user.getRoles());
			return null;
		});
	}
}
