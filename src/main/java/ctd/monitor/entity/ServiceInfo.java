/*
 * Running timing statistics for one service id: call count, total, max, min, average and last
 * cost. add folds in a single call, merge folds in another ServiceInfo's totals, and toMap exports
 * the visible figures as a new map.
 */
package ctd.monitor.entity;

import java.util.HashMap;

/**
 * 服务、事务相关信息
 * 
 *
 */
public class ServiceInfo {

    public ServiceInfo(String serviceId) {
        id = serviceId;
    }

    public ServiceInfo merge(ServiceInfo s) {
        totalFrequence += s.getTotalFrequence();
        totalCostTime += s.getTotalCostTime();
        // Integer division on the combined totals: 2 calls totalling 100 merged with 3 calls
        // totalling 200 give 5 calls, 300 in total and an average of 60.
        this.avgCostTime = totalCostTime / totalFrequence;

        // Max and min keep the wider of the two values; lastCostTime is left as it was.
        if (maxCostTime < s.getMaxCostTime()) {
            maxCostTime = s.getMaxCostTime();
        }
        if (minCostTime > s.getMinCostTime()) {
            minCostTime = s.getMinCostTime();
        }
        return this;
    }

    public void add(long currentCostTime) {
        lastCostTime = currentCostTime;
        totalFrequence++;
        totalCostTime += currentCostTime;
        // The average is truncated: calls of 3, 3 and 4 give a total of 10, a count of 3 and an
        // average of 3.
        avgCostTime = totalCostTime / totalFrequence;
        if (currentCostTime > maxCostTime) {
            maxCostTime = currentCostTime;
        }
        // A min of 0 counts as no call seen yet, so the first cost sets it; for example 30 then 10
        // leaves a min of 10.
        if (minCostTime == 0) {
            minCostTime = currentCostTime;
        } else if (currentCostTime < minCostTime) {
            minCostTime = currentCostTime;
        }
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", this.id);
        // totalCostTime is not exported; it reaches the map only through the derived average.
        map.put("totalFrequence", this.totalFrequence);
        map.put("maxCostTime", this.maxCostTime);
        map.put("minCostTime", this.minCostTime);
        map.put("avgCostTime", this.avgCostTime);
        map.put("lastCostTime", this.lastCostTime);
        return map;
    }

    // 各项property get/set
    public String getId() {
        return id;
    }

    public int getTotalFrequence() {
        return totalFrequence;
    }

    public long getTotalCostTime() {
        return totalCostTime;
    }

    public long getMaxCostTime() {
        return maxCostTime;
    }

    public long getMinCostTime() {
        return minCostTime;
    }

    public long getAvgCostTime() {
        return avgCostTime;
    }

    public long getLastCostTime() {
        return lastCostTime;
    }

    /**
     * The setters write fields directly without recomputing the average, so callers must keep the
     * figures consistent themselves.
     */
    public void setLastCostTime(long lastCostTime) {
        this.lastCostTime = lastCostTime;
    }

    public void setTotalFrequence(int totalFrequence) {
        this.totalFrequence = totalFrequence;
    }

    public void setTotalCostTime(long totalCostTime) {
        this.totalCostTime = totalCostTime;
    }

    public void setMaxCostTime(long maxCostTime) {
        this.maxCostTime = maxCostTime;
    }

    public void setMinCostTime(long minCostTime) {
        this.minCostTime = minCostTime;
    }

    public void setAvgCostTime(long avgCostTime) {
        this.avgCostTime = avgCostTime;
    }

    /**
     * 服务、事务的标识
     */
    private String id;

    /**
     * 服务调用总次数
     */
    private int totalFrequence;

    /**
     * 服务调用总花费时间
     */
    private long totalCostTime;

    /**
     * 服务调用最大花费时间
     */
    private long maxCostTime;

    /**
     * 服务调用最小花费时间
     */
    private long minCostTime;

    /**
     * 服务调用平均花费时间
     */
    private long avgCostTime;

    /**
     * 最近一次调用花费时间
     */
    private long lastCostTime;

}
