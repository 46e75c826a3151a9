/*
 * Static entry points that fetch a user, a role or a manage unit by delegating to three separate
 * controllers; only the user lookup turns a missing result into an error, while the other two
 * return whatever their controller gives.
 */
package ctd.account;

import ctd.account.organ.OrganController;
import ctd.account.role.RoleController;
import ctd.accredit.ManageUnit;
import ctd.accredit.Role;
import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.controller.exception.ControllerException;

/**
 * 账户的入口:用户(UsersController)、角色(RoleController)、机构下的管理单元(OrganController)
 */
public class AccountCenter {

	public static User getUser(String uid) throws ControllerException {
		User user = UsersController.instance().getUser(uid);
		// A null from UsersController becomes a 404 ControllerException, so callers of getUser
		// never receive null.
		if (user == null) {
			throw new ControllerException(404, "User[" + uid + "] not exist");
		}
		return user;
	}

	public static Role getRole(String id) throws ControllerException {
		return RoleController.instance().get(id);
	}

	public static ManageUnit getManageUnit(String id, String organId) throws ControllerException {
		return OrganController.lookupManageUnit(id, organId);
	}
}
