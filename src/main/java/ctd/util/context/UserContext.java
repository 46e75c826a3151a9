/*
 * Exposes one user's data as named values for context lookups, mapping fixed names and dotted
 * prefixes onto the wrapped user's accessors.
 */
package ctd.util.context;

import ctd.accredit.Role;
import ctd.accredit.User;

import java.util.HashMap;

public class UserContext extends Context {

	private static final long serialVersionUID = 1L;
	
	private User user;
	
	public UserContext(User user) {
		this.user = user;
	}

	@Override
	public boolean has(String name) {
		return user.hasProperty(name);
	}

	/**
	 * A null user yields null for every name, and names not matched below also yield null; roleId
	 * and roleName read the first entry of the user's role list.
	 */
	public Object get(String name, HashMap<String, Object> arg) {
		if (user == null) {
			return null;
		}
		if (name.equals("userId")) {
			return user.getId();
		}
		if (name.equals("userName")) {
			return user.getName();
		}
		if (name.equals("instance")) {
			return user;
		}
		if (name.equals("roleId")) {
			return ((Role) user.getRoles().get(0)).getRoleId();
		}
		if (name.equals("roleName")) {
			return ((Role) user.getRoles().get(0)).getRoleName();
		}
		// Splits at the first dot, so "prop.dept.code" asks getProperty for "dept.code"; the role,
		// manageUnit and aliesRole prefixes pass the full dotted name to user.get.
		int p = name.indexOf(".");
		if (p > -1) {
			String prefix = name.substring(0, p);
			String prop = name.substring(p + 1);
			if (prefix.equals("prop")) {
				return user.getProperty(prop);
			}
			if (prefix.equals("role")) {
				return user.get(name);
			}
			if (prefix.equals("manageUnit")) {
				return user.get(name);
			}
			if (prefix.equals("aliesRole")) {
				return user.get(name);
			}
		}
		return null;
	}

}
