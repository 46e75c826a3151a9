/*
 * Implements a login lockout. Failed logins are counted per user id in AccessSecurityStore, and
 * AccessForbidden uses that count and the time of the last failure to decide whether the user is
 * blocked. The limits are reloaded from the accessSecurity dictionary on every check. setErrorLog,
 * setSuccessLog and setLogoutLog build log maps for the caller; the failure and success versions
 * also update or clear the stored record.
 */
package ctd.account.access;

import ctd.account.AccountCenter;
import ctd.account.UserRoleToken;
import ctd.accredit.User;
import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.util.AppContextHolder;
import ctd.util.S;

import java.util.HashMap;

public class AccessLogController {
	//允许最大错误次数
	private static int count=3;
	//错误次数统计的时间窗口
    private static long logonTime=10*60*1000;//10分钟
	//禁止访问30分钟
	private static long forbidTime=30*60*1000;//30分钟
	//读取字典
	private static void init() {
		String domain = AppContextHolder.getName();
		String dicId = "accessSecurity";
		// Dictionary items are in minutes; on ControllerException the previous limits stay in
		// force, which start as 3 tries, 10 minutes and 30 minutes.
		try {
			Dictionary dic = DictionaryController.instance().get(dicId);
			count = Integer.parseInt(dic.getItem("count").getText().trim());
			int lt = Integer.parseInt(dic.getItem("logonTime").getText().trim());
			int ft = Integer.parseInt(dic.getItem("forbidTime").getText().trim());
			logonTime = lt * 60 * 1000;
			forbidTime = ft * 60 * 1000;
			}catch(ControllerException e){}
	}
	
	//检验错误次数是否超过设定
	private static boolean isLimit(String uid){
		int n=AccessSecurityStore.instance().getAccessCount(uid);
		if(n>=count){
			return true;
		}
		return false;
	}
	/**
	 *true禁止访问时false允许访问
	 * **/
	public static boolean AccessForbidden(String uid){
		init();
		//获取访问记录时间
		long l=AccessSecurityStore.instance().getAccessTime(uid);
		long sum =System.currentTimeMillis()-l;
		//超过禁止访问时间，可以访问并且从store移除
		if(sum>=forbidTime){
			AccessSecurityStore.instance().remove(uid);
			return false;
		}
		//次数超过限制，且还未到禁止访问时间，所以不能访问
		if(isLimit(uid)){
			return true;
		}
		//次数不超限制，且已经超过允许访问时间，可以访问且重置store
		if(sum>=logonTime){
			AccessSecurityStore.instance().remove(uid);
		}
		return false;
	}
	
	public static String getForbidTime(){
    	// Reports the last loaded forbid window in whole minutes, e.g. 1800000 ms gives "30".
    	String min=String.valueOf(forbidTime/(60*1000L));
    	return min;
    }
	
	public static HashMap<String, String> setErrorLog(User user,String IP) {
		HashMap<String, String> logData = new HashMap<String, String>();
		logData.put("userId", user.getId());
		logData.put("userName", user.getName());
		logData.put("ipaddress", IP);
		logData.put("macaddress", "");
		logData.put("status", "2");
		// Every error log (status "2") also counts one failure against the user id.
		AccessSecurityStore.instance().registry(user.getId());
		return logData;
	}
	public static HashMap<String, String> setSuccessLog(User user, int urt,String IP) {
		HashMap<String, String> logData = new HashMap<String, String>();
		logData.put("userId", user.getId());
		logData.put("userName", user.getName());
		logData.put("ipaddress", IP);
		logData.put("macaddress", "");
		logData.put("status", "0");
		UserRoleToken token = user.getUserRoleToken(urt);
		logData.put("roleId",token.getRoleId());
		logData.put("manageUnitId",token.getManageUnitId());
		logData.put("domain",token.getDomain());
		// A successful login (status "0") removes the failure record, so counting starts over.
		AccessSecurityStore.instance().remove(user.getId());
		return logData;
	}
	public static HashMap<String, String> setLogoutLog(String uid,Integer urt,String IP) {
		HashMap<String, String> logData = new HashMap<String, String>();
		// An empty uid or a null urt returns an empty map; a failed user lookup leaves only userId
		// and status "1".
		if(S.isEmpty(uid))return logData;
		if(urt==null)return logData;
		logData.put("userId", uid);
		logData.put("status", "1");
		try {
			User user = AccountCenter.getUser(uid);
			UserRoleToken token = user.getUserRoleToken(urt);
			if (token != null) {
				logData.put("userName", token.getUserName());
				logData.put("roleId", token.getRoleId());
				logData.put("manageUnitId", token.getManageUnitId());
				logData.put("domain", token.getDomain());
				logData.put("ipaddress", IP);
				logData.put("macaddress", "");
			}
		} catch (ControllerException e) {
		}
		return logData;
	}
}
