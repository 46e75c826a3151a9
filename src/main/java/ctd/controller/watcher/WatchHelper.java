/*
 * Publishes watcher command messages holding "cmd" and "id" on the config service channel derived
 * from a path id. It does nothing when the message store is absent.
 */
package ctd.controller.watcher;

import ctd.util.AppContextHolder;
import ctd.util.message.MessageCenter;

import java.util.HashMap;

public class WatchHelper {
	
	/**
	 * Path ids for the kinds of configuration whose changes are broadcast.
	 */
	public static final String ROLE = "roleUpdate";
	public static final String USER = "userUpdate";
	public static final String ORGAN = "organUpdate";
	public static final String SCHEMA = "schemaUpdate";
	public static final String DICTIONARY = "dictionaryUpdate";
	public static final String APPLICATION = "applicationUpdate";
	public static final String CATEGORY = "categoryNodeUpdate";
	public static final String DICTIONARY_MAPPING = "dictionaryMappingUpdate";
	private final static String ID = "id";
	private final static String CMD = "cmd";
	
	public static void send(String pathId,String id ,Integer cmd){	
		if(MessageCenter.getStore()!=null){
			HashMap<String, Object> msg = new HashMap<String, Object>();
			msg.put(CMD, cmd);
			msg.put(ID, id);
			MessageCenter.pub(AppContextHolder.getConfigServiceId(pathId), msg);
		}
	}
	/**
	 * 手动通知重置
	 */
	public static void manualReset(String id){
		// Reset carries a null id because receivers reload everything; the argument selects the
		// channel, not an item.
		send(id,null,WatcherCommands.CMD_RESET);
	}
}
