/*
 * Starts ZooKeeper on a free port and a Spring context holding two Recorder subscribers and a
 * Publisher bean. It then wires a MessageCenter that maps topic names to subscriber bean ids. A
 * publish through the RPC client must reach only that topic's subscriber. Class teardown clears
 * the static holders and stops ZooKeeper, so later test classes see neither.
 */
package ctd.util.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

import ctd.net.rpc.Client;
import ctd.net.rpc.Subscriber;
import ctd.publisher.rpc.Publisher;
import ctd.stubs.ZooKeeperLauncher;
import ctd.util.AppContextHolder;
import ctd.util.annotation.RpcService;

public class MessageCenterTest {

	/**
	 * Keeps every message delivered to it, and the tests read the list directly.
	 */
	public static class Recorder implements Subscriber {
		final List<String> messages = new ArrayList<String>();

		@RpcService
		public void onSubscribeMessage(String message) {
			messages.add(message);
		}
	}

	private static final Recorder watcher = new Recorder();
	private static final Recorder other = new Recorder();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the launcher pick a free port; the server is registered before the context
		// is built and MessageCenter starts.
		new AppContextHolder().setZkServer(ZooKeeperLauncher.start(0));
		StaticApplicationContext ctx = new StaticApplicationContext();
		ctx.getBeanFactory().registerSingleton("configuration.configWatcher", watcher);
		ctx.getBeanFactory().registerSingleton("platform.otherWatcher", other);
		ctx.getBeanFactory().registerSingleton("publisher.publisher", new Publisher());
		new AppContextHolder().setApplicationContext(ctx);

		MessageCenter mc = new MessageCenter();
		Map<String, List<String>> subs = new HashMap<String, List<String>>();
		// The first topic maps to the watcher bean, the second to the other recorder's bean id.
		subs.put("configuration/configWatcher", Collections.singletonList("configuration.configWatcher"));
		subs.put("platform.other", Arrays.asList("platform.otherWatcher"));
		mc.setSubscribers(subs);
		mc.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		new AppContextHolder().setApplicationContext(null);
		new AppContextHolder().setZkServer(null);
		ZooKeeperLauncher.stop();
	}

	@Test
	public void publishedMessageReachesOnlyTheTopicSubscribers() throws Exception {
		// The assertion right after expects the message to be delivered by the time publish
		// returns.
		Client.rpcInvoke("publisher.publisher", "publish", new Object[] { "configuration/configWatcher", "{\"cmd\":1}" });
		assertEquals(Collections.singletonList("{\"cmd\":1}"), watcher.messages);
		assertTrue(other.messages.isEmpty());
	}

	@Test
	public void topicWithSubscribersIsNotRemoved() {
		Publisher pb = new Publisher();
		assertTrue(pb.publishTopic("platform", "news", "消息"));
		// A second publish of the same topic returns false and keeps the first text.
		assertFalse(pb.publishTopic("platform", "news", "again"));
		assertEquals("消息", pb.getTopics().get("platform/news"));
		assertEquals(1, pb.getSubscribers("platform", "other").size());
		// platform/other has a subscriber, so it is kept; platform/news has none and is removed.
		assertFalse(pb.removeTopic("platform", "other"));
		assertTrue(pb.removeTopic("platform", "news"));
		assertFalse(pb.getTopics().containsKey("platform/news"));
	}
}
