/*
 * Directory names under which each kind of configuration data is stored, added to those inherited
 * from StoreConstants.
 */
package ctd.config;

import ctd.net.store.StoreConstants;

/**
 * 配置信息存放的目录常量
 *
 */
public class ConfigStoreConstants extends StoreConstants{
    public static final String APPLICATION_DIR="application";//应用信息目录
    public static final String ROLE_DIR="role";//角色信息目录
    public static final String USER_DIR="user";//用户信息目录
    public static final String DICTIONARY_DIR="dictionary";//字典信息目录
    public static final String SCHEMA_DIR="schema";//Schema信息目录
    public static final String UNIT_DIR="unit";//单位信息目录
	public static final String REPORT_DIR = "report";//报表模板目录
	public static final String PRINT_DIR = "print";//打印模板目录
}
