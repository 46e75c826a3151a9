/*
 * Changes the current user's password: the old and new passwords from the request are MD5-hashed,
 * the old hash is checked against the user in the context, and the new hash is written either into
 * the user's XML config file or through DatabaseUserLoader, after which the user is reloaded. The
 * outcome reaches the response as 200 "Success", 500 "OperatorFailed" or 501 "Wrong password".
 */
package ctd.service.core;

import ctd.accredit.DatabaseUserLoader;
import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.util.CodeTool;
import ctd.util.MD5StringUtil;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class PasswordChanger implements Service{

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) {
		String psw = MD5StringUtil.MD5Encode((String)req.get("psw"));
		String newPsw = MD5StringUtil.MD5Encode((String)req.get("newPsw"));
		String msg = "Success";
		int code = 200;
		User user = (User)ctx.get("user.instance");
		// The current time is the new version, written as the version attribute and, for
		// file-managed users, as the file's modification time.
		long version = System.currentTimeMillis();
		if(user.validatePassword(psw)){	
			String userId = user.getId();
			//判断用户是否由配置文件管理
			String filename = UsersController.instance().getConfigFilename(userId);
			if(filename != null){
				File file = new File(filename);
				Document configDoc = UsersController.instance().getConfigDoc(userId);
				Element root = configDoc.getRootElement();
				root.addAttribute("password", newPsw);
				root.addAttribute("version", String.valueOf(version));
				XMLHelper.putDocument(file, configDoc);
				file.setLastModified(version);
				UsersController.instance().reload(userId);
			}
			else{
				// Database users get the new hash and version through resetPassword; a false
				// result yields code 500.
				boolean reset = DatabaseUserLoader.resetPassword(userId,newPsw,String.valueOf(version));
				if(reset){
					DatabaseUserLoader.getUserDoc(userId);
				}else{
					code = 500;
					msg = "OperatorFailed";
				} 					
			}
		    UsersController.instance().reload(userId);

		}else{
			code = 501;
			msg = "Wrong password";
		}
		CodeTool.setCodeToResponse(res, code, msg);
	}

}
