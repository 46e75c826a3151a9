package ctd.monitor;

import ctd.listner.OnlineListner;
import ctd.monitor.entity.MonitorInfoBean;
import ctd.monitor.entity.WarnningLevelBean;
import ctd.util.AppContextHolder;
import ctd.util.NetUtils;
import ctd.util.collect.ServiceInfoCollector;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 采集本节点当前的监控数据
 */
public class MonitorInfoUtil {

	/**
	 * 本节点的监控数据:域名(无域名时为配置域)、IP、内存与线程、在线用户、
	 * 最大执行时间超过预警值(WarnningLevelBean)的service。本程序无SQL及连接池统计,其列表为空。
	 */
	public static MonitorInfoBean getCurrentMonitorInfoBean() {
		MonitorInfoBean mib = new MonitorInfoBean();
		String domain = AppContextHolder.getName();
		mib.setDomain(domain == null ? AppContextHolder.CONFIG_SERVER_DOMAIN : domain);
		mib.setIpAddress(NetUtils.getLocalHost());

		Runtime rt = Runtime.getRuntime();
		Map<String, Object> sys = new HashMap<String, Object>();
		sys.put("usedMemory", rt.totalMemory() - rt.freeMemory());
		sys.put("totalThread", ManagementFactory.getThreadMXBean().getThreadCount());
		mib.setSystemArgsInfo(sys);

		mib.setOnlineInfo(new HashMap<String, Object>(OnlineListner.getUsers()));

		long serLevel = WarnningLevelBean.instance().getSerLevel();
		List<Map<String, Object>> services = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> s : ServiceInfoCollector.instance().getServiceInfos()) {
			Object max = s.get("maxCostTime");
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
}
