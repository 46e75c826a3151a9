/*
 * Keeps short series of online-user count, memory and thread count, each keyed by sample time in
 * insertion order. Every add first trims its own series through processMap and then appends the
 * new point, so the three series are trimmed independently. Getters return the live synchronized
 * maps rather than copies.
 */
package ctd.monitor.entity;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class DayCycleDataBean {
    /**
     * 在线人数列表
     */
    private Map<Date, Integer> onlines = Collections.synchronizedMap(new LinkedHashMap<Date, Integer>());

    /**
     * 内存大小列表
     */
    private Map<Date, Long> memory = Collections.synchronizedMap(new LinkedHashMap<Date, Long>());

    /**
     * 线程数列表
     */
    private Map<Date, Integer> threads = Collections.synchronizedMap(new LinkedHashMap<Date, Integer>());

    /**
     * 对缓存的整个Map进行控制，每个Map保存的条数超过20个，或者跨天，
     * 清空整个Map重新计数
     * 
     * @param date
     * @param map
     */
    private void processMap(Date date, Map<Date, ?> map) {
        // 如果数据保留条数过大则清空，丢弃
        int size = map.size();
        // A series with more than 20 entries is cleared, so it never holds more than 21: at 21
        // entries the next add clears it and then inserts one.
        if (size > 20) {
            map.clear();
        }

        size = map.size();
        if (size > 0) {
            // This is the newest key by insertion order; if the new sample's hour of day is lower,
            // for example 23 followed by 0, the series starts over.
            Date oldDate = (Date) (map.keySet().toArray()[map.size() - 1]);

            Calendar c1 = new GregorianCalendar();
            c1.setTime(oldDate);

            Calendar c2 = new GregorianCalendar();
            c2.setTime(date);

            /* 清除跨天的缓存数据 */
            if (c2.get(Calendar.HOUR_OF_DAY) < c1.get(Calendar.HOUR_OF_DAY)) {
                map.clear();
            }
        }
    }

    public void addOnlines(Date date, Integer number) {
        processMap(date, onlines);
        onlines.put(date, number);
    }

    public void addMemory(Date date, Long number) {
        processMap(date, memory);
        memory.put(date, number);
    }

    public void addThreads(Date date, Integer number) {
        processMap(date, threads);
        threads.put(date, number);
    }

    public Map<Date, Integer> getOnlines() {
        return onlines;
    }

    public Map<Date, Long> getMemory() {
        return memory;
    }

    public Map<Date, Integer> getThreads() {
        return threads;
    }

}
