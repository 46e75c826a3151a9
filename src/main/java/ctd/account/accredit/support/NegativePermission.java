/*
 * Permission whose constructor sets the mode to NoneAccessMode, the counterpart of
 * PositivePermission.
 */
package ctd.account.accredit.support;

import ctd.account.accredit.Permission;
import ctd.security.Mode;

public class NegativePermission extends Permission {
	private static final long serialVersionUID = 4430496464665912990L;

	public NegativePermission(){
		this.setMode(Mode.NoneAccessMode);
	}
}
