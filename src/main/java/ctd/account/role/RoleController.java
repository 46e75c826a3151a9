/*
 * Lazily created singleton controller whose loader asks RolesController for the role, and whose
 * reload refreshes its own cache and then the RolesController copy, so both hand out the same
 * reloaded role.
 */
package ctd.account.role;

import ctd.accredit.Role;
import ctd.accredit.RolesController;
import ctd.controller.support.AbstractController;

/**
 * 角色controller:与RolesController答以同一个角色对象(角色目录下的 标识.xml)
 */
public class RoleController extends AbstractController<Role> {
	private static RoleController instance;

	private RoleController() {
		setLoader(id -> RolesController.instance().getRole(id));
	}

	public static RoleController instance() {
		if (instance == null) {
			instance = new RoleController();
		}
		return instance;
	}

	@Override
	public void reload(String id) {
		super.reload(id);
		RolesController.instance().reload(id);
	}
}
