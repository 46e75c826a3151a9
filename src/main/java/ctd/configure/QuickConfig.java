/*
 * Serves the current user's quick-access module shortcuts stored in SYS_Quick. loadData returns
 * the user's saved shortcuts, loadAllModules returns every catalog module of the domain's app
 * definition with a flag marking the saved ones, and remove deletes one shortcut. Both loaders
 * resolve modules through AppConfigController's define document and drop those authorize() rejects
 * or whose catalog type is nonzero. Each database access opens and closes its own Hibernate
 * session from the "mySessionFactory" bean, and results are written through setCode.
 */
package ctd.configure;

import ctd.accredit.User;
import ctd.accredit.result.AuthorizeResult;
import ctd.config.app.AppConfigController;
import ctd.config.app.Catalog;
import ctd.config.app.Module;
import ctd.dao.exception.DataAccessException;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.servlet.SystemInitialize;
import ctd.util.AppContextHolder;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class QuickConfig  implements Service {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(QuickConfig.class);

	
	public static final String EntryName = "SYS_Quick";
		
	/**
	 * Column holding the module id, reused as the module key in every returned record.
	 */
	public static final String FIELD = "moduleId";
	

	public QuickConfig() {
		super();
	}

	/**
	 * An unknown op returns with nothing written into res.
	 */
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		String cmd = (String)req.get("op");
		if (StringUtils.isEmpty(cmd)) {
			int code = 401;
			String msg = "op missing";
			res.put("x-response-code", code);
			res.put("x-response-msg", msg);
			return;
		}
		if (cmd.equals("loadData")) {
			loadData(req, res, ctx);	
			return;
		}
		if (cmd.equals("loadAllModules")) {
			loadAllModules(req, res, ctx);	
			return;
		}
		if ("remove".equals(cmd)) {
			doRemove(req, res, ctx);		
			return;
		}
	}

	/**
	 * Deletes only the current user's row for the module, in its own session and transaction. A
	 * failure rolls back and is rethrown as DataAccessException.
	 */
	protected void doRemove(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		User user = (User)ctx.get("user.instance");
		String moduleId = (String)req.get("fieldValue");
		if (StringUtils.isEmpty(moduleId)) {
			int code = 601;
			String msg = "fieldValue missing";
			res.put("x-response-code", code);
			res.put("x-response-msg", msg);
			return;
		}
		ApplicationContext wac = AppContextHolder.get();
		SessionFactory sf = (SessionFactory)wac.getBean("mySessionFactory");
  	    Session ss = null;
  	    String hql = "delete from SYS_Quick where userId=? and moduleId=?" ;
  	    try{
  	    	ss = sf.openSession();
  	    	ss.beginTransaction();
  	    	ss.createQuery(hql).setParameter(0, user.getId()).setParameter(1, moduleId).executeUpdate();
            ss.getTransaction().commit();
		}catch(Exception e){
			ss.getTransaction().rollback();
			throw new DataAccessException(e.getMessage(),e);
		}finally{
			if(ss!=null&&ss.isOpen()){
		       ss.close();
		    }
		}
		setCode(res,200,"success",null);
	}

	/**
	 * getDBData returns null only when the query failed, which gets 403; an empty list gives an
	 * empty success body.
	 */
	protected void loadData(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {	
		List<Map<String,Object>> ls = new ArrayList<Map<String,Object>>();
		String hql = "from " + EntryName + " where userId=?";		
		User user = (User)ctx.get("user.instance");
		@SuppressWarnings("unchecked")	
		List<Map<String,Object>> list = (List<Map<String,Object>>)getDBData(hql,user.getId());
		if (list == null) {
			int code = 403;
			String msg = "load failed";
			res.put("x-response-code", code);
			res.put("x-response-msg", msg);
			return;
		}
		Document define = AppConfigController.instance().getDefineDocByDomain(SystemInitialize.getDOMAIN());
		Element root = define.getRootElement();
		Element el = null;
		for(Map<String,Object> m:list){
			String moduleId =(String)m.get(FIELD);
			if (StringUtils.isEmpty(moduleId)) {
				continue;
			}
			// Saved ids with no module in the domain's define document are dropped silently.
			el = (Element)root.selectSingleNode("//module[@id='"+moduleId+"']");
			if(el!=null){				
				//获取配置目录，判断目录是否存在
				String cid = (String)m.get("catalogId");
				Catalog c = AppConfigController.instance().findCatalog(cid);
				// Skipped only when the catalog is found and its type is nonzero; an unknown
				// catalog id does not block the entry.
				if(c!=null&&c.getType()!=0) continue;
				String mid=el.attributeValue("id","");
		    	// A true result from authorize means the module is excluded.
		    	if(authorize(mid,user)) continue; 
		    	HashMap<String,Object> rec = new HashMap<String,Object>();
		    	rec.put(FIELD, mid);
		    	rec.put("title", el.attributeValue("title"));
		    	// Without an iconCls attribute, the module id doubles as the icon class.
		    	rec.put("iconCls", el.attributeValue("iconCls",mid));
		    	rec.put("catalogId", m.get("catalogId"));			    	
		    	rec.put("appId", m.get("appId"));
		    	ls.add(rec);
			}			
		}
		setCode(res,200,"success",ls);
	}

	/**
	 * If the query fails the list is null and every module gets flag "0".
	 */
	protected void loadAllModules(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		List<HashMap<String,Object>> ls = new ArrayList<HashMap<String,Object>>();
		String hql = "select moduleId from " + EntryName + " where userId=?";		
		User user = (User)ctx.get("user.instance");
		@SuppressWarnings("unchecked")
		List<String> list = (List<String>)getDBData(hql,user.getId());
		Document define = AppConfigController.instance().getDefineDocByDomain(SystemInitialize.getDOMAIN());
		Element root = define.getRootElement();
		List<Element> els = (List) root.selectNodes("//module");
		for(Element m:els){
			String mid=m.attributeValue("id","");
	    	if(authorize(mid,user)) continue; 
	    	//获取配置目录，判断目录是否存在
	    	Element parent = m.getParent();
	    	// Only modules nested under a catalog are offered; ones directly under an app element
	    	// or without a parent are skipped.
	    	if(parent==null||"app".equals(parent.getName())) continue;
	    	// A missing type counts as 0; a non-numeric value throws NumberFormatException.
	    	int type = Integer.parseInt(parent.attributeValue("type", "0"));
	    	if(type!=0) continue;
	    	HashMap<String,Object> rec = new HashMap<String,Object>();
	    	rec.put(FIELD, mid);
	    	rec.put("title", m.attributeValue("title"));
	    	rec.put("iconCls", m.attributeValue("iconCls",mid));			    	
	    	rec.put("catalogId", parent.attributeValue("id",""));			    	
	    	rec.put("catalogId_text", parent.attributeValue("title",""));			    	
	    	if(parent.getParent()!=null){
	    		rec.put("appId", parent.getParent().attributeValue("id",""));			    	
	    		rec.put("appId_text", parent.getParent().attributeValue("title",""));
	    	}
	    	rec.put("flag", "0");
	    	// "1" marks modules the user has already saved as shortcuts, for example one whose id
	    	// is in the SYS_Quick result.
	    	if(list!=null&&list.contains(mid)) rec.put("flag", "1");	   	
			ls.add(rec);
		}		
		setCode(res,200,"success",ls);
	}
	
	/**
	 * Binds the varargs positionally starting at 0. Any exception is logged and yields null, and
	 * the session is closed in every case.
	 */
	private List<?> getDBData(String hql, String... value){
		ApplicationContext wac = AppContextHolder.get();
        SessionFactory sf = (SessionFactory)wac.getBean("mySessionFactory");
  	    Session ss = null;
  	    try{
			ss = sf.openSession();
  	    	Query q = ss.createQuery(hql);
  	    	for(int i=0;i<value.length;i++){
  	    		q.setParameter(i, value[i]);
  	    	}
  	    	List<?> list = q.list();
  	    	if(list!=null) return list;
		}catch(Exception e){
			LOGGER.error(e.getMessage());
		}finally{
			if(ss!=null&&ss.isOpen()){
		       ss.close();
		    }
		}
  	    return null;
	}
	
	/**
	 * Returns true to exclude a module: when its type is nonzero, or when the user's "apps"
	 * authorization for its full id has result 0.
	 */
	private boolean authorize(String id,User user){
    	Module module = AppConfigController.instance().findModule(id);
    	if (module.getType() != 0){
    		return true;
    	}
    	AuthorizeResult r = user.authorize("apps", module.getFullId());
		if (r.getResult() == 0) return true;
		return false;
    }

	/**
	 * The body key is written only when a body is given, so doRemove's response carries just the
	 * code and message.
	 */
	protected void setCode(Map<String, Object> res, int code, String msg,Object body) {
		res.put("x-response-code", code);
		res.put("x-response-msg", msg);
		if(body!=null) res.put("body", body);
	}
}
