/*
 * RPC contract that runs the named service bean and returns its response map.
 */
package ctd.service.core.proxy;

import ctd.util.annotation.RpcService;

import java.util.Map;

public interface ServiceProxy {
	@RpcService
	public Map<String, Object> execute(String beanName, Map<String, Object> req);
}
