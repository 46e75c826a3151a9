/*
 * Subclass of ApplicationWhiteList that only adds a serial version id.
 */
package ctd.account.accredit.list;

public class ModuleWhiteList extends ApplicationWhiteList {
	private static final long serialVersionUID = 7740786868825318620L;
}
