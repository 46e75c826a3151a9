/*
 * Serves office records of the SYS_Office schema over RPC. Reads go three ways: by numeric id
 * through the simpleQuery service, by a condition map through a SimpleDAO on a freshly opened
 * Hibernate session, and as a whole read through ConfigRpcSupport.find. create and update go
 * through ConfigRpcSupport.process with the configured service id. logoff runs the organization
 * service bean, and updateByOfficeCode runs its own HQL update, then reloads two dictionaries and
 * notifies watchers. update and logoff first load the current record with find(int), relying on
 * its code and body entries.
 */
package ctd.service.remote;

import ctd.controller.watcher.WatchHelper;
import ctd.dao.SimpleDAO;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.DictionaryController;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.service.configure.ConfigDicConstants;
import ctd.service.core.ServiceExecutor;
import ctd.service.remote.base.OfficeLoader;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.annotation.RpcService;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class OfficeLoaderImpl implements OfficeLoader {
	/**
	 * Schema name used by every read and write here; replaceable through setEntryName.
	 */
	private String OfficeEntryName = "platform.reg.schemas.SYS_Office";
	private String serviceId = "platform.organizationService";
	
	@RpcService
	public Map<String, Object> find(int id) {
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, Object> req = new HashMap<String, Object>();
		Context ctx = ConfigRpcSupport.getContext();
		//通过配置
		String v  = "['eq',['$','id'],['s','"+id+"']]";
		List<?> cnd = (List<?>)JSONUtils.parse(v,List.class);
		req.put("schema", OfficeEntryName);
		req.put("cnd", cnd);
		ServiceExecutor.execute("simpleQuery", req, res, ctx);
		return res;
	}
	
	@RpcService
	public Map<String, Object> find(Map<String, Object> queryCnd) {
		Map<String, Object> res = new HashMap<String, Object>();
		Context ctx = ConfigRpcSupport.getContext();
		// A missing schema returns code 402 before any session is opened.
		Schema sc = SchemaController.instance().getSchema(OfficeEntryName);
		if(sc==null){
			res.put("code", 402);
			res.put("msg", "NoSuchSchema");
			return res;
		}else{
			Session ss = null;
			try {
				SessionFactory sf = (SessionFactory) AppContextHolder
						.getBean("mySessionFactory", SessionFactory.class);
				ss = sf.openSession();
				// SimpleDAO takes its session from the context under $dbSession. The session is
				// closed in finally, but the key stays set, which is why logoff removes it before
				// its own service call.
				ctx.put("$dbSession", ss);
				SimpleDAO dao = new SimpleDAO(sc, ctx);
				List<Map<String, Object>> records = dao.find(queryCnd);
				res.put("body", records);
				res.put("code", 200);
			} catch (DataAccessException e) {
				if (AppContextHolder.isDevMode()) {
					e.printStackTrace();
				}
				res.put("code", 501);
				res.put("msg", "DataAccessException:" + e.getMessage());
				return res;
			} finally {
				if (ss != null && ss.isOpen()) {
					ss.close();
				}
			}
		}
		return res;
	}
	
	@RpcService
	public Map<String, Object> find() {
		Map<String, Object> res = new HashMap<String, Object>();
		Context ctx = ConfigRpcSupport.getContext();
		// The schema lookup result is discarded here.
		SchemaController.instance().getSchema(OfficeEntryName);
		Session ss = null;
		try {
			SessionFactory sf = (SessionFactory) AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
			ss = sf.openSession();
			ctx.put("$dbSession", ss);
			// res is replaced by the returned map. If the call throws, the original empty map
			// receives code 501 instead.
			res =  ConfigRpcSupport.find(OfficeEntryName);
		} catch (Exception e) {
			if (AppContextHolder.isDevMode()) {
				e.printStackTrace();
			}
			res.put("code", 501);
			res.put("msg", "DataAccessException:" + e.getMessage());
			return res;
		} finally {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}
		return res;
	}
	

	@RpcService
	public Map<String, Object> update(Map<String, Object> rec) {
		Map<String, Object> props = rec;
		// The id must be an Integer or absent; with no id, rec is sent unchanged.
		Integer id = (Integer)rec.get("id");
		if(id!=null){
			List<Map<String, Object>> body =  (List<Map<String, Object>>)find(id).get("body");
			// The stored record is overlaid with rec, so fields absent from rec keep their stored
			// values. When nothing is found, rec alone is sent.
			if(body!=null&&body.size()>0){
				props = (Map<String, Object>)body.get(0);
				props.putAll(rec);
			}
		}
		return  ConfigRpcSupport.process(serviceId, OfficeEntryName, "update", props);
	}
	
	@Override
	public Integer updateByOfficeCode(Map<String, Object> rec) {
		SessionFactory sf = (SessionFactory) AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		String fieldId = "officeCode";
			List<Object> v = new ArrayList<Object>();
			StringBuffer where = new StringBuffer();
			StringBuffer hql = new StringBuffer();
			for(String k:rec.keySet()){
				if(k.equals(fieldId)) continue;
				// Keys are written into the query text, so any key that is not a plain identifier
				// aborts with 0 before any database work. Values are only ever bound as
				// parameters.
				if(!isPropertyName(k)) return 0;
				v.add(rec.get(k));
				where.append(",").append(k).append("=? ");
			}
			hql.append("update SYS_Office")
			.append(" set ").append(where.substring(1).trim())
			.append(" where ").append(fieldId).append("=?");
			Session ss = null;
			int q = 0;
			boolean committed = false;
			try {
				ss = sf.openSession();
				ss.beginTransaction();
				Query query = ss.createQuery(hql.toString());
				int length = v.size();
				for (int i = 0; i < length; i++) {
					query.setParameter(i, v.get(i));
				}
				String officeCode = (String) rec.get(fieldId);
				// officeCode is bound last, at index length, to fill the trailing placeholder
				// after the zero-based set parameters.
				query.setParameter(length, officeCode);
				q = query.executeUpdate(); //更新成功
				ss.getTransaction().commit();
				// Once set, a later failure in the dictionary reload or notifications still
				// returns the update count rather than 0.
				committed = true;
				//更新成功重新加载字典，和组合字典
				DictionaryController.instance().reload(ConfigDicConstants.OfficeDic);//科室字典
				WatchHelper.send("dictionaryUpdate", ConfigDicConstants.OfficeDic, 0); //通知监听器
				DictionaryController.instance().reload("platform.reg.dictionary.organWithOfficeDic");//组合字典
				WatchHelper.send("dictionaryUpdate", "platform.reg.dictionary.organWithOfficeDic", 0); //通知监听器

				return q; //返回修改个数
			} catch (Exception e) {
				if (AppContextHolder.isDevMode()) {
					e.printStackTrace();
				}
				// A failure before commit falls through to return 0 after the session is closed.
				if (committed) {
					return q;
				}
			} finally {
				if (ss != null && ss.isOpen()) {
					ss.close();
				}
			}
	
		// 更新失败
		return 0;
	}
	
	@RpcService
	public Map<String, Object> save(Map<String, Object> rec)  {
    	// Missing flags default to "0"; the caller's map is modified in place.
    	if(!rec.containsKey("logoff")) {
    		rec.put("logoff", "0");
    	} 
    	if(!rec.containsKey("outPatientClinic")) {
    		rec.put("outPatientClinic", "0");
    	} 
    	if(!rec.containsKey("medicalLab")) {
    		rec.put("medicalLab", "0");
    	} 
    	if(!rec.containsKey("hospitaldept")) {
    		rec.put("hospitaldept", "0");
    	}
    	if(!rec.containsKey("hospitalArea")) {
    		rec.put("hospitalArea", "0");
    	}
		return  ConfigRpcSupport.process(serviceId, OfficeEntryName, "create", rec);
    }
	
	@RpcService
	public Map<String, Object> logoff(int id) {
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, Object> req = new HashMap<String, Object>();
		// find must return an Integer code. Any code above 200, such as 501, is passed back with
		// its msg.
		Map<String, Object> data = find(id);
		int code = (Integer) data.get("code");
		if (code > 200) {
			res.put("code", code);
			res.put("msg", data.get("msg"));
		} else {
			List<Map<String, Object>> body = (List<Map<String, Object>>) data.get("body");
			if (body.size() == 0) {
				res.put("code", 402);
				res.put("msg", "科室不存在");
			} else {
				Map<String, Object> rec = (Map<String, Object>) body.get(0);
				// A stored logoff of "1" means already logged off; this yields code 402 and
				// nothing is sent.
				if ("1".equals(rec.get("logoff"))) {
					res.put("code", 402);
					res.put("msg", "科室已经注销");
				} else {
					// 通过organizService来注销
					String beanName = serviceId;
					// If no bean has the full id, the part after the first dot is used, e.g.
					// "platform.organizationService" becomes "organizationService".
					if (!AppContextHolder.containBean(serviceId)) {
						beanName = StringUtils.substringAfter(serviceId, ".");
					}
					// 避免dbsession为旧值
					Context ctx = ContextUtils.getContext();
					if (ctx.has("$dbSession")) {
						ctx.remove("$dbSession");
					}
					//通过配置
					req.put("schema", OfficeEntryName);
					req.put("op", "logoff");
					req.put("fieldName", "officeCode");
					req.put("fieldValue", rec.get("officeCode"));
					req.put("organizCode", rec.get("organizCode"));
					req.put("pkey", id);
					ServiceExecutor.execute(beanName, req, res, ctx);
				}
			}
		}
		
		return res;
	}
	
	/*
	 * 科室批量录入操作
	 */
	@Override
	@RpcService
	public void batchInsert(List<Map<String, Object>> list) {
		// Each map is saved on its own; return values are dropped, and an exception stops the
		// remaining elements.
		for(Map<String, Object> data : list){
			save(data);
		}		
	}
	
	/**
	 * Accepts only Java identifiers: "officeName" and "a$1" pass, while "", "1a" and "name=1"
	 * fail. Identifier-ignorable characters are rejected as well.
	 */
	private static boolean isPropertyName(String name) {
		if (name == null || name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Changes the service used by create, update and logoff.
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setEntryName(String OfficeEntryName) {
		this.OfficeEntryName = OfficeEntryName;
	}
}
