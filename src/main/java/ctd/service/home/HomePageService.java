package ctd.service.home;

import ctd.account.UserRoleToken;
import ctd.account.organ.Organ;
import ctd.account.organ.OrganController;
import ctd.app.ApplicationController;
import ctd.app.ApplicationNode;
import ctd.config.app.Application;
import ctd.config.app.Catalog;
import ctd.config.app.Module;
import ctd.controller.exception.ControllerException;
import ctd.dao.exception.DAOException;
import ctd.domain.DomainBean;
import ctd.util.DomainUtil;
import ctd.resource.ResourceCenter;
import ctd.service.configure.ConfigUtils;
import ctd.util.AppContextHolder;
import ctd.util.S;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Per-user home page modules and layout, always keyed by the current UserRoleToken's user id. The
 * entity names are plain strings, so the setters can point them at other mapped entities.
 */
public class HomePageService {
	
	private static final String APPID  = "appId";
	
	private  String  homePageEntry = "SYS_HomePage";
	
	private  String  appLayoutEntry = "SYS_AppLayout";
	
	private String  defaultIconCls = "E01";
	
	private String  iconPath = "app/desktop/images/icons/";
	
	private String  iconPostfix = ".gif";
	
	
	/**
	 * Lists every module reachable from appId. flag is "1" when the user already has the module on
	 * the home page and "0" otherwise. With no current token the result is an empty list, not
	 * null. Any failure, including a null application or organ, is rethrown as a DAOException that
	 * keeps only the message.
	 */
	@SuppressWarnings("unchecked")
	public  List<HashMap<String, Object>> loadModules(final String appId) throws DAOException{
		// Positional parameters: 0 is userId and 1 is appId, the same order as the varargs passed
		// to getDBData.
		String hql = "select moduleId from " + homePageEntry + " where userId=? and appId=?";
		List<HashMap<String, Object>> ls = new ArrayList<HashMap<String, Object>>();
		try{
			UserRoleToken token = UserRoleToken.getCurrent();
			if(token != null){
				List<String>l = (List<String>)getDBData(hql, token.getUserId(),appId);
				Organ organ = OrganController.instance().get(token.getOrganId());
				Application application = ApplicationController.instance().get(appId);
				List<Application>apps = new ArrayList<Application>();
				// An "index" application expands to every app authorized for the user's organ. Any
				// other type lists only itself.
				if("index".equals(application.getType())){
					apps = organ.findAuthorizedApps();
				}else{
					apps.add(application);
				}
				for(Application app:apps){
					List<ApplicationNode>items = app.getItems();
					for(ApplicationNode node:items){
						if(node instanceof Catalog){
							Catalog c = (Catalog)node;
							// Catalogs of ConfigUtils.INDEX_TYPE contribute no modules.
							if(ConfigUtils.INDEX_TYPE.equals(c.getType()))continue;
							for(Module m:c.getAllModules()){
								HashMap<String, Object> res = new HashMap<String, Object>();
								String iconCls = getIconCls(m);
								res.put("moduleId", m.getFullId());
								res.put("title", m.getName());
								res.put("iconCls", iconCls);
								res.put("categoryId", c.getId());
								res.put("categoryId_text", c.getName());
								// appId is the requested id, not app.getId(). Under an index page
								// every row carries the index app's id, while appId_text names the
								// app that owns the module.
								res.put("appId", appId);
								res.put("appId_text", app.getName());
								res.put("flag", "0");
								// l is null when the user has no rows or the query failed. In both
								// cases every flag stays "0".
								if(l !=null && l.contains(m.getFullId()))
									res.put("flag", "1");
								ls.add(res);
							}
						}else{
							// Any item that is not a Catalog is cast to Module and filed under the
							// application itself as its category.
							Module m = (Module)node;
							HashMap<String, Object> res = new HashMap<String, Object>();
							String iconCls = getIconCls(m);
							res.put("moduleId", m.getFullId());
							res.put("title", m.getName());
							res.put("iconCls", iconCls);
							res.put("categoryId", app.getId());
							res.put("categoryId_text", app.getName());
							res.put("appId", appId);
							res.put("appId_text", app.getName());
							res.put("flag", "0");
							if(l !=null && l.contains(m.getFullId()))
								res.put("flag", "1");
							ls.add(res);					
						}
					}
				}
			}
			return ls;
		}catch(Exception e){
			throw new DAOException(DAOException.SESSION_ACQUIRE_FALIED,e.getMessage());
		}
	}
	
	/**
	 * Returns the portlets of the current role. position is the portlet's index in the role's
	 * list, as a string: "0", "1", "2"... A current token is required.
	 */
	public List<HashMap<String, Object>> findRoleModule(){
		List<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();
		UserRoleToken token = UserRoleToken.getCurrent();
		List<String> l = token.getRole().findPortlets();
		if(l != null){
			int i = 0;
			for(String m:l){
				HashMap<String, Object> p = new HashMap<String, Object>();
				p.put("moduleId", m);
				p.put("position",  (i++) + "");
				res.add(p);
			}
		}
		return res;
	}
	
	
	
	/**
	 * Saves each map as one homePageEntry row for the current user, all in one transaction.
	 * Returns the key of the last saved row. Returns null for an empty list or when there is no
	 * token.
	 */
	public  Object saveModule(List<Map<String,Object>> req) throws DAOException{
		SessionFactory sf = getSessionFactory();
		Session ss = null;
		try{
			
			UserRoleToken token = UserRoleToken.getCurrent();
			if(token == null){
				return null;
			}
			ss = sf.openSession();
			ss.beginTransaction();
			Serializable pKey = null;
			for(Map<String,Object> m:req){
				// This mutates the caller's map. Any userId already in it is replaced by the
				// token's user.
				m.put("userId", token.getUserId());
				pKey = ss.save(homePageEntry, m);
			}
			ss.getTransaction().commit();
			return pKey;
		}catch(Exception e){
			ss.getTransaction().rollback();
			 throw new DAOException(e, DAOException.DATABASE_ACCESS_FAILED);
		}finally{
			if(ss != null && ss.isOpen())ss.close();
		}
	}
	
	/**
	 * Deletes the current user's row for module mid in app appId. Without a token nothing happens.
	 */
	public  void remove(String appId,String mid) throws DAOException{
		SessionFactory sf = getSessionFactory();
		Session ss = null;
		String hql = "delete from " + homePageEntry + " where userId=? and moduleId=? and appId=?";
		try{
			UserRoleToken token = UserRoleToken.getCurrent();
			if(token != null){		
				ss = sf.openSession();
				ss.beginTransaction();
				ss.createQuery(hql).setParameter(0, token.getUserId()).setParameter(1, mid).setParameter(2, appId).executeUpdate();
				ss.getTransaction().commit();
			}
		}catch(Exception e){
			ss.getTransaction().rollback();
			throw new DAOException(e, DAOException.DATABASE_ACCESS_FAILED);
		}finally{
			if(ss != null && ss.isOpen())ss.close();
		}		
	}
	
	
	@SuppressWarnings("unchecked")
	private  List<String> getDBData(String hql, String... value){
		SessionFactory sf = getSessionFactory();
		Session ss = null;
		try{
			ss = sf.openSession();
			Query q = ss.createQuery(hql);
			for(int i=0;i<value.length;i++){
				q.setParameter(i, value[i]);
			}
			List<String> list = (List<String>)q.list();
			return (list==null||list.size()==0)?null:list;
		}catch(Exception e){
			return null;
		}finally{
			if(ss !=null && ss.isOpen())ss.close();
		}
	}
	
	/**
	 * Returns the pageCount saved for the current user and app. Returns 0 when there is no token
	 * or no row.
	 */
	public  Integer find(String appId) throws DAOException{
		SessionFactory sf = getSessionFactory();
		Session ss = null;
		String hql = "select pageCount from " + appLayoutEntry + " where userId=? and appId=?";
		try{
			UserRoleToken token = UserRoleToken.getCurrent();
			if(token != null){
				ss = sf.openSession();
				Integer count = (Integer)ss.createQuery(hql).setParameter(0, token.getUserId()).setParameter(1, appId).uniqueResult();
				if(count != null)
					return count;
			}
		}catch(Exception e){
			throw new DAOException(e, DAOException.DATABASE_ACCESS_FAILED);
		}finally{
			if(ss != null && ss.isOpen())ss.close();
		}
		return 0;	
	}
	
	/**
	 * Inserts one appLayoutEntry row with userId taken from the token. Returns the generated key,
	 * or null without a token.
	 */
	public  Object create(Map<String,Object> rec) throws DAOException{
		SessionFactory sf = getSessionFactory();
		Session ss = null;
		try{
			UserRoleToken token = UserRoleToken.getCurrent();
			if(token == null){
				return null;
			}
			ss = sf.openSession();
			ss.beginTransaction();
			rec.put("userId", token.getUserId());
			Serializable pKey = ss.save(appLayoutEntry, rec);
			ss.getTransaction().commit();
			return pKey;
		}catch(Exception e){
			ss.getTransaction().rollback();
			 throw new DAOException(e, DAOException.DATABASE_ACCESS_FAILED);
		}finally{
			if(ss != null && ss.isOpen())ss.close();
		}
	}
	
	/**
	 * Copies every key of rec, appId included, onto the user's existing layout row. That row is
	 * loaded as a map inside the transaction, so the commit writes the changes. When no row exists
	 * for the user and app, the result is a DAOException.
	 */
	public Object update(Map<String,Object> rec) 
			throws DAOException{
		SessionFactory sf = getSessionFactory();
		Session ss = null;
		String hql = "from " + appLayoutEntry + " where userId=? and appId=?";
		// appId is checked before any session is opened, so a missing key fails without touching
		// the database.
		if(!rec.containsKey(APPID)){
			throw new DAOException(DAOException.VALUE_NEEDED, "appIdNotFound");
		}
		String appId = (String)rec.get(APPID);
		try{
			UserRoleToken token = UserRoleToken.getCurrent();
			if(token == null){
				return null;
			}
			ss = sf.openSession();
			ss.beginTransaction();
			HashMap<String, Object> o = (HashMap<String, Object>)ss.createQuery(hql).setParameter(0, token.getUserId()).setParameter(1,appId).uniqueResult();	
			for(String k :rec.keySet()){
				o.put(k, rec.get(k));
			}
			ss.getTransaction().commit();
			return appId;
		}catch(Exception e){
			ss.getTransaction().rollback();
			throw new DAOException(e, DAOException.DATABASE_ACCESS_FAILED);
		}finally{
			if(ss !=null && ss.isOpen())ss.close();
		}
	}
	
	/**
	 * Builds a two-level tree of the organ's authorized apps, grouped by domain. The domain is the
	 * part of fullId before the first ".", so "a.b" goes under "a". Every such domain has to be
	 * present in DomainUtil.getAllDomains(). Domain order follows the HashMap, not the app order.
	 */
	public List<Object> loadIndexApps()  throws ControllerException{
		List<Object> applist = new ArrayList<Object>();
		UserRoleToken token = UserRoleToken.getCurrent();
		if(token != null){
			Map<String, Object> d = new HashMap<String, Object>();
			Organ organ = OrganController.instance().get(token.getOrganId());
			List<Application>apps = organ.findAuthorizedApps();
			for(Application app:apps){
				String fullId = app.getFullId();
				String domain = S.substringBefore(fullId, ".");
				if(!d.containsKey(domain)){
					d.put(domain, new ArrayList<Map<String, Object>>());
				}
				Map<String, Object> appNode = new HashMap<String, Object>();
				appNode.put("id", fullId);
				appNode.put("key", fullId);
				appNode.put("text", app.getName());
				appNode.put("leaf",true);
				((List<Map<String, Object>>)d.get(domain)).add(appNode);
			}
			Map<String, DomainBean>domains = DomainUtil.getAllDomains();
			for(String domain : d.keySet()){
				Map<String, Object> domainNode = new HashMap<String, Object>();
				domainNode.put("id", domain);
				domainNode.put("text", domains.get(domain).getDomainName());
				domainNode.put("children", d.get(domain));
				applist.add(domainNode);
			}
		
		}
		return applist;
	}
	
	/**
	 * The icon name is iconCls, or the module id when iconCls is empty. For example, module "M1"
	 * with no iconCls probes app/desktop/images/icons/M1.gif. A missing file yields
	 * defaultIconCls. Other IOExceptions propagate.
	 */
	private String getIconCls(Module m) throws IOException{
		String iconCls = m.getIconCls();
		String moduleId = m.getId();
		if(S.isEmpty(iconCls))
			iconCls = moduleId;
		try{
			ResourceCenter.load("classpath:", iconPath + iconCls + iconPostfix);
		}catch (FileNotFoundException e) {
			iconCls = defaultIconCls;
		}
		return iconCls;
	}

	
	/**
	 * Fetched from the application context by bean name on every call.
	 */
	private SessionFactory getSessionFactory() {
		return (SessionFactory) AppContextHolder.getBean("mySessionFactory");
	}
	
	public void setHomePageEntry(String homePageEntry) {
		this.homePageEntry = homePageEntry;
	}

	public void setAppLayoutEntry(String appLayoutEntry) {
		this.appLayoutEntry = appLayoutEntry;
	}
}
