/*
 * Logs a user on from values already held in the HTTP session: it reads the user id, takes the
 * password and optional role out of the session, looks the user up and checks the password. On
 * success it records the client address and uid in the session. When the request sets forConfig,
 * it also fills the response with user, domain and layout details plus the application
 * configuration. Each outcome is reported through the x-response-code and x-response-msg entries.
 */
package ctd.sso;

import ctd.accredit.Role;
import ctd.accredit.User;
import ctd.accredit.UserFormat;
import ctd.accredit.UsersController;
import ctd.config.app.AppConfigController;
import ctd.service.core.Logon;
import ctd.servlet.SystemInitialize;
import ctd.util.T;
import ctd.util.context.Context;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class SSOLogon extends Logon{

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) {
		HttpSession session = (HttpSession) ctx.get("$webSession");
		String uid = SessionHelper.get(session, "userId");
		// The password is removed from the session as it is read, so a second call without a fresh
		// password stops here with 405.
		String psw = SessionHelper.getAndRemove(session, "psw");
		if(StringUtils.isEmpty(psw)){
			res.put("x-response-code", 405);
			res.put("x-response-msg", "PasswordMissing");
			return;
		}
		String urole = SessionHelper.getAndRemove(session, "urole");
		if(!StringUtils.isEmpty(urole)){
			// A role turns the plain id into a combined id, and that combined id is both the one
			// looked up and the one stored as "uid".
			uid = UserFormat.convertToUidRole(uid, urole);
		}
		User user = UsersController.instance().getUser(uid);
		int code = 200;
		String msg = "LogonSucess";
		if(user == null){
			code = 504;
			msg = "UserNotFound";
		}else{
			if(user.validatePassword(psw)){
				session.setAttribute("_CLIENT_IP", ctx.get("$ClientIpAddress"));
				session.setAttribute("uid", uid);
				Object forConfig = req.get("forConfig");
				if(forConfig!=null && (boolean)forConfig){
					res.put("domain",SystemInitialize.getDOMAIN());
					res.put("title", AppConfigController.instance().getTitle());
					res.put("userId", user.getId());
					res.put("userName", user.getName());
					res.put("img", user.getProperty("img"));
					res.put("dept", user.get("manageUnit.name"));
					res.put("deptId", user.get("manageUnit.id"));
					res.put("regionCode", user.getProperty("regionCode"));
					res.put("regionText", user.getProperty("regionCode_text"));
					res.put("jobtitle", user.get("aliesRole.name"));
					res.put("jobId", urole);
					res.put("serverDate", T.formatDate(new Date()));
					String layoutCss=null;
					// The user's own layoutCss wins; otherwise the first role's value is used, and
					// a user with no roles is rejected with 402 before any further fields are
					// added.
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
							code = 402;
							msg = "AuthorizeFailed";
							res.put("x-response-code", code);
							res.put("x-response-msg", msg);
							return;
						}
						
						
					}
					res.put("layoutCss", layoutCss);
					Object deep = req.get("deep");
					// A missing "deep" entry counts as true.
					res.put("body", getAppConf(user,(deep ==null || (boolean)deep), ctx));
				}
				
			}
			else{
				code = 501;
				msg = "WrongPassword";
			}
		}
		res.put("x-response-code", code);
		res.put("x-response-msg", msg);
	}

}
