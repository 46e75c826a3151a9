/*
 * Reacts to store state changes and published command messages by reloading or patching entries in
 * a controller cache. startWatch registers it with the active store. Expiry and the reset command
 * reload everything, while reload and property updates act on one id. After any command, a
 * "lastModify" in the message is stamped onto the cached item if that item is loaded. Item update
 * and removal are empty hooks for subclasses.
 */
package ctd.controller.watcher;

import ctd.controller.Configurable;
import ctd.controller.Controller;
import ctd.controller.exception.ControllerException;
import ctd.util.AppContextHolder;
import ctd.util.annotation.RpcService;
import ctd.util.store.ActiveStore;
import ctd.util.store.listener.StateListener;

import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听配置是否有变化
 * 
 *
 */
public abstract class ConfigurableWatcher implements StateListener {
    protected static final Logger LOGGER = LoggerFactory.getLogger(ConfigurableWatcher.class);
    /**
     * Stays null until setController; each handler that uses it checks for null first and then
     * does nothing.
     */
    protected Controller<Configurable> controller;
	
	public void setController(Controller<Configurable> controller) {
		this.controller = controller;
	}
	
	public void startWatch(){
		ActiveStore store = AppContextHolder.getActiveStore();
		if(store==null){
			LOGGER.warn("ActiveStore is not inited,ConfigurableWatcher not working.");
		}else{
			store.addStateListener(this);
		}
	}
	@Override
	public void onConnected() {}

	@Override
	public void onDisconnected() {}

	@Override
	public void onExpired() {
		if(controller!=null){
			controller.reloadAll();
		}
	}
	@SuppressWarnings("unchecked")
	@RpcService
	public final void onSubscribeMessage(Object message){
		HashMap<String, Object>msgObj = (HashMap<String, Object>)message;
		// The message must be a HashMap with an Integer "cmd"; a missing cmd fails on unboxing,
		// and an unknown value skips the switch and goes straight to the lastModify step.
		int cmd = (Integer)msgObj.get("cmd");
		String id = (String) msgObj.get("id");
		
		switch(cmd){
		case WatcherCommands.CMD_RELOAD:
			onReload(id);
			break;
		case WatcherCommands.CMD_PROPERTRIES_UPDATE:
			onProperiesUpdate(id, msgObj);
			break;
		case WatcherCommands.CMD_ITEM_UPDATE:
			onItemUpdate(id,msgObj);
			break;
		case WatcherCommands.CMD_ITEM_REMOVE:
			onItemRemove(id,msgObj);
			break;
		case WatcherCommands.CMD_RESET:
			onExpired();//重置时重新装载全部配置
			break;
		}
		// Runs after the command, so the stamp lands on whatever object get returns once the
		// command has been applied; a ControllerException here is ignored.
		if (controller != null  && controller.isLoaded(id)){
			try {
				Configurable c = controller.get(id);
				if (msgObj.containsKey("lastModify")){
					long lastModify = (Long) msgObj.get("lastModify");
					c.setLastModify(lastModify);
				}
			} catch (ControllerException e) {
			}			
		}
		
	}
	
	
	
	public void onItemRemove(String id, HashMap<String, Object>msgObj){}	
	
	public void onReload(String id) {
		if (controller != null ){
			controller.reload(id);
		}
	}
	

	@SuppressWarnings("unchecked")
	public void onProperiesUpdate(String id, HashMap<String, Object>rawData) {
		if (controller != null  && controller.isLoaded(id)){
			try {
				// Properties arrive under the key "properies" and are copied one by one onto the
				// cached item; an item that is not loaded is skipped rather than loaded.
				HashMap<String, Object> props = (HashMap<String, Object>) rawData.get("properies");
				Configurable c = controller.get(id);
				Set<String>keys = props.keySet();
				for (String k : keys){
					c.setProperty(k,props.get(k));
				}
			} catch (ControllerException e) {
			}
			return;
		}
	}
	
	public void onItemUpdate(String id, HashMap<String, Object>rawData){};
}
