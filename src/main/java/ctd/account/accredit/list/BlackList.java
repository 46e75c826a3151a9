/*
 * Deny-list of ids: add stores an id with its context, and authorize returns the negative
 * permission for a stored id and the positive one otherwise, with this list set as its context.
 */
package ctd.account.accredit.list;

import ctd.account.accredit.Permission;

import java.io.Serializable;
import java.util.HashMap;

public class BlackList implements AccreditList,Serializable{
	private static final long serialVersionUID = 5815488500591951520L;
	private HashMap<String,Object> list = new HashMap<String,Object>();
	
	public void add(String id,Object ctx){
		// A repeated id replaces its earlier context.
		list.put(id,ctx);
	}
	
	public Permission authorize(String id){
		Permission permission = null;
		if (list.containsKey(id)) {
			permission = Permission.NegativePermission();			
		}else{
			permission = Permission.PositivePermission();			
		}
		permission.setContextList(this);
		return permission;
	}

	public HashMap<String, Object> containers() {
		return list;
	}
}
