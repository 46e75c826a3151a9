/*
 * Singleton that caches User objects under the full requested id and loads each user's document
 * from config first, then from the database loader or a remote call depending on the domain mode.
 * getUser refuses locked accounts and evicts them. reload evicts entries by id substring, and
 * reloadByRole, called from RolesController.reload, evicts users that hold a given role.
 */
package ctd.accredit;

import ctd.config.MultiConfigController;
import ctd.dictionary.Dictionaries;
import ctd.net.rpc.Client;
import ctd.util.AppContextHolder;
import ctd.util.DomainUtil;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersController extends MultiConfigController {

	private static final long serialVersionUID = -8129110973039164617L;
	private static Logger LOGGER = LoggerFactory.getLogger(UsersController.class);

	private UsersController() {
		calalog = "user";
	}

	private static UsersController uc;

	public static UsersController instance() {
		if (uc == null) {
			uc = new UsersController();
		}
		return uc;
	}

	public User getUser(String id) {
		Element define = defineDoc.getRootElement();
		if (define == null || id == null) {
			return null;
		}
		String uid = UserFormat.getUid(id);
		// The cache key is the full id but the document is fetched by uid, so "u1" and
		// "u1=u01@admin" share one document yet hold separate User objects with different role
		// filtering.
		User user = (User) cache.get(id);
		if (user == null) {
			Document doc = getUserDoc(uid);
			if(doc==null){
				LOGGER.error("user[{}] not found.", id);
				return null;
			}
			user = new User(id);
			user.setDefineDoc(doc);
			cache.put(id, user);
		}
		//账户锁定标识为1，清除缓存标识
		if ("1".equals(((User) user).getProperty("status"))) {
			cache.remove(id);
			return null;
		}
		
		return user;
	}
	
	public Document getUserDoc(String uid){
		Document doc = this.getConfigDoc(uid);
		
		if(doc==null){
			// Standalone and config domains read the database directly; other domains try the
			// database first only in dev mode, then the "configuration.userLoader" RPC with the
			// domain-qualified id.
			if(DomainUtil.isAlone() || DomainUtil.isConfigDomain()){
				doc = DatabaseUserLoader.getUserDoc(uid);
			}else{
				//优先从开发库取 数据
				if(AppContextHolder.isDevMode()){
					doc =  DatabaseUserLoader.getUserDoc(uid);
				}
				 
				if (doc == null) {
					try {
						String id = DomainUtil.getIdWithDomain(uid);
						doc = (Document)Client.rpcInvoke("configuration.userLoader", "getUserDoc",
								new Object[] { id });
					} catch (Exception e) {
						// An RPC failure is only logged; doc stays null and getUser reports the
						// user as not found.
						LOGGER.error(e.getMessage());
					}
				}
			}
		
		}
		return doc;
	}

	@Override
	public void reload(String id) {
		Iterator<String> it = cache.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (key.contains(id)) {
				it.remove();
			}
		}
		
		//清除用户列表综合字典
		Dictionaries.instance().reloadComposeDicByEntry("SYS_USERS");
		LOGGER.info("{action:'Reload',docId:'{}'}", id);
	}
	
	public void reloadByRole(String rid){
		Iterator<String> it = cache.keySet().iterator();
		while (it.hasNext()) {
			String uid = it.next();
			User u = (User) cache.get(uid);
			for(Role r:u.getRoles()){
				String id = r.getId();
				if(id.equals(rid)){
					// Removal goes through the iterator so the walk can continue; break stops
					// after the first matching role.
					it.remove();
					break;
				}
			}
		}
				
	}
}
