/*
 * Key invoker whose getKey ignores its arguments and returns null for every request.
 */
package ctd.keyserver.invoker.impl;

import ctd.keyserver.invoker.KeyMangerInvoker;

import java.util.HashMap;
import java.util.List;

public class HessianInvoker implements KeyMangerInvoker {

	@Override
	public String getKey(String entryName, List<HashMap<String, String>> rec, String pkey,Object u) {
		return null;
		
	}

}
