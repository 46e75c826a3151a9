/*
 * Contract for an accredit list: add named entries, authorize an id, expose containers.
 */
package ctd.accredit.list;

import ctd.accredit.result.AuthorizeResult;

import java.util.HashMap;

public interface AccreditList {
	public void add(String name, Object value);

	public AuthorizeResult authorize(String id);

	public HashMap<String,Object> containers();
}
