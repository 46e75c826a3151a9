package ctd.config.support;

/**
 * 配置变更指令
 *
 */
public class WatcherCommands {
    /** 重新加载业务数据 **/
    public static final int CMD_RELOAD = 0;
    /** (业务系统中)修订配置文件 **/
    public static final int CMD_PROPERTRIES_UPDATE = 1;
    /** (业务系统中)更新配置项 **/
    public static final int CMD_ITEM_UPDATE = 2;
    /** (业务系统中)删除配置项 **/
    public static final int CMD_ITEM_REMOVE = 3;
    /** 重置 **/
    public static final int CMD_RESET = 9;
}
