/*
 * Static entry points that serialize key requests on the class lock and forward them to
 * KeyManagerHelper.
 */
package ctd.keyserver.invoker;

import java.util.HashMap;
import java.util.List;

public class KeyManagerCreator {

	/**
	 * Passes a null pkey.
	 */
	public static synchronized String execute(String entryName,List<HashMap<String,String>> rec,Object obj){
		return KeyManagerHelper.create(entryName,rec, null, obj);
	}
	public static synchronized String execute(String entryName,List<HashMap<String,String>> rec,String pkey,Object obj){
		return KeyManagerHelper.create(entryName ,rec, pkey,obj);
	}	
}
