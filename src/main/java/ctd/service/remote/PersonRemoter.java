/*
 * Serves SYS_Personnel records over RPC and implements PersonRpcInterface. Paged find runs HQL on
 * a fresh Hibernate session and reshapes each row by the schema's items. The other lookups follow
 * the office and organization pattern: "simpleQuery" through ServiceExecutor, or SimpleDAO on a
 * self-opened session. Writes go to "personnelService" with op create, update or remove. Every
 * method except paged find first calls getContext, which adds the calling user, or the "system"
 * user, to the context.
 */
package ctd.service.remote;

import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.util.annotation.RpcService;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.config.schema.SchemaItem;
import ctd.dao.SimpleDAO;
import ctd.dao.exception.DataAccessException;
import ctd.service.core.ServiceExecutor;
import ctd.service.remote.base.PersonRpcInterface;
import ctd.util.AppContextHolder;
import ctd.util.CodeTool;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;
import ctd.util.context.UserContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class PersonRemoter implements PersonRpcInterface {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PersonRemoter.class);
	
	/**
	 * Entity and schema name shared by the paged find's HQL and its schema lookup.
	 */
	public static String EntryName = "SYS_Personnel";

	/**
	 * Fallback caller id for getContext.
	 */
	public static final String USER_ID = "system";

	/**
	 * Runs HQL over the entity directly, without ServiceExecutor or a user context. It returns a
	 * list of rebuilt maps, or null when anything fails.
	 */
	@Override
	@RpcService
	public List<Map<String, Object>> find(int pageNo, int pageSize) {
		String hql = "from " + EntryName;
		ApplicationContext wac = AppContextHolder.get();
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		Schema sc = SchemaController.instance().getSchema(EntryName);
		Session ss = null;
		try {
			ss = sf.openSession();
			Query q = ss.createQuery(hql);
			// For pageNo 3 and pageSize 20, first = 40, so rows 40 to 59 are fetched; pageNo 1
			// starts at 0.
			int first = (pageNo - 1) * pageSize;
			// A pageSize of 0 or below sets no limits, so every row is returned and pageNo is
			// ignored.
			if (pageSize > 0) {
				q.setFirstResult(first);
				q.setMaxResults(pageSize);
			}
			List<Map<String, Object>> records = q.list();
			List<Map<String, Object>> rs = new ArrayList<Map<String, Object>>();
			// Output keys follow the schema's items: virtual items and items absent from the row
			// are skipped, so row keys with no schema item are dropped.
			List<SchemaItem> items = sc.getAllItemsList();
			for (Map<String, Object> m : records) {
				Map<String, Object> o = new HashMap<String, Object>();
				for (SchemaItem it : items) {
					String name = it.getId();
					if( it.isVirtual() ||!m.containsKey(name) ) continue;
					Object v = m.get(name);
					o.put(name, v);
					// A coded item also gets a name + "_text" display value, unless the schema
					// already defines an item with that name.
					if(it.isCodedValue() && sc.item(name + "_text")==null)  o.put(name +"_text",it.getDisplayValue(v));
				}
				rs.add(o);
			}
			return rs;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		} finally {
			if (ss != null && ss.isOpen())
				ss.close();
		}

	}

	/**
	 * Sends rec as the body with op "update" to personnelService; exceptions from the service
	 * propagate.
	 */
	@Override
	@RpcService
	public Map<String,Object> update(Map<String,Object> rec) throws Exception {
		Map<String, Object> res = new HashMap<>();
		Map<String, Object> req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		req.put("schema", "SYS_Personnel");
		req.put("op", "update");
		req.put("body",rec);
		ServiceExecutor.execute("personnelService",req,res,ctx);
		return res;
	}

	/**
	 * Same as update but with op "create".
	 */
	@Override
	@RpcService
	public Map<String,Object> save(Map<String,Object> rec) throws Exception{
		Map<String, Object> res = new HashMap<>();
		Map<String, Object> req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		req.put("schema", "SYS_Personnel");
		req.put("op", "create");
		req.put("body",rec);
		ServiceExecutor.execute("personnelService",req,res,ctx);
		return res;
	}
	/**
	 * Looks up by personId through simpleQuery; the service's output is returned in res.
	 */
	@Override
	@RpcService
	public Map<String,Object> find(String id) {
		Map<String, Object> res = new HashMap<>();
		Map<String, Object>  req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		// condition: personId equals id, passed as a value rather than parsed text
		List cnd = Arrays.asList("eq", Arrays.asList("$", "personId"), Arrays.asList("s", id));
		req.put("schema", "SYS_Personnel");
		req.put("cnd", cnd);
		ServiceExecutor.execute("simpleQuery",req,res,ctx);
		return res;
	}
	
	/**
	 * Passes queryCnd unchanged to SimpleDAO on a session opened here. The records go under
	 * "body", and a DataAccessException becomes 501 with its message.
	 */
	@Override
	@RpcService
	public Map<String,Object>  find(Map<String, Object> queryCnd) {
		Map<String, Object> res = new HashMap<>();
		Map<String, Object>  req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		Schema sc = SchemaController.instance().getSchema("SYS_Personnel");
		if (sc == null) {
			res.put("x-response-code", 402);
			res.put("x-response-msg", "NoSuchSchema");
			return null;
		}
		Session ss = null;
		try {
			SessionFactory sf = AppContextHolder.getBean("mySessionFactory",
					SessionFactory.class);

			ss = sf.openSession();
			// The session is placed in ctx before SimpleDAO receives ctx, and is closed in
			// finally.
			ctx.put("$dbSession", ss);
			SimpleDAO dao = new SimpleDAO(sc, ctx);
			List<Map<String, Object>> records =  dao.find(queryCnd);
			res.put("body",records);
		} catch (DataAccessException e) {
			if (AppContextHolder.isDevMode()) {
				e.printStackTrace();
			}
			res.put("x-response-code", 501);
			res.put("x-response-msg",
					"DataAccessException:" + e.getMessage());
		} finally {
			if (ss != null && ss.isOpen())
				ss.close();
		}
		return res;
	}
	/**
	 * Sends no condition and a pageSize of 0 to simpleQuery.
	 */
	@Override
	@RpcService
	public Map<String,Object> find() {
		Map<String, Object> res = new HashMap<>();
		Map<String, Object> req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		req.put("schema", "SYS_Personnel");
		req.put("pageSize", 0);
		ServiceExecutor.execute("simpleQuery",req,res,ctx);
		return res;
	}
	/**
	 * Deletion is keyed by fieldName personId and fieldValue id, not by a record body.
	 */
	@Override
	@RpcService
	public Map<String,Object> remove(String  id) throws Exception{
		Map<String, Object> res = new HashMap<>();
		Map<String, Object> req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		req.put("schema", "SYS_Personnel");
		req.put("op", "remove");
		req.put("fieldName","personId");
		req.put("fieldValue",id);
		ServiceExecutor.execute("personnelService",req,res,ctx);
		return res;
	}

	/**
	 * The caller id comes from "$rpcUserHeader$", and USER_ID is used when that value is null or
	 * empty. A UserContext is put under "user" only when UsersController returns a user.
	 */
	private Context getContext(){
		Context ctx = ContextUtils.getContext();
		String userId = null;
		if (ctx.has("$rpcUserHeader$")) {
			userId = (String) ctx
					.get("$rpcUserHeader$");
		}
		if (StringUtils.isEmpty(userId)) {
			userId = USER_ID;
		}
		User user = UsersController.instance().getUser(userId);
		if (user != null){
			Context userCtx = new UserContext(user);
			ctx.putCtx("user",userCtx);
		}
		return ctx;
	}
}
