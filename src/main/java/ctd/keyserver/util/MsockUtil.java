/*
 * Unpacks, on the key-server side, a request list built by Client.remoteCall and asks KeyManager
 * for the key.
 */
package ctd.keyserver.util;

import ctd.util.keyManager.KeyManager;
import ctd.util.keyManager.KeyMgtInitException;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MsockUtil {
private static Log logger = LogFactory.getLog(MsockUtil.class);
	
	@SuppressWarnings("unchecked")
	public static String getKeyByName(List<?> req){
		String key = null;
		String entryName = (String)req.get(0);
		List<HashMap<String,String>> res = (List<HashMap<String,String>>)req.get(1);
		
		try {				
			// Size 3: no pkey, context at index 2; size 4: pkey at 2, context at 3; other sizes,
			// such as 2 when no context was sent, return null.
			if(req.size()==3)
			 	key = KeyManager.getKeyByName(entryName, res,req.get(2));
			else
			 if(req.size()==4){
				 String pkey = (String)req.get(2);
				 key = KeyManager.getKeyByName(entryName, res,pkey,req.get(3));
			}
		} catch (KeyMgtInitException e) {
			logger.error(e.getMessage());
			key = null;
		}
		return key;
	}
}
