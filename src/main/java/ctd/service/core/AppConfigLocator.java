/*
 * Service that returns an application's configuration as seen by the current user. It looks up the
 * Application for the requested id. If the application has catalogs, it returns the application
 * data with only the type-0 catalogs the user is authorized for. Otherwise it passes the
 * application to Logon.filter. The status goes into x-response-code and x-response-msg: 200 on
 * success, 401 for a missing id, 404 for an unknown application.
 */
package ctd.service.core;

import ctd.accredit.User;
import ctd.accredit.result.AuthorizeResult;
import ctd.config.app.AppConfigController;
import ctd.config.app.Application;
import ctd.config.app.Catalog;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppConfigLocator implements Service{
	private static Log logger = LogFactory.getLog(AppConfigLocator.class);
	
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		// The context must hold the user under "user.instance", because the catalog branch calls
		// authorize on it.
		User user = (User) ctx.get("user.instance");
		String id = (String)req.get("id");
		int code = 200;
		String msg = "";
		if(StringUtils.isEmpty(id)){
			logger.error("module id missing");
			code = 401;
			msg = "ModuleIdMissing";
		}else{
			Application app = AppConfigController.instance().getApplication(id);
			if(app==null){
				code = 404;
				msg = "AppNotFound";
			}else{
				if(app.hasCatalog()){
					List<HashMap<String,Object>> lsCatalog = new ArrayList<HashMap<String,Object>>();
					HashMap<String,Object> hApp = app.data();
					// The list is attached before it is filled, so catalogs added below appear in
					// the returned map.
					hApp.put("catalogs", lsCatalog);
					List<Catalog> cats = app.getAllCatalogs();
					for(Catalog c:cats){
						//只保留类型为0且有权限的目录
						if(c.getType()!=0)
							continue;
						// Authorization is checked against the "apps" resource with the catalog's
						// full id. A result of 0 leaves the catalog out.
						AuthorizeResult r = user.authorize("apps",c.getFullId());
						if(r.getResult()==0)
							continue;
						lsCatalog.add(c.data());
					}
					res.put("body", hApp);
				}else{
					res.put("body", Logon.filter(app, user, ctx));
				}//end hasCatalog
			}//end else :app==null
			
		}//end if
		// The code and message are written on every path, including after a body has been set.
		res.put("x-response-code", code);
		res.put("x-response-msg", msg);
	}
}
