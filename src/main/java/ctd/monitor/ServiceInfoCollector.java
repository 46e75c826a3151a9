/*
 * Accumulates per-service call timings in one shared collector and exposes them as a list of maps
 * for the monitoring bean. Callers reach the shared collector through instance(), which creates it
 * on first use; add() folds each cost into one running ServiceInfo per service id in the total
 * map. Day and month maps keyed by formatted date strings sit alongside and are filled through a
 * two-level lookup that creates the inner map and entry on demand. add() writes only to the total
 * map, and getServiceInfos() reads that same map.
 */
package ctd.monitor;

import ctd.monitor.entity.ServiceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务相关信息收集器
 * 
 *
 */
public class ServiceInfoCollector {

    /**
     * 所有service的相关信息
     */
    private HashMap<String, ServiceInfo> serviceInfos = new HashMap<String, ServiceInfo>();

    /**
     * 所有按天统计的service的相关信息
     */
    private HashMap<String, HashMap<String, ServiceInfo>> diaryServiceInfos = new HashMap<String, HashMap<String, ServiceInfo>>();

    /**
     * 所有按月统计的service的相关信息
     */
    private HashMap<String, HashMap<String, ServiceInfo>> monthServiceInfos = new HashMap<String, HashMap<String, ServiceInfo>>();

    private static ServiceInfoCollector sic;

    /**
     * 获取单例
     * 
     * @return ServiceInfoCollector
     */
    public static ServiceInfoCollector instance() {
        // Created on the first call; every later call returns that same collector.
        if (sic == null) {
            sic = new ServiceInfoCollector();
        }
        return sic;
    }

    /**
     * 添加service的响应时间
     * 
     * @param serviceId
     * @param timeCost
     * @param date
     */
    public void add(String serviceId, long timeCost, Date date) {
        addToTotal(serviceId, timeCost, date);
    }

    private void addToTotal(String serviceId, long timeCost, Date date) {
        ServiceInfo si = addOrUpdateServiceInfoInMap(serviceId, serviceInfos);
        si.add(timeCost);
    }

    private void addToDiary(String serviceId, long timeCost, Date date) {
        // Each calendar day gets its own inner map keyed by service id, so calls on one day share
        // a bucket.
        String dt = new SimpleDateFormat("yyyy-MM-dd").format(date);
        ServiceInfo si = addOrUpdateServiceInfoMapInMap(dt, serviceId, diaryServiceInfos);
        si.add(timeCost);
    }

    private void addToMonth(String serviceId, long timeCost, Date date) {
        String dt = new SimpleDateFormat("yyyy-MM").format(date);
        ServiceInfo si = addOrUpdateServiceInfoMapInMap(dt, serviceId, monthServiceInfos);
        si.add(timeCost);
    }

    private ServiceInfo addOrUpdateServiceInfoInMap(String serviceId,
            HashMap<String, ServiceInfo> map) {
        // Get-or-create: the first time an id is seen, a fresh zeroed ServiceInfo is inserted, so
        // callers always get a live entry to update in place.
        ServiceInfo si = map.get(serviceId);
        if (si == null) {
            si = new ServiceInfo(serviceId);
            map.put(serviceId, si);
        }
        return si;
    }

    private ServiceInfo addOrUpdateServiceInfoMapInMap(String date, String serviceId,
            HashMap<String, HashMap<String, ServiceInfo>> map) {
        // Creates the per-date inner map on first use, then reuses the single-level get-or-create
        // for the service entry.
        HashMap<String, ServiceInfo> m = map.get(date);
        if (m == null) {
            m = new HashMap<String, ServiceInfo>();
            map.put(date, m);
        }
        return addOrUpdateServiceInfoInMap(serviceId, m);
    }

    /**
     * 获取自监控service信息
     * 
     * @return List<Map<String,Object>>
     */
    public List<Map<String, Object>> getServiceInfos() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Each entry becomes a new map through toMap, so the returned list is a snapshot the
        // caller can change without touching the counters.
        for (ServiceInfo si : serviceInfos.values()) {
            list.add(si.toMap());
        }
        return list;
    }
}
