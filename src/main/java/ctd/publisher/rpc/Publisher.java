/*
 * RPC-facing service for publishing messages and managing topics held in the MessageCenter's
 * active store. Topics sit under MessageCenter.TOPICS_ROOT as domain/topic nodes whose data is the
 * UTF-8 description. Every method tolerates a missing store by returning an empty or false result.
 * Store errors are logged and never thrown to the caller.
 */
package ctd.publisher.rpc;

import ctd.util.annotation.RpcService;
import ctd.util.message.MessageCenter;
import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发布服务(publisher.publisher):主题(域/主题 -> 说明)与其订阅者登记在活动存储中,
 * 发布的消息交给主题的各订阅者(ctd.net.rpc.Subscriber)
 */
public class Publisher {
	private static final Logger logger = LoggerFactory.getLogger(Publisher.class);

	@RpcService
	public void publish(String topic, String message) {
		// Delivery is left entirely to MessageCenter.pub.
		MessageCenter.pub(topic, message);
	}

	/**
	 * 全部主题:"域/主题" -> 说明
	 */
	public Map<String, String> getTopics() {
		// LinkedHashMap keeps the order in which the store lists domains and topics.
		Map<String, String> topics = new LinkedHashMap<String, String>();
		ActiveStore store = MessageCenter.getStore();
		String root = MessageCenter.TOPICS_ROOT;
		try {
			// A null store or a missing root yields an empty map, not an error.
			if (store != null && store.isPathExist(root)) {
				for (String domain : store.getChildren(root)) {
					for (String topic : store.getChildren(root + "/" + domain)) {
						byte[] desc = store.getData(root + "/" + domain + "/" + topic);
						// A topic node without data gets an empty description. Example: domain d1
						// with topic t1 described "news" gives d1/t1 -> news.
						topics.put(domain + "/" + topic, desc == null ? "" : new String(desc, StandardCharsets.UTF_8));
					}
				}
			}
		} catch (StoreException e) {
			logger.error("get topics failed.", e);
		}
		return topics;
	}

	public List<String> getSubscribers(String domain, String topicId) {
		try {
			return MessageCenter.getSubscribers(domain + "/" + topicId);
		} catch (StoreException e) {
			// Lookup failure gives an empty list, so callers cannot tell "no subscribers" from
			// "store error".
			logger.error("get subscribers of topic[{}/{}] failed.", domain, topicId, e);
			return new ArrayList<String>();
		}
	}

	/**
	 * 新建主题,已存在时为false
	 */
	public boolean publishTopic(String domain, String topicId, String topicDesc) {
		ActiveStore store = MessageCenter.getStore();
		String path = MessageCenter.getTopicPath(domain + "/" + topicId);
		try {
			// Returns false for an existing topic instead of overwriting its description.
			if (store == null || store.isPathExist(path)) {
				return false;
			}
			// topicDesc must be non-null; a null value throws NullPointerException, which the
			// StoreException catch does not handle.
			store.createPath(path, topicDesc.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (StoreException e) {
			logger.error("create topic[{}] failed.", path, e);
			return false;
		}
	}

	/**
	 * 修改主题说明,主题不存在时为false
	 */
	public boolean updateTopic(String domain, String topicId, String topicDesc) {
		ActiveStore store = MessageCenter.getStore();
		String path = MessageCenter.getTopicPath(domain + "/" + topicId);
		try {
			// Only existing topics are updated; a missing one is never created here.
			if (store == null || !store.isPathExist(path)) {
				return false;
			}
			store.setData(path, topicDesc.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (StoreException e) {
			logger.error("update topic[{}] failed.", path, e);
			return false;
		}
	}

	/**
	 * 删除主题,主题不存在或已有订阅者时为false
	 */
	public boolean removeTopic(String domain, String topicId) {
		ActiveStore store = MessageCenter.getStore();
		String path = MessageCenter.getTopicPath(domain + "/" + topicId);
		try {
			// Any child node of the topic path blocks deletion, so a topic with registered entries
			// is kept.
			if (store == null || !store.isPathExist(path) || !store.getChildren(path).isEmpty()) {
				return false;
			}
			store.delete(path);
			return true;
		} catch (StoreException e) {
			logger.error("remove topic[{}] failed.", path, e);
			return false;
		}
	}
}
