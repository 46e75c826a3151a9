/*
 * Base for configuration classes, holding the domain and the request context set before an
 * operation, and building result maps with a status code, message and optional body.
 */
package ctd.configure.base;

import java.util.HashMap;

import ctd.service.core.Service;
import ctd.util.context.Context;

/**
 * 由Configuration服务按类名和操作名调用的配置类的基类
 */
public abstract class IConfig {
	protected String domain;
	protected Context ctx;

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * 操作结果:状态码、消息与正文
	 */
	protected HashMap<String, Object> setCode(int code, String msg, Object body) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put(Service.RES_CODE, code);
		res.put(Service.RES_MESSAGE, msg);
		// The body key is left out when the body is null, so callers then see only the code and
		// the message.
		if (body != null) {
			res.put(Service.RES_BODY, body);
		}
		return res;
	}
}
