/*
 * Decides whether the current user may perform the requested action in a module. Requests with
 * neither body nor pkey pass unchecked. Otherwise the module must be named, must exist and must be
 * authorised for the user; modules with check flag 1 then pass. For the rest, the action, or
 * failing that op, must equal the id of an action the user is authorised for. Each refusal writes
 * a code and message into the response and returns false.
 */
package ctd.util;

import ctd.accredit.User;
import ctd.accredit.result.AuthorizeResult;
import ctd.config.app.Action;
import ctd.config.app.AppConfigController;
import ctd.config.app.Module;
import ctd.util.context.Context;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionFilter {
	private static final Logger LOGGER = LoggerFactory.getLogger(ActionFilter.class);

	@SuppressWarnings("unchecked")
	public static boolean filter(HashMap<String, Object> req, HashMap<String, Object> res, Context ctx) {
		int code = 200;
		String msg = "";
		User user = (User) ctx.get("user.instance");
		// A body key that maps to null still takes the early pass, since pkey is not consulted in
		// that case.
		Object obj = req.containsKey("body") ? req.get("body") : req.get("pkey");
		if (obj == null) {
			return true;
		}
		String moduleId = (String) req.get("module");
		if (StringUtils.isEmpty(moduleId)) {
			LOGGER.error("moduleId missing");
			code = 401;
			msg = "Action AuthorizeFailed[moduleId missing]";
		} else {
			Module m = AppConfigController.instance().findModule(moduleId);
			if (m == null) {
				code = 404;
				msg = "ModuleNotFound";
			} else {
				// module check begin
				AuthorizeResult r = user.authorize("apps", m.getFullId());
				// A result of 0 means not authorised, both for the module here and for each action
				// below.
				if (r.getResult() == 0) {
					code = 402;
					msg = "AuthorizeFailed";
				} else {
					// action check begin
					if (m.getCheck() == 1) { // 无需权限验证
						return true;
					}
					String act = (String) req.get("action");
					if (StringUtils.isEmpty(act)) {
						String op = (String) req.get("op");
						if (StringUtils.isEmpty(op)) {
							LOGGER.error("actionId missing");
							code = 402;
							msg = "Action AuthorizeFailed[actionId missing]";
							res.put("x-response-code", code);
							res.put("x-response-msg", msg);
							return false;
						}
						act = op;
					}
					List<Action> ls = m.getAllActions();
					int n = ls.size();
					for (int j = 0; j < n; j++) {
						Action action = ls.get(j);
						// Actions the user is not authorised for are skipped, so a matching id
						// only counts on an authorised action.
						r = user.authorize("apps", action.getFullId());
						if (r.getResult() == 0) {
							continue;
						}
						if (act.equals(action.getId()))
							return true;
					}

					// Reached when no authorised action has the requested id.
					code = 505;
					msg = "没有 [" + act + "] 操作权限";
				}
			}
		}

		res.put("x-response-code", code);
		res.put("x-response-msg", msg);
		return false;
	}
}
