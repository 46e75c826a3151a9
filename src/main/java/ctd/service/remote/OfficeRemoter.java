/*
 * Exposes RPC reads and writes on the SYS_Office schema. Most methods preset the response map to
 * 200 and build a request map with the schema and a condition, an op with a record body, or a key
 * field. They pass both to ServiceExecutor, using "simpleQuery" for reads and
 * "organizationService" for writes, and return whatever the service leaves in the response. The
 * map-based find skips the executor: it opens its own Hibernate session for a SimpleDAO and closes
 * it afterwards. Each public method first calls getContext to attach the calling user.
 */
package ctd.service.remote;

import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.util.annotation.RpcService;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.dao.SimpleDAO;
import ctd.dao.exception.DataAccessException;
import ctd.service.core.ServiceExecutor;
import ctd.util.AppContextHolder;
import ctd.util.CodeTool;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;
import ctd.util.context.UserContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class OfficeRemoter{

	/**
	 * Caller id that getContext uses when the RPC header is absent or empty.
	 */
	public static final String USER_ID = "system";

	/**
	 * Sends simpleQuery a condition built from id; the matches, and any code the service sets,
	 * come back in the returned map.
	 */
	@RpcService
	public Map<String,Object> find(String id) {
		Map<String, Object> res = new HashMap<>();
		Map<String, Object> req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		// condition: officeCode equals id, passed as a value rather than parsed text
		List cnd = Arrays.asList("eq", Arrays.asList("$", "officeCode"), Arrays.asList("s", id));
		req.put("schema", "SYS_Office");
		req.put("cnd", cnd);
		ServiceExecutor.execute("simpleQuery",req,res,ctx);
		return res;
	}

	/**
	 * Hands queryCnd unchanged to SimpleDAO and stores the resulting records under "body", keeping
	 * the preset 200 unless data access fails.
	 */
	@RpcService
	public Map<String,Object>  find(Map<String, Object> queryCnd) {
		Map<String, Object> res = new HashMap<>();
		Map<String, Object>  req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		Schema sc = SchemaController.instance().getSchema("SYS_Office");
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
			// The session is put into ctx before the DAO is built with that ctx; this method opens
			// the session and the finally block closes it.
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
	 * Unlike find(String), this sends no condition and sets pageSize to 0.
	 */
	@RpcService
	public Map<String,Object> find() {
		Map<String, Object> res = new HashMap<>();
		Map<String, Object> req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		req.put("schema", "SYS_Office");
		req.put("pageSize", 0);
		ServiceExecutor.execute("simpleQuery",req,res,ctx);
		return res;
	}

	/**
	 * Sends rec as the body with op "update"; any exception thrown by the service execution
	 * reaches the caller.
	 */
	@RpcService
	public Map<String,Object> update(Map<String,Object> rec) throws Exception {
		Map<String, Object> res = new HashMap<>();
		Map<String, Object> req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		req.put("schema", "SYS_Office");
		req.put("op", "update");
		req.put("body",rec);
		ServiceExecutor.execute("organizationService",req,res,ctx);
		return res;
	}

	@RpcService
	public Map<String,Object> save(Map<String,Object> rec) throws Exception{
		Map<String, Object> res = new HashMap<>();
		Map<String, Object> req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		req.put("schema", "SYS_Office");
		req.put("op", "create");
		req.put("body",rec);
		ServiceExecutor.execute("organizationService",req,res,ctx);
		return res;
	}

	/**
	 * Removal names the key field officeCode and its value instead of sending a record body.
	 */
	@RpcService
	public Map<String,Object> remove(String  id) throws Exception{
		Map<String, Object> res = new HashMap<>();
		Map<String, Object> req = new HashMap<>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		req.put("schema", "SYS_Office");
		req.put("op", "remove");
		req.put("fieldName","officeCode");
		req.put("fieldValue",id);
		ServiceExecutor.execute("organizationService",req,res,ctx);
		return res;
	}

	/**
	 * Reads the caller id from the "$rpcUserHeader$" entry and falls back to USER_ID when that
	 * entry is missing or empty. It stores a UserContext under "user" only when UsersController
	 * finds that id; otherwise ctx is returned without that entry.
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
