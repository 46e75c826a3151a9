/*
 * Static helpers that build and split composite keys: "=" joins a uid to a role and "@" joins a
 * management unit to a role. Each method returns null for a null or empty input.
 */
package ctd.accredit;

import org.apache.commons.lang.StringUtils;

public class UserFormat {
	public static final String BEF_SIGN = "="; //uid和roleId之间的符号
	public static final String AFT_SIGN = "@"; //roleId和manageUnit之间的符号
	
	public static String getUid(String id){
		if(!StringUtils.isEmpty(id)){
			// With no "=" present the whole id is returned, so "u1" gives "u1".
			return StringUtils.substringBefore(id, BEF_SIGN);
		}
		return null;
	}
	
	public static String getManageUnitId(String id){
		if(!StringUtils.isEmpty(id)){
			return StringUtils.substringBefore(id, AFT_SIGN);
		}
		return null;
	}
	
	public static String getRoleId(String id){
		if(!StringUtils.isEmpty(id)){
			// "u01@admin" gives "admin"; "admin" has no "@", so the id comes back unchanged.
			String temp = StringUtils.substringAfter(id, AFT_SIGN);
			if(StringUtils.isEmpty(temp)){
				return id;
			}
			return temp;
		}
		return null;
	}
	
	public static String convertToUidRole(String uid,String role){
		if(!StringUtils.isEmpty(uid)&&!StringUtils.isEmpty(role)){
			return uid+BEF_SIGN+role;
		}
		return null;
	}
	
	public static String getManageRole(String rid){
		if(!StringUtils.isEmpty(rid)){
			// "u1=u01@admin" gives "u01@admin"; with no "=" the result is "".
			return StringUtils.substringAfter(rid, BEF_SIGN);
		}
		return null;
	}
	
	public static String convertToManageRole(String unit,String role){
		if(!StringUtils.isEmpty(unit)&&!StringUtils.isEmpty(role)){
			return unit+AFT_SIGN+role;
		}
		return null;
	}
}
