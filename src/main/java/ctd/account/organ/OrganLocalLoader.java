/*
 * Builds an Organ from the unit with the given id in the Organization tree, and fails with a 404
 * ControllerException when no such unit exists.
 */
package ctd.account.organ;

import ctd.accredit.ManageUnit;
import ctd.accredit.Organization;
import ctd.controller.ConfigurableLoader;
import ctd.controller.exception.ControllerException;

/**
 * 机构装载器:Organization(manageUnit字典)中的管理单元
 */
public class OrganLocalLoader implements ConfigurableLoader<Organ> {

	@Override
	public Organ load(String id) throws ControllerException {
		ManageUnit unit = Organization.instance().getUnit(id);
		if (unit == null) {
			throw new ControllerException(404, "Organ[" + id + "] not exist");
		}
		return new Organ(unit);
	}
}
