/*
 * Serves the current user's account settings: listing the user's other roles in active domains,
 * returning one role token as a plain map, and changing the password. Each method reads
 * UserRoleToken.getCurrent() and looks up the User through AccountCenter. Passwords are compared
 * and stored as MD5 hashes.
 */
package ctd.service.home;

import ctd.account.AccountCenter;
import ctd.account.UserRoleToken;
import ctd.accredit.User;
import ctd.controller.exception.ControllerException;
import ctd.dao.exception.DAOException;
import ctd.domain.DomainBean;
import ctd.util.DomainUtil;
import ctd.service.configure.UserUtilService;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.MD5StringUtil;
import ctd.util.annotation.RpcService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SettingService.class);
	
	/**
	 * Returns the user's role tokens other than the current one, keeping only tokens whose domain
	 * is active. If the active-domain map is null, the list is empty. A record that fails to build
	 * is logged and skipped rather than aborting the list.
	 */
	public List<Map<String, Object>> loadRoles() throws ControllerException{
		List<Map<String, Object>> ls = new ArrayList<Map<String,Object>>();
		UserRoleToken token = UserRoleToken.getCurrent();		
		if(token!=null){
			Map<String, DomainBean> active = findActiveDomains();	
			User user = AccountCenter.getUser(token.getUserId());
			Collection<UserRoleToken> roles = user.getUserRoleTokens();
			for(UserRoleToken t :roles){
				if(active!=null&&active.containsKey(t.getDomain())&& t.getId()!=token.getId()){
					try{
						HashMap<String, Object> rec = new HashMap<String, Object>();
						rec.put("id", t.getId());
						rec.put("deptTitle", t.getManageUnitName());
						rec.put("roleTitle", t.getRoleName());
						rec.put("iconCls", "role");
						ls.add(rec);
					}catch(Exception e){
						LOGGER.error("loadRoles : {}",e.getMessage());
					}
				}
			}
		}
		return ls;
	}
	
	/**
	 * Turns the user's token with id urt into a plain map by serializing it to JSON and parsing it
	 * back. The map is empty when there is no current user.
	 */
	public HashMap<String, Object> loadUsertoken(int urt) throws ControllerException{
		HashMap<String, Object> rec = new HashMap<String, Object>();
		UserRoleToken token = UserRoleToken.getCurrent();		
		if(token!=null){	
			User user = AccountCenter.getUser(token.getUserId());
			UserRoleToken t = user.getUserRoleToken(urt);
			rec = (HashMap<String, Object>)JSONUtils.parse(JSONUtils.toString(t),HashMap.class);
		}
		return rec;
	}
	
	/**
	 * A config server reads the active domains locally, and any other node fetches them remotely.
	 */
	private Map<String, DomainBean> findActiveDomains() {
		if(AppContextHolder.isConfigServer()){
			return DomainUtil.findActiveDomainBeans();
		}else{
			return DomainUtil.remoteActiveDomains();
		}
	}
	
	
	/**
	 * Both passwords are hashed before any check, and the old hash is checked against the stored
	 * one. The return codes are 200 for success or when there is no current user, 501 when the old
	 * password does not match, and 500 when the profile update reports failure. Any exception is
	 * rethrown as a DAOException.
	 */
	@RpcService
	public int changePassWord(Map<String, Object>req) throws DAOException{
		String psw = MD5StringUtil.MD5Encode((String)req.get("psw"));
		String newPsw = MD5StringUtil.MD5Encode((String)req.get("newPsw"));
		int code = 200;
		try{
			UserRoleToken token = UserRoleToken.getCurrent();
			if(token != null){
				String uid = token.getUserId();
				User user = AccountCenter.getUser(uid);
				if(user.validatePassword(psw)){
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("id", uid);
					data.put("password", newPsw);
					boolean flag = UserUtilService.updateUserProfile(data);					
					if(!flag)
						code = 500;
				}else{
					code = 501;
				}
			}
			return code;
		}catch(Exception e){
			throw new DAOException(DAOException.SESSION_ACQUIRE_FALIED,e.getMessage());
		}
	}
	
}
