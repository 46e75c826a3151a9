/*
 * Holds one process-wide invoker, a SocketInvoker built when the class loads, and routes create
 * calls through it.
 */
package ctd.keyserver.invoker;

import ctd.keyserver.invoker.impl.SocketInvoker;

import java.util.HashMap;
import java.util.List;

public class KeyManagerHelper {

	private  static KeyMangerInvoker invoker = null;
	
	static{
		if(invoker==null){
			invoker = new SocketInvoker();
		}
	}
	
	public static String create(String entryName, List<HashMap<String, String>> rec, String pkey,Object obj){
		return invoker.getKey(entryName, rec, pkey, obj);
	}
	
}
