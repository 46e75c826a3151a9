/*
 * Route that never intercepts: route() returns false for every service id.
 */
package ctd.service.core;

import java.util.Map;

import ctd.util.context.Context;

/**
 * 默认服务路由:不拦截,服务由本节点按bean名执行
 */
public class DefaultServiceRoute implements ServiceRoute {

	@Override
	public boolean route(String id, Map<String, Object> req, Map<String, Object> res, Context ctx) {
		return false;
	}
}
