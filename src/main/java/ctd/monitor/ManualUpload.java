/*
 * Builds a snapshot of the current monitoring data and stores it in the in-process holder whenever
 * called.
 */
package ctd.monitor;

import ctd.monitor.entity.MonitorInfoBean;
import ctd.monitor.entity.MonitorInfoHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 手动向后台上传数据的工具类
 * 
 *
 */
public class ManualUpload {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManualUpload.class);

    /*
     * 上传所有监控数据
     * 
     */
    public static void uploadAll() {
        MonitorInfoBean mib = MonitorInfoUtil.getCurrentMonitorInfoBean();
        // Stored under the key domain@ip; if either part is empty it is dropped with an error log.
        MonitorInfoHolder.setMonitorInfo(mib);
    }

}
