/*
 * A scheduled task that, on each run, either caches a fresh monitor snapshot in MonitorInfoHolder
 * or has the injected store upload all monitor data. It caches when there is no app name, the app
 * is the config server, or ZooKeeper is closed; otherwise uploading needs setStore to have been
 * called.
 */
package ctd.monitor;

import ctd.monitor.entity.MonitorInfoBean;
import ctd.monitor.entity.MonitorInfoHolder;
import ctd.monitor.entity.MonitorUploadStore;
import ctd.util.AppContextHolder;
import ctd.util.task.schedule.Task;

import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleUpload extends Task {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleUpload.class);

    private MonitorUploadStore store;
    /**
     * Set after the first missing-store error so later runs without a store stay silent.
     */
    private AtomicBoolean warned = new AtomicBoolean(false);

    public void setStore(MonitorUploadStore store) {
        this.store = store;
    }

    @Override
    protected void executeInternal(JobExecutionContext jeCtx) throws JobExecutionException {
        String domainName = AppContextHolder.getName();

        // No uploadable domain or ZooKeeper closed: only keep the current monitor info locally
        if (domainName == null || AppContextHolder.isConfigServer(domainName) || !AppContextHolder.isZkOpen()) {
            MonitorInfoBean mib = MonitorInfoUtil.getCurrentMonitorInfoBean();
            MonitorInfoHolder.setMonitorInfo(mib);
            return;
        }
        // With no store nothing is uploaded, but the run still completes without throwing.
        if (store != null)
            store.uploadAll();
        else{
            if(!warned.get()){
                LOGGER.error("Monitor info upload error,have no MonitorUploadStore!");
                warned.set(true);
            }
        }
    }
}
