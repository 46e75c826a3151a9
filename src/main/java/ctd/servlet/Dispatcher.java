/*
 * Servlet entry point for front-end service calls. The body is parsed as a JSON object, or request
 * parameters are used when the body is empty. The thread context is built from the session user,
 * ServiceExecutor runs the serviceId, and the response map is written back as UTF-8 JSON.
 * Initialization runs SystemInitialize once when the servlet starts. The thread context is set
 * during context creation and cleared after execution, and call timings are recorded per service
 * id.
 */
package ctd.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.util.StreamUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.service.core.ServiceExecutor;
import ctd.util.JSONUtils;
import ctd.util.collect.ServiceInfoCollector;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;
import ctd.util.context.UserContext;

/**
 * 前端服务请求的入口:请求正文为JSON,serviceId指明服务,其余为服务的参数;
 * 按登录用户建立上下文,交由ServiceExecutor执行,响应以JSON写回。启动时初始化系统。
 */
public class Dispatcher extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final String SERVICE_ID = "serviceId";

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// super.init must run first so the servlet keeps its config before the system starts up.
		SystemInitialize.init(config);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HashMap<String, Object> req;
		HashMap<String, Object> res = new HashMap<String, Object>();
		try {
			// JSONUtils.parse reports bad JSON as IllegalArgumentException; an IOException while
			// reading the body is not caught and propagates.
			req = parseRequest(request);
		} catch (IllegalArgumentException e) {
			// A parse failure answers with code 400 without creating a context or running any
			// service.
			ServiceExecutor.setCode(400, "RequestParseFailed", res);
			writeToResponse(response, res);
			return;
		}
		Context ctx = initContext(request);
		String serviceId = (String) req.get(SERVICE_ID);
		long start = System.currentTimeMillis();
		// clear() in finally removes the thread context set in createContext, even when the
		// service throws.
		try {
			ServiceExecutor.execute(serviceId, req, res, ctx);
		} finally {
			ContextUtils.clear();
		}
		// A request without serviceId is still passed to ServiceExecutor but is left out of the
		// timing statistics.
		if (serviceId != null) {
			ServiceInfoCollector.instance().add(serviceId, System.currentTimeMillis() - start, new Date());
		}
		writeToResponse(response, res);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	/**
	 * 请求参数:正文的JSON对象,没有正文时为请求的参数
	 */
	public static HashMap<String, Object> parseRequest(HttpServletRequest request) throws IOException {
		InputStream is = request.getInputStream();
		// The body is trimmed, so a whitespace-only body counts as empty and the parameters are
		// used instead.
		String body = StreamUtils.copyToString(is, StandardCharsets.UTF_8).trim();
		HashMap<String, Object> req = new HashMap<String, Object>();
		if (body.length() > 0) {
			req.putAll(JSONUtils.parse(body, HashMap.class));
		} else {
			for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
				// Single-valued parameters become strings; multi-valued ones stay String arrays.
				req.put(e.getKey(), e.getValue().length == 1 ? e.getValue()[0] : e.getValue());
			}
		}
		return req;
	}

	/**
	 * 会话中登录的用户,未登录时为null
	 */
	public static User getUser(HttpServletRequest request) {
		// getSession(false) does not create a session; with no session or no uid attribute the
		// result is null.
		HttpSession session = request.getSession(false);
		String uid = session == null ? null : (String) session.getAttribute("uid");
		return uid == null ? null : UsersController.instance().getUser(uid);
	}

	/**
	 * 请求的上下文:$httpRequest、$webSession、$ClientIpAddress、服务器日期server.date.date,并设为当前线程的上下文
	 */
	public static Context createContext(HttpServletRequest request) {
		Context ctx = new Context();
		ctx.put("$httpRequest", request);
		// getSession() creates a session when none exists, so initContext's later getUser call
		// always finds one.
		ctx.put("$webSession", request.getSession());
		ctx.put("$ClientIpAddress", request.getRemoteAddr());
		// Example: a request on the 5th of March 2024 gives "2024-03-05"; the format is built per
		// call because SimpleDateFormat is not thread-safe.
		ctx.put("server.date.date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		ContextUtils.setContext(ctx);
		return ctx;
	}

	/**
	 * 服务执行的上下文:请求的上下文加上Spring上下文与登录用户(user子上下文)及其账户角色($userRoleToken)
	 */
	public static Context initContext(HttpServletRequest request) {
		Context ctx = createContext(request);
		ctx.put("$applicationContext",
				WebApplicationContextUtils.getWebApplicationContext(request.getServletContext()));
		User user = getUser(request);
		if (user != null) {
			ctx.putCtx("user", new UserContext(user));
			if (!user.getUserRoleTokens().isEmpty()) {
				// Only the first role token in the set's iteration order is exposed.
				ctx.put("$userRoleToken", user.getUserRoleTokens().iterator().next());
			}
		}
		return ctx;
	}

	public static void writeToResponse(HttpServletResponse response, Map<String, Object> res) throws IOException {
		// The length is set from the UTF-8 byte count, not the character count, because a CJK
		// character takes three bytes.
		byte[] json = JSONUtils.toString(res).getBytes(StandardCharsets.UTF_8);
		response.setContentType("application/json;charset=UTF-8");
		response.setContentLength(json.length);
		OutputStream os = response.getOutputStream();
		os.write(json);
		os.flush();
	}
}
