/*
 * Tracks which domain this node belongs to and keeps a process-wide cache of known domains plus a
 * set of domains with live nodes. init takes the domain from the application context name, falling
 * back to the configuration domain and standalone mode, then fills the cache on a daemon thread.
 * The configuration domain reads domain rows from the database, other domains fetch them over RPC
 * from the configuration domain's domainLoader, and a standalone node caches only itself. Ids may
 * carry a domain prefix before a dot, and the id helpers treat a prefix as a domain only when that
 * domain is already cached.
 */
package ctd.util;

import ctd.domain.DomainBean;
import ctd.domain.monitor.ServerNodeMonitor;
import ctd.net.rpc.Client;
import ctd.net.rpc.exception.RpcException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class DomainUtil implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(DomainUtil.class);

	public static final String EntryName = "SYS_DOMAIN";
	public static final String SIGN = ".";

	// 配置域ID
	public static final String CONFIG_DOMAIN = "configuration";

	// 当前域
	private static String Domain;

	// 是否隔离运行
	private static boolean isAlone = true;

	/**
	 * Domain id to bean; filled by the loader thread and replaced as a whole by asyncDomains.
	 */
	private static final Map<String, DomainBean> cache = new ConcurrentHashMap<String, DomainBean>();

	/**
	 * Domains reported as having live nodes; may include domains that are not in the cache.
	 */
	private static final CopyOnWriteArraySet<String> active = new CopyOnWriteArraySet<String>();

	@Override
	public void run() {
		addCache();
	}

	private static void prepareCache() {
		Thread t = new Thread(new DomainUtil(), "DomainCache");
		// Daemon thread, so the loader does not keep the JVM alive; init returns the domain before
		// the cache is filled.
		t.setDaemon(true);
		t.start();

	}

	public static String init() {
		Domain = AppContextHolder.getName();
		if (StringUtils.isEmpty(Domain)) {// 默认不设定域的情况为配置域
			Domain = CONFIG_DOMAIN;
		} else {
			isAlone = false;
			ServerNodeMonitor.start(new java.util.concurrent.CountDownLatch(0));
		}
		prepareCache();
		return Domain;
	}

	/**
	 * 是否配置域
	 * 
	 * @return
	 */
	public static boolean isConfigDomain() {
		return CONFIG_DOMAIN.equals(Domain);

	}

	public static boolean isConfigDomain(String domain) {
		return CONFIG_DOMAIN.equals(domain);
	}

	/**
	 * 是否当前域的对象
	 * 
	 * @param domain
	 * @return
	 */
	public static boolean isCurrentDomain(String domain) {
		// An empty domain counts as the current one.
		return StringUtils.isEmpty(domain) ? true : Domain.equals(domain);
	}

	public static boolean isContainDomain(String id) {
		// With "hr" cached, "hr.user" yields domain "hr" and id "user"; with "hr" not cached, the
		// whole string is treated as a plain id in the current domain.
		if (StringUtils.contains(id, SIGN)) {
			String domain = StringUtils.substringBefore(id, SIGN);
			if (cache.containsKey(domain)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取业务ID的域名
	 * 
	 * @param id
	 *            业务ID
	 * @return
	 */
	public static String getDomainById(String id) {
		if (isContainDomain(id)) {
			return StringUtils.substringBefore(id, SIGN);
		}

		return Domain;
	}

	/**
	 * 获取业务ID
	 * 
	 * @param id
	 *            带域名的业务ID
	 * @return
	 */
	public static String getId(String id) {
		if (isContainDomain(id)) {
			return StringUtils.substringAfter(id, SIGN);
		}
		return id;
	}

	public static String getIdWithDomain(String id, String domain) {
		if (StringUtils.isEmpty(domain)) {
			domain = Domain;
		}
		// Produces domain + "." + id, e.g. "configuration.role"; an empty domain falls back to the
		// current one.
		return org.apache.commons.lang3.StringUtils.join(new String[] { domain, SIGN, id });
	}

	/**
	 * 获取配置中心带域名的ID
	 * 
	 * @param id
	 * @return
	 */
	public static String getIdWithDomain(String id) {
		// Ids already prefixed with a cached domain are returned as they are rather than prefixed
		// twice.
		if (isContainDomain(id)) {
			return id;
		}

		return getIdWithDomain(id, Domain);
	}

	public static String getIdWithConfigDomain(String id) {
		return getIdWithDomain(id, CONFIG_DOMAIN);
	}

	/**
	 * 是否单机运行
	 * 
	 * @return
	 */
	public static boolean isAlone() {
		return isAlone;
	}

	/**
	 * 添加本地缓存
	 * 
	 * @param domain
	 * @param bean
	 */
	public static synchronized void addDomain(String domain, DomainBean bean) {
		cache.put(domain, bean);
	}
	
	/**
	 * 添加本地缓存
	 * @param domain
	 */
	public static synchronized void addDomain(String domain){
		cache.put(domain, new DomainBean(domain));
	}
	
	/**
	 * 移除本地缓存
	 * @param domain
	 */
	public static synchronized void removeDomain(String domain){
		if (cache.containsKey(domain)){
			cache.remove(domain);
		}
	}

	public static Map<String, DomainBean> getAllDomains() {
		// Returns the live cache map itself, so changes made by callers affect it.
		return cache;
	}

	public static void addActiveDomain(String domain) {
		active.add(domain);
	}

	public static void removeActiveDomain(String domain) {
		if (active.contains(domain)) {
			active.remove(domain);
		}
	}

	public static CopyOnWriteArraySet<String> getActiveDomains() {
		return active;
	}

	/**
	 * 有活节点的已知域
	 */
	public static Map<String, DomainBean> findActiveDomainBeans() {
		// Only active domains that are also cached are returned.
		Map<String, DomainBean> m = new ConcurrentHashMap<String, DomainBean>();
		for (String d : active) {
			if (cache.containsKey(d)) {
				m.put(d, cache.get(d));
			}
		}
		return m;
	}

	/**
	 * 有活节点的已知域:配置域直接查,其它域经RPC问配置域
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, DomainBean> remoteActiveDomains() {
		if (AppContextHolder.isConfigServer()) {
			return findActiveDomainBeans();
		}
		try {
			return (Map<String, DomainBean>) Client.rpcInvoke("configuration.domainLoader", "getActiveDomainBeans", null);
		} catch (RpcException e) {
			LOGGER.error("rpc find activeDomains : {}", e.getMessage());
			// An RPC failure yields null rather than an empty map.
			return null;
		}
	}

	private static void addCache() {
		// 配置域直接数据库取数
		List<Map<String, Object>> l = findDomains();
		if (l == null || l.size() == 0) {
			// With no rows, whether from standalone mode, an empty table or a failed lookup, only
			// the current domain is cached.
			addDomain(Domain, new DomainBean(Domain));
			return;
		}

		for (Map<String, Object> m : l) {
			String d = (String) m.get("ID");
			addDomain(d, new DomainBean(m));

		}
		LOGGER.info("DB domains : {}", cache.keySet());
	}

	/**
	 * 查询所有域数据
	 * 
	 * @return
	 */
	public static List<Map<String, Object>> findDomains() {
		if (isAlone()) {
			// Standalone nodes never query, which leads addCache to cache only the current domain.
			return null;
		}

		if (isConfigDomain()) {
			return query();
		} else {
			// RPC取数
			try {
				return (List<Map<String, Object>>) Client.rpcInvoke("configuration.domainLoader", "getDomains", null);
			} catch (RpcException e) {
				LOGGER.error("rpc get domains : {}", e.getMessage());
				return null;
			} catch (Exception e) {
				try {
					// Any other failure sleeps 500 seconds and then retries by calling this method
					// again.
					TimeUnit.SECONDS.sleep(500);
				} catch (InterruptedException ee) {
				}
				return findDomains();
			}
		}
	}

	/**
	 * 配置域数据初始化取数
	 * 
	 * @return
	 */
	public static List<Map<String, Object>> query() {
		ApplicationContext wac = AppContextHolder.get();

		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		// Loads rows whose Status is not "0", in a session of its own that the finally block
		// closes.
		String hql = "from " + EntryName + " where Status !=?";
		Session ss = null;

		try {
			ss = sf.openSession();

			@SuppressWarnings("unchecked")
			List<Map<String, Object>> list = ss.createQuery(hql).setParameter(0, "0").list();
			if (list == null || list.size() == 0) {
				// An empty result is reported as null, the same as an error.
				return null;
			}
			return list;
		} catch (Exception e) {
			LOGGER.error("DB domains : {}", e.getMessage());
			return null;
		} finally {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}
	}

	/**
	 * 通过RPC从配置域刷新本地域缓存
	 */
	@SuppressWarnings("unchecked")
	public static void asyncDomains() {
		if (isAlone() || isConfigDomain()) {
			return;
		}

		try {
			Map<String, DomainBean> m = (Map<String, DomainBean>) Client.rpcInvoke("configuration.domainLoader",
					"getAsyncDomains", null);
			// A null or empty reply keeps the existing cache instead of clearing it.
			if (m != null && m.size() > 0) {
				cache.clear();
				cache.putAll(m);
			}
		} catch (Exception e) {
			LOGGER.error("rpc async domains : {}", e.getMessage());
		}
	}

	public static boolean isLegal(String domainName) {

		// A domain counts as legal only when it is present in the local cache.
		return cache.containsKey(domainName);
	}

}
