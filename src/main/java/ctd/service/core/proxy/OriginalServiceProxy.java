/*
 * Exposes ServiceExecutor as an RPC call: each call gets a fresh response map and the context from
 * ContextUtils, and returns the filled map.
 */
package ctd.service.core.proxy;

import ctd.service.core.ServiceExecutor;
import ctd.util.annotation.RpcService;
import ctd.util.context.ContextUtils;

import java.util.HashMap;
import java.util.Map;

public class OriginalServiceProxy implements ServiceProxy {
	@Override
	@RpcService
	public Map<String, Object> execute(String beanName, Map<String, Object> req) {
		Map<String, Object> res = new HashMap<String, Object>();
		ServiceExecutor.execute(beanName, req, res, ContextUtils.getContext());
		return res;
	}
}
