/*
 * Integer command codes carried under "cmd" in watcher messages and switched on by
 * ConfigurableWatcher.
 */
package ctd.controller.watcher;

public class WatcherCommands {
	public static final int CMD_RELOAD=0;
	public static final int CMD_PROPERTRIES_UPDATE=1;//属性更新
	public static final int CMD_ITEM_UPDATE = 2;
	public static final int CMD_ITEM_REMOVE = 3;
	public static final int CMD_RESET = 9;//重置
}
