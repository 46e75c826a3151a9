/*
 * Serializable snapshot of one node's monitoring data, identified by domain and IP address, with
 * each section held as plain maps, lists or strings that the setters store by reference.
 */
package ctd.monitor.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 监控数据Bean对象
 * 
 *
 */
public class MonitorInfoBean implements Serializable {

    /**
     * A fixed value keeps serialized beans readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -5283640781407014787L;

    /**
     * 系统参数相关信息
     */
    private Map<String, Object> systemArgsInfo;

    /**
     * 在线用户相关信息
     */
    private Map<String, Object> onlineInfo;

    /**
     * 系统服务、事务相关信息
     */
    private List<Map<String, Object>> serviceInfo;

    /**
     * 池中的连接相关信息
     */
    private List<Map<String, Object>> poolingConnectionInfo;

    /**
     * 当前处于活动状态连接的相关信息
     */
    private List<String> activeConnectionInfo;

    /**
     * Slow Query SQL 相关信息
     */
    private List<Map<String, Object>> SQLInfo;

    /**
     * DataSource相关信息
     */
    private List<Map<String, Object>> dataSourceInfo;

    /**
     * 域名
     */
    private String domain;

    /**
     * IP地址
     */
    private String ipAddress;

    /**
     * MonitorInfoHolder reads usedMemory from this map as a Long and totalThread as an Integer, so
     * those values must have exactly those types.
     */
    public Map<String, Object> getSystemArgsInfo() {
        return systemArgsInfo;
    }

    public void setSystemArgsInfo(Map<String, Object> systemArgsInfo) {
        this.systemArgsInfo = systemArgsInfo;
    }

    /**
     * Only the size of this map goes into the stored history of online users.
     */
    public Map<String, Object> getOnlineInfo() {
        return onlineInfo;
    }

    public void setOnlineInfo(Map<String, Object> onlineInfo) {
        this.onlineInfo = onlineInfo;
    }

    public List<Map<String, Object>> getServiceInfo() {
        return serviceInfo;
    }

    /**
     * The caller's list is stored by reference, so later changes to it show up through this bean.
     */
    public void setServiceInfo(List<Map<String, Object>> serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public List<Map<String, Object>> getPoolingConnectionInfo() {
        return poolingConnectionInfo;
    }

    public void setPoolingConnectionInfo(List<Map<String, Object>> poolingConnectionInfo) {
        this.poolingConnectionInfo = poolingConnectionInfo;
    }

    public List<String> getActiveConnectionInfo() {
        return activeConnectionInfo;
    }

    public void setActiveConnectionInfo(List<String> activeConnectionInfo) {
        this.activeConnectionInfo = activeConnectionInfo;
    }

    public List<Map<String, Object>> getSQLInfo() {
        return SQLInfo;
    }

    public void setSQLInfo(List<Map<String, Object>> sQLInfo) {
        SQLInfo = sQLInfo;
    }

    public List<Map<String, Object>> getDataSourceInfo() {
        return dataSourceInfo;
    }

    public void setDataSourceInfo(List<Map<String, Object>> dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Domain and ipAddress together form the holder's cache key; both must be non-empty or
     * setMonitorInfo drops the bean.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

}
