/*
 * Registers this node in the active store so other nodes can reach it. start builds the address,
 * creates a temporary entry under the domain's directory, and creates it again after the session
 * expires. findNode reads the first readable entry of a domain's directory, and getHost gives the
 * host:port that Client sends for authentication. address is static and shared by every instance,
 * so getHost returns null until start has run with a store.
 */
package ctd.net.rpc;

import ctd.config.support.ConfigWatcher;
import ctd.util.AppContextHolder;
import ctd.util.S;
import ctd.util.message.MessageCenter;
import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;
import ctd.util.store.listener.AbstractStateListener;

import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ServletContextAware;

/**
 * 本服务节点(Spring bean):活动存储开启时登记为 /ssdev/serverNodes/域/主机-序号 的临时节点,
 * 数据为本节点的RPC地址(主机:端口/上下文路径),会话过期后重新登记;
 * 配置域以外的节点把本域的configWatcher(域.configWatcher)订阅到配置变动主题
 */
public class ServerNode implements ServletContextAware {
	private static final Logger logger = LoggerFactory.getLogger(ServerNode.class);

	public static final String ROOT = "/ssdev/serverNodes";

	private static String address;

	private int port;
	private String contextPath = "";

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void setServletContext(ServletContext sc) {
		// The context path is appended so RPC URLs reach this web application: port 8080 and
		// "/app" give host:8080/app, to which Client adds /rpc.
		contextPath = sc.getContextPath();
	}

	public void start() {
		final ActiveStore store = AppContextHolder.getActiveStore();
		if (store == null) {
			return;
		}
		address = AppContextHolder.getHost() + ":" + port + contextPath;
		// The listener is added before the first registration, because an expired session drops
		// the temporary entry and it must be created again.
		store.addStateListener(new AbstractStateListener() {
			@Override
			public void onExpired() {
				register(store);
			}
		});
		register(store);
		if (!AppContextHolder.isConfigServer()) {
			try {
				MessageCenter.sub(ConfigWatcher.CONFIG_TOPIC, AppContextHolder.getName() + ".configWatcher");
			} catch (StoreException e) {
				logger.error("subscribe configWatcher failed.", e);
			}
		}
	}

	private void register(ActiveStore store) {
		// Configuration-server nodes register under the configuration domain, all others under
		// their own name.
		String domain = AppContextHolder.isConfigServer() ? AppContextHolder.CONFIG_SERVER_DOMAIN : AppContextHolder.getName();
		try {
			String path = store.createTempPath(ROOT + "/" + domain + "/" + AppContextHolder.getHost() + "-",
					address.getBytes(StandardCharsets.UTF_8));
			logger.info("server node [{}] registered as {}.", address, path);
		} catch (StoreException e) {
			logger.error("register server node [{}] failed.", address, e);
		}
	}

	/**
	 * 本节点的主机:端口,未登记时为null
	 */
	public static String getHost() {
		// Drops the context path: "host:8080/app" gives "host:8080".
		return address == null ? null : S.substringBefore(address, "/");
	}

	/**
	 * 该域一个活节点的RPC地址,没有时为null
	 */
	public static String findNode(String domain) {
		ActiveStore store = AppContextHolder.getActiveStore();
		if (store == null || S.isEmpty(domain)) {
			return null;
		}
		String dir = ROOT + "/" + domain;
		try {
			if (!store.isPathExist(dir)) {
				return null;
			}
			// Returns the first child whose data can be read; an entry that disappears between
			// listing and reading is skipped.
			for (String node : store.getChildren(dir)) {
				try {
					return new String(store.getData(dir + "/" + node), StandardCharsets.UTF_8);
				} catch (StoreException e) {
					// 节点已离开
				}
			}
		} catch (StoreException e) {
			logger.error("find node of domain[{}] failed.", domain, e);
		}
		return null;
	}
}
