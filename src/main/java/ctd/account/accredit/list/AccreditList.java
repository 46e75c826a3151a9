/*
 * Contract for lists that map ids to a context and a Permission.
 */
package ctd.account.accredit.list;

import ctd.account.accredit.Permission;

import java.util.HashMap;

public interface AccreditList {
	void add(String id,Object ctx);
	
	Permission authorize(String id);
	
	HashMap<String,Object> containers();
}
