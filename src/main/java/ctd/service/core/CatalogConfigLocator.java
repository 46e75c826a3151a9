/*
 * Service that returns one catalog with its modules filtered for the current user. It finds the
 * catalog through AppConfigController.findCatalog. It then passes the catalog data, its modules
 * and the user from "user.instance" to Logon.filterModule, and reports 200, 401 for a missing id
 * or 404 for an unknown catalog.
 */
package ctd.service.core;

import ctd.accredit.User;
import ctd.config.app.AppConfigController;
import ctd.config.app.Catalog;
import ctd.util.context.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CatalogConfigLocator implements Service {
	private static Log logger = LogFactory.getLog(AppConfigLocator.class);
	
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		User user = (User) ctx.get("user.instance");
		String id = (String)req.get("id");
		int code = 200;
		String msg = "";
		if(StringUtils.isEmpty(id)){
			logger.error("module id missing");
			code = 401;
			msg = "ModuleIdMissing";
		}else{
			Catalog c = AppConfigController.instance().findCatalog(id);
			if(c==null){
				code = 404;
				msg = "CatalogNotFound";
			}else{
				HashMap<String, Object> hCata = c.data();
				// The body is whatever Logon.filterModule builds from the catalog data and its
				// full module list.
				res.put("body",Logon.filterModule(hCata, c.getAllModules(), user, ctx));
			}
		}//end if
		res.put("x-response-code", code);
		res.put("x-response-msg", msg);
	}

}
