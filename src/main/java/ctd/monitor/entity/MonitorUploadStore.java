package ctd.monitor.entity;

/**
 * 使用计划任务定时上传监控数据接口
 * 
 *
 */
public interface MonitorUploadStore {

    /**
     * 发送监控数据到目标对象
     * 
     */
    void uploadAll();

}
