/*
 * Holds the Spring ApplicationContext and node settings in static fields that are filled through
 * instance setters when Spring builds the bean. getBean calls need the context to be injected
 * first; isReady and containBean report that without failing. The ZooKeeper-backed ActiveStore is
 * created lazily from the configured address and is closed and dropped whenever the address
 * changes, with setter and getter synchronized on the class monitor.
 */
package ctd.util;

import ctd.util.store.ActiveStore;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有Spring上下文及本节点的运行设置(应用域名称、开发模式、活动存储地址),由Spring启动时注入
 */
public class AppContextHolder implements ApplicationContextAware {

	/** 配置域名称 */
	public static final String CONFIG_SERVER_DOMAIN = "configuration";

	private static ApplicationContext appContext;

	private static String name;

	private static boolean devMode;

	private static String zkServer;

	private static ActiveStore activeStore;

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		appContext = ctx;
	}

	public static ApplicationContext get() {
		return appContext;
	}

	public static boolean isReady() {
		return appContext != null;
	}

	public static Object getBean(String id) throws BeansException {
		// Before injection appContext is null and this throws NullPointerException; check isReady
		// first.
		return appContext.getBean(id);
	}

	public static <T> T getBean(String id, Class<T> type) throws BeansException {
		return appContext.getBean(id, type);
	}

	public static boolean containBean(String id) {
		return appContext != null && appContext.containsBean(id);
	}

	/**
	 * 本节点的应用域名称,未设定时为null(即配置域)
	 */
	public static String getName() {
		return name;
	}

	public void setName(String domain) {
		// A null name makes this node count as the configuration domain in isConfigServer().
		name = S.isEmpty(domain) ? null : domain;
	}

	public static boolean isDevMode() {
		return devMode;
	}

	public void setDevMode(boolean mode) {
		devMode = mode;
	}

	/**
	 * 是否开启活动存储(设定了ZooKeeper地址)
	 */
	public static boolean isZkOpen() {
		return zkServer != null;
	}

	public void setZkServer(String address) {
		// Uses the same class monitor as the static synchronized getActiveStore, so a reconnect
		// cannot race a lookup.
		synchronized (AppContextHolder.class) {
			if (activeStore != null) {
				// The old connection is closed so the next getActiveStore connects to the new
				// address.
				activeStore.close();
				activeStore = null;
			}
			zkServer = S.isEmpty(address) ? null : address;
		}
	}

	/**
	 * 按设定的地址连接的活动存储,未开启时为null
	 */
	public static synchronized ActiveStore getActiveStore() {
		// Connects on first use; null when no address is configured.
		if (activeStore == null && zkServer != null) {
			activeStore = new ActiveStore(zkServer);
		}
		return activeStore;
	}

	public static String getConfigServerName() {
		return CONFIG_SERVER_DOMAIN;
	}

	public static boolean isConfigServer() {
		return name == null || isConfigServer(name);
	}

	public static boolean isConfigServer(String domain) {
		return CONFIG_SERVER_DOMAIN.equals(domain);
	}

	/**
	 * 配置域上的服务ID
	 */
	public static String getConfigServiceId(String id) {
		// Example: "dictionary" gives "configuration.dictionary".
		return CONFIG_SERVER_DOMAIN + "." + id;
	}

	public static String getHost() {
		return NetUtils.getLocalHost();
	}
}
