/*
 * Serves organization records of the SYS_Organization schema over RPC, keyed by organizCode.
 * Single lookups go through the simpleQuery service, condition-map lookups go through a SimpleDAO
 * on a freshly opened Hibernate session, and full reads go through ConfigRpcSupport.find. create
 * and update go through ConfigRpcSupport.process with the configured service id. update and logoff
 * first read the current record with find(String), and logoff refuses missing or already
 * logged-off organizations.
 */
package ctd.service.remote;

import ctd.dao.SimpleDAO;
import ctd.dao.exception.DataAccessException;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.service.core.ServiceExecutor;
import ctd.service.remote.base.OrganizationLoader;
import ctd.util.AppContextHolder;
import ctd.util.S;
import ctd.util.annotation.RpcService;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * 机构服务代理
 *
 */

public class OrganizationLoaderImpl implements OrganizationLoader {
	
	private String OrganEntryName = "platform.reg.schemas.SYS_Organization";
	private String serviceId = "platform.organizationService";
	
	@RpcService
	public Map<String, Object> find(String organizCode) {
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, Object> req = new HashMap<String, Object>();
		// An empty code returns 401 without querying.
		if(S.isEmpty(organizCode)){
			res.put("code", 401);
			res.put("msg", "机构编号不能为空");
			return res;
		}
		Context ctx = ConfigRpcSupport.getContext();
		// 直接构造条件表达式，避免机构编号改写表达式
		List<?> cnd = Arrays.asList("eq", Arrays.asList("$", "organizCode"), Arrays.asList("s", organizCode));
		req.put("schema", OrganEntryName);
		req.put("cnd", cnd);
		ServiceExecutor.execute("simpleQuery", req, res, ctx);
		return res;
	}
	
	@RpcService
	public Map<String, Object> find(Map<String, Object> queryCnd) {
		Map<String, Object> res = new HashMap<String, Object>();
		Context ctx = ConfigRpcSupport.getContext();
		// A missing schema returns 402 before a session is opened.
		Schema sc = SchemaController.instance().getSchema(OrganEntryName);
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
				// The session is handed to SimpleDAO through the context and closed in finally;
				// the key itself stays in the context.
				ctx.put("$dbSession", ss);
				SimpleDAO dao = new SimpleDAO(sc, ctx);
				List<Map<String, Object>> records = dao.find(queryCnd);
				res.put("code", 200);
				res.put("body", records);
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
		// The lookup result is discarded; on failure, the original empty res gets code 501.
		SchemaController.instance().getSchema(OrganEntryName);
		Session ss = null;
		try {
			SessionFactory sf = (SessionFactory) AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
			ss = sf.openSession();
			ctx.put("$dbSession", ss);
			res =  ConfigRpcSupport.find(OrganEntryName);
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
		// The code must be a String. When no stored record is found, rec is sent unchanged.
		String organizCode = (String)rec.get("organizCode");
		if(organizCode!=null){
			List<Map<String, Object>> body =  (List<Map<String, Object>>)find(organizCode).get("body");
			if(body!=null&&body.size()>0){
				props = (Map<String, Object>)body.get(0);
				// rec overrides the stored fields; unspecified fields keep their stored values.
				props.putAll(rec);
			}
		}
		return ConfigRpcSupport.process(serviceId, OrganEntryName, "update", props);
	}
	
	@RpcService
	public Map<String, Object> save(Map<String, Object> rec)  {
    	// Defaults are applied only to absent keys and are written into the caller's map.
    	if(!rec.containsKey("logoff"))  rec.put("logoff", "0");
    	if(!rec.containsKey("classifyCode")) rec.put("classifyCode", "2");
    	return ConfigRpcSupport.process(serviceId, OrganEntryName, "create", rec);
    }
	
	@RpcService
	public Map<String, Object> logoff(String organizCode) {
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, Object> req = new HashMap<String, Object>();
		Map<String, Object> data = find(organizCode);
		// Errors from find, including 401 for an empty code, are passed back unchanged.
		int code = (Integer) data.get("code");
		if (code > 200) {
			res.put("code", code);
			res.put("msg", data.get("msg"));
		} else {
			List<Map<String, Object>> body = (List<Map<String, Object>>) data.get("body");
			// A missing organization gives 404 here.
			if (body.size() == 0) {
				res.put("code", 404);
				res.put("msg", "机构不存在");
			} else {
				Map<String, Object> rec = (Map<String, Object>) body.get(0);
				String logoff = (String) rec.get("logoff");
				if ("1".equals(logoff)) {
					res.put("code", 402);
					res.put("msg", "机构已经注销");
				} else {
					// 通过organizService来注销
					String beanName = serviceId;
					// Falls back to the bean name after the first dot when the full service id is
					// not a bean.
					if (!AppContextHolder.containBean(serviceId)) {
						beanName = StringUtils.substringAfter(serviceId, ".");
					}
					// 避免dbsession为旧值
					Context ctx = ContextUtils.getContext();
					// Drops any session left in the context by an earlier find so the service does
					// not reuse it.
					if (ctx.has("$dbSession")) {
						ctx.remove("$dbSession");
					}
					//通过配置
					req.put("schema", OrganEntryName);
					req.put("op", "logoff");
					req.put("fieldName", "organizCode");
					// The value is the caller's argument, which matched the stored record in find.
					req.put("fieldValue", organizCode);
					ServiceExecutor.execute(beanName, req, res, ctx);
				}
			}
		}
		
		return res;
	}
	
	@RpcService
	public void batchInsert(List<Map<String, Object>> list) {
		// Saves each element in order and ignores the results.
		for(Map<String, Object> data : list){
			save(data);
		}		
	}
	
	
	/**
	 * Changes the service used by create, update and logoff.
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	
	/**
	 * 机构实体名称
	 * @param OrganEntryName
	 */
	public void setEntryName(String OrganEntryName) {
		this.OrganEntryName = OrganEntryName;
	}
}
