/*
 * Authenticates a logon request and can also return the client's startup configuration. Before
 * lookup, a single role may be folded into the uid. The password is MD5 hashed and checked by the
 * user object. The outcome goes into x-response-code/msg: 504 unknown user, 503 access forbidden,
 * 501 wrong password, 402 no role when layout is needed, otherwise 200. On success a fresh HTTP
 * session replaces the old one, and getAppConf, filter and filterModule build the applications,
 * modules and actions the user is authorized for.
 */
package ctd.service.core;

import ctd.account.access.AccessLogController;
import ctd.account.access.AccessSecurityStore;
import ctd.accredit.Role;
import ctd.accredit.User;
import ctd.accredit.UserFormat;
import ctd.accredit.UsersController;
import ctd.accredit.result.AuthorizeResult;
import ctd.config.app.Action;
import ctd.config.app.AppConfigController;
import ctd.config.app.Application;
import ctd.config.app.Module;
import ctd.servlet.SystemInitialize;
import ctd.util.ConfigValueParser;
import ctd.util.MD5StringUtil;
import ctd.util.T;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Logon implements Service{
	private static final Logger LOGGER = LoggerFactory.getLogger(Logon.class);
	/**
	 * Static count of successful logons, used only in the debug message; nothing shown here
	 * decreases it.
	 */
	private static int logonUserNum=0;

	@Override
	public void execute(Map<String,Object> req, Map<String,Object> res,	Context ctx) {
		String uid = (String)req.get("uid");
		String psw = MD5StringUtil.MD5Encode((String)req.get("psw"));
		String urole = (String)req.get("urole");
		// A role list with a comma leaves the uid as given; one non-empty role is merged into it
		// by UserFormat.
		if(!StringUtils.isEmpty(urole) && !urole.contains(",")){
			uid = UserFormat.convertToUidRole(uid, urole);
		}
		User user = UsersController.instance().getUser(uid);
		String msg = "LogonSucess";
		int code = 200;
		if(user==null){
			code = 504;
			msg = "UserNotFound";
		}else if(AccessLogController.AccessForbidden(user.getId())){
			code = 503;
			msg = "AccessForbidden:" + AccessLogController.getForbidTime();
		}else if(user.validatePassword(psw)){
			HttpServletRequest request = (HttpServletRequest)ctx.get("$httpRequest");
			AccessSecurityStore.instance().remove(user.getId());
			// Old session attributes do not carry over; the new session holds only the client IP
			// and the uid, including any merged role.
			HttpSession oldSession = request.getSession(false);
			if(oldSession != null){
				oldSession.invalidate();
			}
			HttpSession session = request.getSession(true);
			session.setAttribute("_CLIENT_IP", request.getRemoteAddr());
			session.setAttribute("uid", uid);
			logonUserNum++;
			LOGGER.debug( uid+ "  logon,there almost "+logonUserNum+" people entered.");
			// Unless forConfig is true, a successful logon returns only the code and message.
			Object forConfig = req.get("forConfig");
			//当返回的信息不止@authorize拦截响应码,则需要加载更多的初始化信息
			if(forConfig!=null && (Boolean)forConfig){
				res.put("domain", SystemInitialize.getDOMAIN()); 
				res.put("title", AppConfigController.instance().getTitle()); 
				res.put("tabNumber", AppConfigController.instance().getProperty("tabNumber")); 
				res.put("userId", user.getId()); 
				res.put("userName", user.getName());
				res.put("img", user.getProperty("img"));
				res.put("dept", user.get("manageUnit.name")); 
				res.put("deptId", user.get("manageUnit.id")); 
				res.put("regionCode", user.getProperty("regionCode"));
				res.put("regionText", user.getProperty("regionCode_text"));
				res.put("jobtitle", user.get("role.name")); 
				res.put("jobId", urole);
				res.put("jobtitleId", user.get("role.id")); 
				res.put("serverDate", T.formatDate(new Date()));
				String layoutCss  = null;
				// A layoutCss property on the user wins; otherwise the first role's value is used.
				if(user.hasProperty("layoutCss")){
					layoutCss = user.getProperty("layoutCss");
				}else{
					List<Role> roles = user.getRoles();
					if(roles.size()>0){
						Role r = user.getRoles().get(0);
						if(r!=null){
							layoutCss = r.getProperty("layoutCss");
						}
					}else{
						// A user with no roles gets 402 and an early return; fields already put in
						// res stay there.
						code = 402;
						msg = "AuthorizeFailed";
						res.put("x-response-code", code);
						res.put("x-response-msg", msg);
						return ;
					}
				}
				res.put("layoutCss", layoutCss); //appConfig layoutCss
				Object deep = req.get("deep");
				// When deep is absent, the full module and action tree is returned.
				res.put("body", getAppConf(user,deep==null||(Boolean)deep, ctx));
			}
		}else{
			code = 501;
			msg = "WrongPassword";
			// The failed attempt is recorded with the client IP from the context.
			AccessLogController.setErrorLog(user, (String)ctx.get("$ClientIpAddress"));
		}
		res.put("x-response-code", code);
		res.put("x-response-msg", msg);
	}
	
	/**
	 * A null user yields an empty list. In shallow mode an app is kept when its authorize result
	 * is null or non-zero, and its data has no modules. In deep mode filter decides.
	 */
	public List<HashMap<String,Object>> getAppConf(User user,boolean deep,Context ctx){
		List<HashMap<String,Object>> lsApps = new ArrayList<HashMap<String,Object>>();
		if(user!=null){
			List<Application> apps = AppConfigController.instance().getAllApplications();
			int n = apps.size();
			for(int i=0;i<n;i++){
				Application app = apps.get(i);
				if(deep==false){
					String appId = app.getId();
					AuthorizeResult result = user.authorize("apps", appId);
					//为了不加载Modules,但保证符应用
					if(result==null || result.getResult()!=0){
						lsApps.add(app.data());
					}
				}else{
					HashMap<String,Object> j = filter(app,user,ctx);
					if(j!=null)
						lsApps.add(j);
				}
			}
		}
		return lsApps;
	}
	
	/**
	 * An app whose authorize result is 0 gives null, and the caller skips it. Otherwise the app's
	 * data map gets a filtered "modules" list.
	 */
	public static HashMap<String,Object> filter(Application app,User user,Context ctx){
		String appId = app.getId();
		AuthorizeResult result = user.authorize("apps", appId);
		if(result.getResult()==0)
			return null;
		HashMap<String,Object> hApp = app.data();
		filterModule(hApp,app.getAllModules(),user,ctx);
		return hApp;
	}
	
	/**
	 * Only modules of type 0 are checked. Each authorized module has its string values parsed by
	 * ConfigValueParser and gets an "actions" list of only the authorized actions. The same data
	 * map is returned.
	 */
	public static HashMap<String,Object> filterModule(HashMap<String,Object> data,List<Module> mls,User user,Context ctx){
		List<HashMap<String,Object>> lsModules = new ArrayList<HashMap<String,Object>>();
		data.put("modules", lsModules);
		int n1 =mls.size();
		for(int i=0;i<n1;i++){
			Module module = mls.get(i);
			if(module.getType()==0){
				AuthorizeResult r = user.authorize("apps", module.getFullId());
				if(r.getResult()!=0){
					HashMap<String,Object> hMod = module.data();
					Iterator<String> it = hMod.keySet().iterator();
					while(it.hasNext()){
						String key = it.next();
						Object v = hMod.get(key);
						if(v instanceof String){
							v = ConfigValueParser.parse((String)v, ctx);
							// Replacing the value of an existing key does not change the HashMap's
							// structure, so the keySet iteration continues safely.
							hMod.put(key, v);
						}
					}
					// The module is listed before its actions are filled; the actions list is
					// reached through the same map.
					lsModules.add(hMod);
					List<HashMap<String,Object>> lsActions = new ArrayList<HashMap<String,Object>>();
					hMod.put("actions", lsActions);
					List<Action> als = module.getAllActions();
					for(int j=0,n2=als.size();j<n2;j++){
						Action action = als.get(j);
						r = user.authorize("apps", action.getFullId());
						if(r.getResult()!=0)
							lsActions.add(action.data());
					}
				}
			}
		}
		return data;
	}
}
