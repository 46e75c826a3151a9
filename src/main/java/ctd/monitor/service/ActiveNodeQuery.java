/*
 * Lists server nodes, each as a row of domain, domain_text, ip and busy-or-normal status, under
 * the response body. Without an application name it reports only the local host under the config
 * server domain. Otherwise it walks the active store tree of domains and their node names. Each
 * row's status comes from isBusy, which reads the shared MonitorInfoHolder.
 */
package ctd.monitor.service;

import ctd.dictionary.Dictionaries;
import ctd.monitor.entity.MonitorInfoBean;
import ctd.monitor.entity.MonitorInfoHolder;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.util.AppContextHolder;
import ctd.util.NetUtils;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.store.ActiveStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zookeeper的查询可活动节点服务
 * 
 */
public class ActiveNodeQuery extends DBService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ActiveNodeQuery.class);

	private static final String STATUS_NORNAL = "normal";

	private static final String STATUS_BUSY = "busy";

	/**
	 * ZK可活动节点查询
	 * 
	 */
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		ActiveStore store = null;
		try {
			List<Map<String, String>> body = new ArrayList<Map<String, String>>();

			// No application name: one row for this machine, where domain_text and ip both hold
			// the local host value.
			if (AppContextHolder.getName() == null) {
				Map<String, String> r = new HashMap<String, String>();
				String dm = AppContextHolder.CONFIG_SERVER_DOMAIN;
				String sn = NetUtils.getLocalHost();
				r.put("domain", dm);
				r.put("domain_text", sn);
				r.put("ip", sn);
				r.put("status", isBusy(dm, sn, ctx)?STATUS_BUSY:STATUS_NORNAL);
				body.add(r);
			} else {
				store = AppContextHolder.getActiveStore();
				// 直接从store当中查域
				String domain = (String) req.get("domain");

				// 躲开chost中的container找host
				for (String dm : store.getChildren("/ssdev/serverNodes")) {
					// 找container加判断
					for (String sn : store.getChildren(StringUtils.join(new String[] { "/ssdev/serverNodes", "/", dm }))) {

						// An empty or missing requested domain keeps every domain; the check sits
						// in the inner loop, so children of skipped domains are still read.
						if (!StringUtils.isEmpty(domain) && !domain.equals(dm)) {
							continue;
						}
						// 过滤掉container
						if (Dictionaries.instance().getDic("domain").getItem(dm) != null) {
							Map<String, String> r = new HashMap<String, String>();
							r.put("domain", dm);
							r.put("domain_text", Dictionaries.instance().getDic("domain").getText(dm));
							// The same value derived from the node name fills the ip field and
							// keys the busy lookup, so the two stay in step.
							r.put("ip", S.substringBefore(sn, "-"));
							r.put("status", isBusy(dm, S.substringBefore(sn, "-"), ctx)?STATUS_BUSY:STATUS_NORNAL);
							body.add(r);
						}
					}
				}
			}
			res.put("body", body);
		} catch (Exception e) {
			// A failure leaves body unset and reports code 500.
			LOGGER.error("can not get store", e);
			res.put("code", 500);
		}
	}

	/**
	 * 监控忙碌状态
	 * 
	 * @param domainId
	 * @param ipAddress
	 * @param ctx
	 * @return
	 */
	private boolean isBusy(String domainId, String ipAddress, Context ctx) {
		// Busy means the held info for this domain and ip has at least one SQL or service entry;
		// no info counts as normal.
		MonitorInfoBean mib = MonitorInfoHolder.getMonitorInfo(domainId, ipAddress);
		if (null != mib) {
			if (mib.getSQLInfo().size() > 0 || mib.getServiceInfo().size() > 0) {
				return true;
			}
		}
		return false;
	}
}
