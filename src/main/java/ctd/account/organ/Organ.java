/*
 * Wraps a manage unit as an organ that reuses the unit's define element and indexes every
 * descendant unit by id, so any unit in the tree can be found with one map lookup. It also lists
 * the applications that the current account role is allowed to use.
 */
package ctd.account.organ;

import ctd.account.UserRoleToken;
import ctd.accredit.ManageUnit;
import ctd.accredit.result.AuthorizeResult;
import ctd.config.app.AppConfigController;
import ctd.config.app.Application;
import ctd.controller.Configurable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 机构:管理单元树(manageUnit字典)中的一个单元及其下的全部单元
 */
public class Organ extends ManageUnit implements Configurable {
	private static final long serialVersionUID = 1L;

	/**
	 * Insertion-ordered index of descendant units, filled depth-first by addUnits; the organ's own
	 * unit is not stored here, and a later unit with a repeated id replaces the earlier one.
	 */
	private final Map<String, ManageUnit> mappings = new LinkedHashMap<String, ManageUnit>();

	public Organ(ManageUnit unit) {
		setDefineElement(unit.getDefineElement());
		addUnits(unit);
	}

	private void addUnits(ManageUnit unit) {
		// Recursion stops at units with no sub units; each unit is put before its children, so the
		// map follows pre-order.
		for (ManageUnit sub : unit.getSubUnits()) {
			mappings.put(sub.getId(), sub);
			addUnits(sub);
		}
	}

	/**
	 * 机构下的管理单元(不含机构本身),按标识
	 */
	public Map<String, ManageUnit> mappings() {
		return mappings;
	}

	/**
	 * 机构本身或其下的管理单元
	 */
	public ManageUnit lookup(String id) {
		// A null id throws NullPointerException; an id matching neither the organ nor a descendant
		// yields null.
		return id.equals(getId()) ? this : mappings.get(id);
	}

	/**
	 * 当前账户角色被授权的应用
	 */
	public List<Application> findAuthorizedApps() {
		List<Application> apps = new ArrayList<Application>();
		ctd.accredit.Role role = UserRoleToken.getCurrent().getRole();
		for (Application app : AppConfigController.instance().getAllApplications()) {
			// With no current role nothing is added; any result other than NO, including a
			// conditional grant, counts as authorized.
			if (role != null && role.authorize("apps", app.getId()).getResult() != AuthorizeResult.NO) {
				apps.add(app);
			}
		}
		return apps;
	}
}
