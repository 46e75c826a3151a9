/*
 * Implements publish and subscribe over the shared ActiveStore: sub records a node per service and
 * host under the topic's path, and pub reads that path's children and calls onSubscribeMessage on
 * each distinct service id through Client.rpcInvoke. start registers the subscriptions configured
 * through setSubscribers. When no store is available, sub does nothing and pub finds no
 * subscribers. Failures in pub and start are logged, not thrown.
 */
package ctd.util.message;

import ctd.net.rpc.Client;
import ctd.net.rpc.exception.RpcException;
import ctd.util.AppContextHolder;
import ctd.util.S;
import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息中心:主题的订阅者登记在活动存储中(/ssdev/topics/域/主题/订阅服务ID@主机),
 * 发布时调用各订阅服务的onSubscribeMessage。主题写作"域/主题"或"域.主题"。
 * 作为Spring bean时,subscribers设定本节点的订阅(主题 -> 订阅服务ID),start时登记。
 */
public class MessageCenter {
	private static final Logger logger = LoggerFactory.getLogger(MessageCenter.class);

	public static final String TOPICS_ROOT = "/ssdev/topics";

	private Map<String, List<String>> subscribers;

	/**
	 * 消息所经的活动存储,未开启时为null
	 */
	public static ActiveStore getStore() {
		return AppContextHolder.getActiveStore();
	}

	public static String getTopicPath(String topic) {
		// Only the first dot becomes a slash, and only when the topic has no slash: dom.news gives
		// /ssdev/topics/dom/news, a.b.c gives /ssdev/topics/a/b.c, and dom/news is kept.
		return TOPICS_ROOT + "/" + (topic.indexOf('/') < 0 ? topic.replaceFirst("\\.", "/") : topic);
	}

	/**
	 * 登记本节点的订阅服务(Spring bean ID,其onSubscribeMessage接收消息)
	 */
	public static void sub(String topic, String serviceId) throws StoreException {
		ActiveStore store = getStore();
		String path = getTopicPath(topic) + "/" + serviceId + "@" + AppContextHolder.getHost();
		// Registering the same service and host twice does nothing more, since the path is created
		// only when missing.
		if (store != null && !store.isPathExist(path)) {
			store.createPath(path, null);
		}
	}

	/**
	 * 主题的订阅者,形如 订阅服务ID@主机
	 */
	public static List<String> getSubscribers(String topic) throws StoreException {
		ActiveStore store = getStore();
		String path = getTopicPath(topic);
		// A topic nobody subscribed to, or a missing store, gives an empty list instead of an
		// error.
		if (store == null || !store.isPathExist(path)) {
			return new ArrayList<String>();
		}
		return store.getChildren(path);
	}

	public static void pub(String topic, Object message) {
		Set<String> services = new LinkedHashSet<String>();
		try {
			for (String s : getSubscribers(topic)) {
				// Only the part before @ is kept, so a service subscribed from several hosts is
				// called once; the linked set keeps first-seen order.
				services.add(S.substringBefore(s, "@"));
			}
		} catch (StoreException e) {
			// A store failure leaves the set empty, so after logging the message reaches no one.
			logger.error("get subscribers of topic[{}] failed.", topic, e);
		}
		for (String serviceId : services) {
			try {
				Client.rpcInvoke(serviceId, "onSubscribeMessage", new Object[] { message });
			} catch (RpcException e) {
				// A failure for one service is logged and delivery continues with the rest.
				logger.error("deliver message of topic[{}] to [{}] failed.", topic, serviceId, e);
			}
		}
	}

	public void setSubscribers(Map<String, List<String>> subscribers) {
		this.subscribers = subscribers;
	}

	public void start() {
		if (subscribers == null) {
			return;
		}
		for (Map.Entry<String, List<String>> e : subscribers.entrySet()) {
			for (String serviceId : e.getValue()) {
				try {
					sub(e.getKey(), serviceId);
				} catch (StoreException ex) {
					// Each failed registration is logged and the remaining ones still run.
					logger.error("subscribe [{}] to topic[{}] failed.", serviceId, e.getKey(), ex);
				}
			}
		}
	}
}
