/*
 * Permission whose constructor sets the mode to FullAccessMode, the counterpart of
 * NegativePermission.
 */
package ctd.account.accredit.support;

import ctd.account.accredit.Permission;
import ctd.security.Mode;

public class PositivePermission extends Permission {
	private static final long serialVersionUID = 5806063940172661713L;
	
	public PositivePermission(){
		this.setMode(Mode.FullAccessMode);
	}
}
