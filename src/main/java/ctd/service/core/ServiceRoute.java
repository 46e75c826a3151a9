/*
 * Lets ServiceExecutor hand a request off; returning true skips service lookup and execution.
 */
package ctd.service.core;

import ctd.util.context.Context;

import java.util.Map;

/**
 * 服务路由接口
 * 
 */
public interface ServiceRoute {
    boolean route(String id, Map<String, Object> req, Map<String, Object> res, Context ctx);
}
