/*
 * Chooses how a key is produced: in the key-server host process it calls KeyManager directly,
 * elsewhere it forwards the request over a socket client.
 */
package ctd.keyserver.invoker.impl;

import ctd.keyserver.MsockServer;
import ctd.keyserver.invoker.Client;
import ctd.keyserver.invoker.KeyMangerInvoker;
import ctd.keyserver.invoker.SocketClient;
import ctd.util.keyManager.KeyManager;
import ctd.util.keyManager.KeyMgtInitException;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketInvoker implements KeyMangerInvoker {
	private static Log logger = LogFactory.getLog(SocketInvoker.class);
	/**
	 * Created lazily on the first remote call and reused afterwards.
	 */
	private Client sc;

	@Override
	public String getKey(String entryName, List<HashMap<String, String>> rec, String pkey,Object obj) {
		String key = null;
		if(MsockServer.isHost==true){
			// Spins without sleeping, re-reading the flag each pass, so a caller on the host
			// stalls until the service flag is set.
			while(MsockServer.isService==false){
				//只允许在KeyServer启动后，才访问KeyManager
			}
			try {
				// An empty pkey selects the overload without it; an init failure yields null.
				if(StringUtils.isEmpty(pkey)){
					return KeyManager.getKeyByName(entryName, rec,obj);
				}else{
					return KeyManager.getKeyByName(entryName, rec, pkey,obj);
				}
			
			} catch (KeyMgtInitException e) {
				return null;
			} 
		}else{
			MsockServer mcs = MsockServer.getInstance();
			if(mcs==null){
				logger.error("MsockServer is not start....,please check MsockServer");
				return null;
			}
			if(sc == null){
				sc = new SocketClient();
			}
			key = sc.remoteCall(entryName, rec, pkey, obj);
		}
		return key;
	}
	
}
