/*
 * Returns one module's configuration by id for the current user. An empty id gives 401, an unknown
 * module 404, and an authorize result of 0 gives 402. Otherwise the response is 200 with the
 * module data, its string values parsed through ConfigValueParser, plus an "actions" list of only
 * the actions the user is authorized for.
 */
package ctd.service.core;

import ctd.accredit.User;
import ctd.accredit.result.AuthorizeResult;
import ctd.config.app.Action;
import ctd.config.app.AppConfigController;
import ctd.config.app.Module;
import ctd.util.ConfigValueParser;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModuleConfigLocator implements Service{
	private static Log logger = LogFactory.getLog(ModuleConfigLocator.class);

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) {
		User user = (User)ctx.get("user.instance");
		String mId = (String)req.get("id");
		int code=200;
		String msg="";
		if(StringUtils.isEmpty(mId)){
			logger.error("module id missing");
			code= 401;
			msg = "ModuleIdMissing";
		}else{
			Module m = AppConfigController.instance().findModule(mId);
			if(m==null){
				code= 404;
				msg = "ModuleNotFound";
			}else{
				AuthorizeResult r = user.authorize("apps", m.getFullId());
				if(r.getResult()==0){
					code= 402;
					msg = "AuthorizeFailed";
				}else{
					HashMap<String,Object> body = m.data();
					// The body map goes into res before it is filled, so the changes made below
					// reach the response.
					res.put("body", body);
					Iterator<String> it = body.keySet().iterator();
					while(it.hasNext()){
						String key = it.next();
						Object v = body.get(key);
						if(v instanceof String){
							// Overwriting an existing key's value is not a structural change, so
							// iterating the keySet stays valid.
							v = ConfigValueParser.parse((String)v, ctx);
							body.put(key, v);
						}
					}
					List lsActions = new ArrayList();
					body.put("actions", lsActions);
					List<Action> ls = m.getAllActions();
					for(int i=0,n=ls.size();i<n;i++){
						Action action = ls.get(i);
						r = user.authorize("apps", action.getFullId());
						if(r.getResult()!=0){
							lsActions.add(action.data());
						}
					}
					code=200;
					msg="Success";
				}
			}
		}
		res.put("x-response-code", code);
		res.put("x-response-msg", msg);
	}
}
