/*
 * Holds string ids passed to dictionary lookups. Some are full dotted ids under
 * platform.reg.dictionary, and others begin with ".@". Every field is public, static and not
 * final, so any class can read or reassign it at runtime.
 */
package ctd.service.configure;

public class ConfigDicConstants {
	
	/**
	 * Values with the ".@" prefix are shorter and lack the platform.reg.dictionary path that the
	 * other ids carry.
	 */
	public static String ROLE_LIST = ".@rolelist";
	public static String ROLELISTALL = "platform.reg.dictionary.rolelist";
	public static String UNIT_TYPE = "platform.reg.dictionary.unitType";
	public static String Applist4unit = ".@applist4Unit";
	public static String Applist4config = ".@applist4config";
	public static String Applist = ".@applist";
	public static String Applist4index = "platform.reg.dictionary.app4Index";
	public static String DomainRoleDic = "platform.reg.dictionary.domainRole";
	public static String DomainDic = "platform.reg.dictionary.domain";
	public static String PositionDic = ".@positionDic";
	public static String ManageUnit = ".@manageUnit";
	public static String OrganDic = "platform.reg.dictionary.organizationDic";
	public static String OfficeDic = "platform.reg.dictionary.officeDic";

}
