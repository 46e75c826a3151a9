/*
 * Keeps a per-user list of shortcut modules, stored as map records under the entity name
 * SYS_Quick, and matches them against the applications that the current user's organ is authorized
 * for. Every public method starts from the current UserRoleToken. Without one, the read methods
 * return an empty list, create returns null and remove does nothing. Each database access opens
 * its own Hibernate session from the context bean and closes it in a finally block. Module icons
 * are resolved by probing for a classpath gif, with a fixed fallback.
 */
package ctd.service.home;

import ctd.account.UserRoleToken;
import ctd.account.organ.Organ;
import ctd.account.organ.OrganController;
import ctd.app.Application;
import ctd.app.ApplicationController;
import ctd.app.ApplicationNode;
import ctd.app.support.Category;
import ctd.app.support.Module;
import ctd.dao.exception.DAOException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuickService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(QuickService.class);
	
	/**
	 * Entity name used to save records and to build the delete and module-id queries.
	 */
	public static final String EntryName = "SYS_Quick";
	
	public static final String FIELD = "moduleId";
	
	/**
	 * Icon class returned when no gif exists for a module's own icon name.
	 */
	private static String  defaultIconCls = "E01";
	
	private static String  iconPath = "app/desktop/images/icons/";
	
	private static String  iconPostfix = ".gif";
	
	/**
	 * Rebuilds the user's shortcuts from live application metadata rather than from the stored
	 * row. Rows whose app is no longer authorized are dropped. Example: a row with appId a1 and
	 * moduleId m3, where a1 is authorized and its category c2 holds m3, yields one record with
	 * moduleId m3, the module's title, its iconCls, categoryId c2 and appId a1. A module found in
	 * two categories yields two records.
	 */
	public List<Map<String, Object>> loadData() throws DAOException{
		List<Map<String, Object>> ls = new ArrayList<Map<String, Object>>();
		String hql = "from SYS_Quick where userId=?";
		try{
			UserRoleToken token = UserRoleToken.getCurrent();
			if(token != null){
				List<Map<String, Object>> list = (List<Map<String, Object>>)getDBData(hql, token.getUserId());
				Organ organ = OrganController.instance().get(token.getOrganId());
				List<Application> apps = organ.findAuthorizedApps();
				// Authorized app ids are gathered once, so that each stored row can be checked
				// against them.
				List<String> applist = new ArrayList<String>();
				for(Application app:apps){
					applist.add(app.getId());
				}
				for(Map<String, Object> m:list){
					String appId = (String) m.get("appId");
					if(!applist.contains(appId)) continue;
					String moduleId = (String) m.get("moduleId");
					Application app = ApplicationController.instance().get(appId);
					List<ApplicationNode>items = app.getItems();
					// Only apps with an empty type are walked. Their nodes are cast to Category,
					// so apps of any other type add nothing.
					if(S.isEmpty(app.getType())){
						for(ApplicationNode node:items){
							Category c = (Category) node;
							for(Module md:c.getModules()){
								if(moduleId.equals(md.getId())){
									HashMap<String, Object> rec = new HashMap<String, Object>();
									String iconCls = getIconCls(md);
									rec.put("moduleId", md.getId());
									rec.put("title", md.getName());
									rec.put("iconCls", iconCls);
									rec.put("categoryId", c.getId());
									rec.put("appId", app.getId());
									ls.add(rec);									
								}
							}
						}
					}
				}
			}
			return ls;
		}catch(Exception e){
			// Any failure here, including failures in the organ or application lookups, surfaces
			// as a DAOException carrying only the message.
			throw new DAOException(DAOException.SESSION_ACQUIRE_FALIED,e.getMessage());
		}
	}
	
	/**
	 * Lists every module of every authorized app with an empty type, skipping index-type
	 * categories. The flag is "1" when the user already has the module as a shortcut and "0"
	 * otherwise. Example: if the stored ids are [m3] and an app offers m2 and m3, then m2 gets
	 * flag "0" and m3 gets flag "1".
	 */
	@SuppressWarnings("unchecked")
	public  List<HashMap<String, Object>> loadAllModules() throws DAOException{
		List<HashMap<String, Object>> ls = new ArrayList<HashMap<String, Object>>();
		String hql = "select moduleId from " + EntryName + " where userId=?";
		try{
			UserRoleToken token = UserRoleToken.getCurrent();
			if(token != null){
				// This can be null when the query fails, and the check below then leaves every
				// flag at "0".
				List<String>l = (List<String>)getDBData(hql,  token.getUserId());
				Organ organ = OrganController.instance().get(token.getOrganId());
				List<Application>apps = organ.findAuthorizedApps();
				for(Application app:apps){
					List<ApplicationNode>items = app.getItems();
					if(S.isEmpty(app.getType())){
						for(ApplicationNode node:items){
							Category c = (Category) node;
							if(ConfigUtils.INDEX_TYPE.equals(c.getType()))continue;
							for(Module m:c.getModules()){
								HashMap<String, Object> res = new HashMap<String, Object>();
								String iconCls = getIconCls(m);
								res.put("moduleId", m.getId());
								res.put("title", m.getName());
								res.put("iconCls", iconCls);
								res.put("categoryId", c.getId());
								res.put("categoryId_text", c.getName());
								res.put("appId", app.getId());
								res.put("appId_text", app.getName());
								res.put("flag", "0");
								if(l !=null && l.contains(m.getId()))
									res.put("flag", "1");
								ls.add(res);
							}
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
	 * Writes the current user's id into the caller's map, which changes it, then saves the map
	 * under the entity name in its own transaction and returns the generated key.
	 */
	public Object create(Map<String, Object> rec) throws DAOException {
		SessionFactory sf = getSessionFactory();
		Session ss = null;
		try {
			UserRoleToken uToken = UserRoleToken.getCurrent();
			if (uToken == null) return null;

			ss = sf.openSession();
			ss.beginTransaction();
			rec.put("userId", uToken.getUserId());
			Serializable pKey = ss.save(EntryName, rec);
			ss.getTransaction().commit();
			return pKey;
		} catch (Exception e) {
			ss.getTransaction().rollback();
			throw new DAOException(e, DAOException.DATABASE_ACCESS_FAILED);
		} finally {
			if (ss != null && ss.isOpen())ss.close();
		}
	}
	
	/**
	 * Deletes every row of the current user for the given module id, so duplicate shortcuts go
	 * together.
	 */
	public  void remove(String mid) throws DAOException{
		SessionFactory sf = getSessionFactory();
		Session ss = null;
		String hql = "delete from " + EntryName + " where userId=? and moduleId=?";
		try{
			UserRoleToken token = UserRoleToken.getCurrent();
			if(token != null){		
				ss = sf.openSession();
				ss.beginTransaction();
				ss.createQuery(hql).setParameter(0, token.getUserId()).setParameter(1, mid).executeUpdate();
				ss.getTransaction().commit();
			}
		}catch(Exception e){
			ss.getTransaction().rollback();
			throw new DAOException(e, DAOException.DATABASE_ACCESS_FAILED);
		}finally{
			if(ss != null && ss.isOpen())ss.close();
		}		
	}
	
	/**
	 * Binds the values positionally starting at index 0, in the order given. Errors are logged and
	 * turned into a null return instead of an exception.
	 */
	private  List<?> getDBData(String hql, String... value){
		SessionFactory sf = getSessionFactory();
		Session ss = null;
		try{
			ss = sf.openSession();
			Query q = ss.createQuery(hql);
			for(int i=0;i<value.length;i++){
				q.setParameter(i, value[i]);
			}
			List<?> list = q.list();
			return (list!=null)?list:null;
		}catch(Exception e){
			LOGGER.error(e.getMessage());
			return null;
		}finally{
			if(ss !=null && ss.isOpen())ss.close();
		}
	}
	
	/**
	 * Uses the module's own icon class, or the module id when that is empty, and keeps it only if
	 * the matching gif loads from the classpath. Example: a module m3 with no icon class and no
	 * app/desktop/images/icons/m3.gif gets E01. IO errors other than file-not-found propagate to
	 * the caller.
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
	
}
