/*
 * Sends a reload command on the dataSetXSDUpdate watch channel for one data set, keyed as
 * version.customIdentify: version "1" and identifier "x" give "1.x".
 */
package ctd.metadata.element;

import ctd.controller.watcher.WatchHelper;
import ctd.controller.watcher.WatcherCommands;

/**
 * 数据集的变动:通知各节点重新生成该数据集(标准版本.自定义标识)的XSD
 */
public class DataSetCatalogSave {
	public static final String XSD = "dataSetXSDUpdate";

	public static void sendReloadXSDMessage(String customIdentify, String version) {
		WatchHelper.send(XSD, version + "." + customIdentify, WatcherCommands.CMD_RELOAD);
	}
}
