/*
 * Holds dictionary ids of the configuration store, including "applist4config" and "applist", the
 * same strings ApplicationConfig.reload uses.
 */
package ctd.configure;

/**
 * 配置库中字典变量值
 *
 */
public class ConfigDicConstants {
	//用户角色
	public static final String ROLE_LIST = "rolelist";
	//组织机构类型
	public static final String UNIT_TYPE = "unitType";
	//功能项子对象
	public static final String Applist4config ="applist4config";
	//功能项子对象
	public static final String Applist ="applist";
	//域角色字典
	public static String DomainRoleDic = "domainRole";
	//域字典
	public static String DomainDic = "domain";
	//职务字典
	public static final String PositionDic = "positionDic";
	//管理单元
	public static final String ManageUnit = "manageUnit";

	/**
	 * Unlike DomainRoleDic and DomainDic, these ids are final.
	 */
	public static final String OrganDic = "organizationDic";


	public static final String OfficeDic = "officeDic";
	
}
