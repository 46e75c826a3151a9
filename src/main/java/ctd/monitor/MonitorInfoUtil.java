/*
 * Builds a snapshot of this node for monitoring: domain, local address, used heap, live thread
 * count, online users, and the services whose slowest call exceeds the service warning level.
 * Warning levels are reloaded from the active store on every call before the services are
 * filtered, so a threshold saved by another node applies here without a restart. The SQL, pool,
 * connection and data source lists are always empty.
 */
package ctd.monitor;

import ctd.listner.OnlineListner;
import ctd.monitor.entity.MonitorInfoBean;
import ctd.monitor.entity.WarnningLevelBean;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.NetUtils;
import ctd.util.collect.ServiceInfoCollector;
import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 采集本节点当前的监控数据
 */
public class MonitorInfoUtil {
	private static final Logger logger = LoggerFactory.getLogger(MonitorInfoUtil.class);
	private static final String MONITOR_PATH = "/ssdev/monitor";

	/**
	 * 本节点的监控数据:域名(无域名时为配置域)、IP、内存与线程、在线用户、
	 * 最大执行时间超过预警值(WarnningLevelBean,活动存储开启时取自其/ssdev/monitor)的service。本程序无SQL及连接池统计,其列表为空。
	 */
	public static MonitorInfoBean getCurrentMonitorInfoBean() {
		MonitorInfoBean mib = new MonitorInfoBean();
		String domain = AppContextHolder.getName();
		mib.setDomain(domain == null ? AppContextHolder.CONFIG_SERVER_DOMAIN : domain);
		mib.setIpAddress(NetUtils.getLocalHost());

		Runtime rt = Runtime.getRuntime();
		Map<String, Object> sys = new HashMap<String, Object>();
		// Used memory is the allocated heap minus its free part, in bytes.
		sys.put("usedMemory", rt.totalMemory() - rt.freeMemory());
		sys.put("totalThread", ManagementFactory.getThreadMXBean().getThreadCount());
		mib.setSystemArgsInfo(sys);

		// Copied so that later logins and logouts do not change the snapshot.
		mib.setOnlineInfo(new HashMap<String, Object>(OnlineListner.getUsers()));

		loadWarnningLevel();
		long serLevel = WarnningLevelBean.instance().getSerLevel();
		List<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> s : ServiceInfoCollector.instance().getServiceInfos()) {
			Object max = s.get("maxCostTime");
			// A missing or non-numeric maxCostTime never qualifies, and the test is strict: with a
			// level of 1000, a max of 1000 is left out and 1001 is kept. Each kept entry is
			// copied.
			if (max instanceof Number && ((Number) max).longValue() > serLevel) {
				services.add(new HashMap<String, Object>(s));
			}
		}
		mib.setServiceInfo(services);

		mib.setSQLInfo(new ArrayList<Map<String, Object>>());
		mib.setPoolingConnectionInfo(new ArrayList<Map<String, Object>>());
		mib.setActiveConnectionInfo(new ArrayList<String>());
		mib.setDataSourceInfo(new ArrayList<Map<String, Object>>());
		return mib;
	}

	/**
	 * 活动存储开启时,以monInfo(setWarnningLevel)保存在/ssdev/monitor的预警值设置WarnningLevelBean
	 */
	private static void loadWarnningLevel() {
		// Without the active store the bean keeps whatever levels it already holds.
		if (!AppContextHolder.isZkOpen()) {
			return;
		}
		try {
			ActiveStore store = AppContextHolder.getActiveStore();
			if (store != null && store.isPathExist(MONITOR_PATH)) {
				Map<?, ?> lvl = JSONUtils.parse(new String(store.getData(MONITOR_PATH), StandardCharsets.UTF_8), Map.class);
				// Both sqlLevel and serLevel must be numbers in the stored JSON; only
				// StoreException is caught here, so anything else propagates to the caller.
				WarnningLevelBean.instance().setSqlLevel(((Number) lvl.get("sqlLevel")).longValue());
				WarnningLevelBean.instance().setSerLevel(((Number) lvl.get("serLevel")).longValue());
			}
		} catch (StoreException e) {
			logger.error("load warnning level failed.", e);
		}
	}
}
