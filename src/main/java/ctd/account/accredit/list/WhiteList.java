/*
 * Allow-list of ids: authorize grants the positive permission to a listed id, otherwise falls back
 * to a "$others$" entry if present, and otherwise returns the negative permission.
 */
package ctd.account.accredit.list;

import ctd.account.accredit.Permission;

import java.io.Serializable;
import java.util.HashMap;

import org.dom4j.Element;

public class WhiteList implements AccreditList,Serializable {
	private static final long serialVersionUID = 467436151043085270L;
	HashMap<String, Object> list = new HashMap<String, Object>();
	
	public void add(String id,Object ctx){
		list.put(id,ctx);
	}
	
	public Permission authorize(String id) {
		Permission permission = null;
		if (list.containsKey(id)) {
			permission = Permission.PositivePermission();
		} else if (list.containsKey("$others$")) {
			Element el = (Element)list.get("$others$");
			String acValue = el.attributeValue("acValue","");
			if(acValue.length()>0){
				permission = new Permission(acValue);
			} else{
				permission = Permission.PositivePermission();
			}
		} else {
			permission = Permission.NegativePermission();
		}
		permission.setContextList(this);
		return permission;
	}

	public HashMap<String, Object> containers() {
		return list;
	}
}
