/*
 * Watcher that copies a new name from the update data onto a role that is already loaded, then
 * runs the standard property update. Nothing happens, not even the base update, when there is no
 * controller or the role is not loaded.
 */
package ctd.account.role;

import ctd.accredit.Role;
import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.ConfigurableWatcher;

import java.util.HashMap;

/**
 * 角色Watcher
 */
public class RoleWatcher  extends ConfigurableWatcher {
	/**
	 * 更新已加载角色的属性
	 */
	@Override
	public void onProperiesUpdate(String id, HashMap<String, Object> rawData) {
		if(this.controller!=null&&this.controller.isLoaded(id)){
			try {
				Role role = (Role)this.controller.get(id);
				if(rawData.containsKey("name"))
					role.setName((String)rawData.get("name"));
			}catch(ControllerException e){
				
			}
			super.onProperiesUpdate(id, rawData);
		}
	}
}
