/*
 * Runs configuration services for RPC callers under a user context. getContext reuses the current
 * thread's Context and attaches the user named in $rpcUserHeader$, or the system user when none is
 * given. process wraps schema, op and body into a request map and calls ServiceExecutor with that
 * context.
 */
package ctd.service.remote;

import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.service.core.ServiceExecutor;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;
import ctd.util.context.UserContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 配置服务的RPC处理器共用:以调用方传来的用户(无则system)的上下文执行配置服务
 */
public class ConfigRpcSupport {
	public static final String USER_ID = "system";

	/**
	 * 当前线程的上下文,带用户子上下文与其账户角色
	 */
	public static Context getContext() {
		// The thread's context is modified in place, so the added user entries stay on it after
		// this call.
		Context ctx = ContextUtils.getContext();
		String userId = (String) ctx.get("$rpcUserHeader$");
		// An empty or missing header falls back to the user id "system".
		User user = UsersController.instance().getUser(StringUtils.isEmpty(userId) ? USER_ID : userId);
		if (user != null) {
			ctx.putCtx("user", new UserContext(user));
			if (!user.getUserRoleTokens().isEmpty()) {
				// Only the first role token in the set's iteration order is used.
				ctx.put("$userRoleToken", user.getUserRoleTokens().iterator().next());
			}
		}
		return ctx;
	}

	/**
	 * 以操作op对实体schema的记录rec执行服务serviceId,答以其响应
	 */
	public static Map<String, Object> process(String serviceId, String schema, String op, Map<String, Object> rec) {
		Map<String, Object> req = new HashMap<String, Object>();
		Map<String, Object> res = new HashMap<String, Object>();
		req.put("schema", schema);
		req.put("op", op);
		req.put("body", rec);
		// The response map is returned as filled by the service, including any error code it sets.
		ServiceExecutor.execute(serviceId, req, res, getContext());
		return res;
	}
}
