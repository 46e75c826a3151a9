package ctd.accredit;

import ctd.config.MultiConfigController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RolesController extends MultiConfigController {
	
	private static final long serialVersionUID = -4568571254295824809L;
	private static Logger LOGGER = LoggerFactory.getLogger(RolesController.class);
	private RolesController(){
		calalog = "role";
	}
	
	private static RolesController rc;
	public static RolesController instance(){
		// Creates the single instance on the first call and returns that same object afterwards.
		if(rc==null){
			rc = new RolesController();
		}
		return rc;	
	}
	
	public boolean hasRole(String id) {
		// Without a loaded definition document or an id, no role can match, so the answer is
		// false.
		if (defineDoc == null || id == null){
			return false;
		}
		Element define=defineDoc.getRootElement();
		List<Element> ls = define.elements("role");
		for(Element el:ls){
			if(id.equals(el.attributeValue("id"))){
				return true;
			}
		}
		return false;
	}
	
	public Role getRole(String id) {
		if(defineDoc==null || id==null){
			return null;
		}
		
		// The cache is keyed by the full id, but the config document is loaded by the role id
		// derived from it, so two ids with the same role id get separate Role objects.
		String rid = UserFormat.getRoleId(id);
		Role role = (Role)cache.get(id);
		if(role==null){
			Document doc = this.getConfigDoc(rid);
			if(doc!=null){
				role = new Role(rid);
				role.setDefineDoc(doc);
				cache.put(id, role);
			}else{
				// A missing document is not cached, so the next call tries the load again and
				// returns null until then.
				LOGGER.error("role id[{}] not found.",rid);
			}
		}	
	    return role;
	}
	
	public List<Role> getChildRoles(String id){
		if (defineDoc == null || id == null){
			return null;
		}
		Element define=defineDoc.getRootElement();
		List<Role> roles = new ArrayList<Role>();
		List<Element> ls = define.elements("role");
		for(Element el:ls){
			// Only roles whose parent attribute equals id are kept; a child whose document is
			// missing is added as null.
			if(!id.equals(el.attributeValue("parent"))){
				continue;
			}
			String sid = el.attributeValue("id"); 
			roles.add(this.getRole(sid));
		}
		return roles;
	}
	
	public void removeDoc(String id) {
		
	}
	
	@Override
	public void reload(String id) {
		Iterator<String> it = cache.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// This is a substring match, so reloading "admin" also drops a cached key such as
			// "sysadmin".
			if (key.contains(id)) {
				it.remove();
			}
		}
		UsersController.instance().reloadByRole(id);
		LOGGER.info("{action:'Reload',docId:'{}'}", id);
	}
	
}
