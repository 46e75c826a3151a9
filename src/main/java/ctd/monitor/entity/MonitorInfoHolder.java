/*
 * Process-wide cache of the latest monitoring snapshot per node, plus a short history of key
 * metrics, both keyed by domain and IP joined with @. setMonitorInfo replaces the snapshot and
 * appends one sample of online count, used memory and thread count to that node's
 * DayCycleDataBean. The getters look up by the same key and return null for empty arguments or
 * unknown nodes.
 */
package ctd.monitor.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监控信息保持对象
 * 
 *
 */
public class MonitorInfoHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorInfoHolder.class);

    private final static String CONNECT_CHAR = "@";

    /**
     * 监控原始数据信息
     */
    private static Map<String, MonitorInfoBean> infos = new HashMap<String, MonitorInfoBean>();

    /**
     * 监控N天循环信息
     */
    private static Map<String, DayCycleDataBean> cycle = new HashMap<String, DayCycleDataBean>();

    /**
     * 依据域名和IP地址取得指定的监控信息
     * 
     * @param domain
     * @param ipAddress
     * @return MonitorInfoBean
     */
    public static MonitorInfoBean getMonitorInfo(String domain, String ipAddress) {
        if (StringUtils.isEmpty(domain) || StringUtils.isEmpty(ipAddress)) {
            return null;
        }
        return infos.get(domain + CONNECT_CHAR + ipAddress);
    }

    /**
     * 设置监控信息到本地缓存
     * 
     * @param mib
     */
    public static void setMonitorInfo(MonitorInfoBean mib) {
        // A null bean throws here; an empty domain or IP is logged and the method returns without
        // touching either map.
        if (StringUtils.isEmpty(mib.getDomain()) || StringUtils.isEmpty(mib.getIpAddress())) {
            LOGGER.error("MonitorInfoBean losing domain or ipAddress while uploading info.");
            return;
        }
        // For example, domain a and IP b give the key a@b, the same key the getters build.
        String key = mib.getDomain() + CONNECT_CHAR + mib.getIpAddress();
        infos.put(key, mib);
        /* 保存N天的数据到缓存内 */
        saveCycleData(key, mib);
    }

    private static void saveCycleData(String key, MonitorInfoBean mib) {
        DayCycleDataBean dcdb = cycle.get(key);
        if (dcdb == null) {
            dcdb = new DayCycleDataBean();
        }
        Date date = new Date();

        // The put runs before the adds, so a new history bean is registered even if a cast below
        // throws.
        cycle.put(key, dcdb);

        // Needs non-null onlineInfo and systemArgsInfo; usedMemory must be a Long and totalThread
        // an Integer, or the casts throw ClassCastException.
        dcdb.addOnlines(date, mib.getOnlineInfo().size());
        dcdb.addMemory(date, (Long) mib.getSystemArgsInfo().get("usedMemory"));
        dcdb.addThreads(date, (Integer) mib.getSystemArgsInfo().get("totalThread"));

    }

    /**
     * 依据域名和IP地址取得指定监控信息的N天循环信息
     * 
     * @param domain
     * @param ipAddress
     * @return DayCycleDataBean
     */
    public static DayCycleDataBean getDayCycleDataBean(String domain, String ipAddress) {
        if (StringUtils.isEmpty(domain) || StringUtils.isEmpty(ipAddress)) {
            return null;
        }
        return cycle.get(domain + CONNECT_CHAR + ipAddress);
    }

}
