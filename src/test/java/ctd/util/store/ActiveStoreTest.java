/*
 * Runs the active store against a real standalone ZooKeeper, started on a free loopback port
 * before the tests and stopped after them. Both tests share the one store connected in connect, so
 * the paths they touch must not collide.
 */
package ctd.util.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ctd.stubs.ZooKeeperLauncher;
import ctd.util.AppContextHolder;
import ctd.util.store.listener.NodeListener;

public class ActiveStoreTest {

	private static ActiveStore store;

	@BeforeClass
	public static void connect() throws Exception {
		new AppContextHolder().setZkServer(ZooKeeperLauncher.start(0));
		assertTrue(AppContextHolder.isZkOpen());
		store = AppContextHolder.getActiveStore();
		store.connectingAwait();
	}

	@AfterClass
	public static void close() throws Exception {
		// The setting is cleared before the server stops.
		new AppContextHolder().setZkServer(null);
		ZooKeeperLauncher.stop();
	}

	@Test
	public void createSetAndWatchChildren() throws Exception {
		// Besides dom1, this also leaves its parent /ssdev/serverNodes in place, as the next
		// assertion checks.
		store.createPath("/ssdev/serverNodes/dom1", "a".getBytes(StandardCharsets.UTF_8));
		assertTrue(store.isPathExist("/ssdev/serverNodes"));
		assertArrayEquals("a".getBytes(StandardCharsets.UTF_8), store.getData("/ssdev/serverNodes/dom1"));
		store.setData("/ssdev/serverNodes/dom1", "b".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals("b".getBytes(StandardCharsets.UTF_8), store.getData("/ssdev/serverNodes/dom1"));

		// The listener runs on another thread, so the latch and the one-slot array carry its path
		// back; awaiting the latch makes seen[0] visible here.
		final CountDownLatch changed = new CountDownLatch(1);
		final String[] seen = new String[1];
		assertEquals(Collections.singletonList("dom1"), store.getChildren("/ssdev/serverNodes", new NodeListener() {
			@Override
			public void onChildrenChanged(String path) {
				seen[0] = path;
				changed.countDown();
			}
		}));
		// Adding a child fires the watch that getChildren registered above.
		store.createPath("/ssdev/serverNodes/dom2", null);
		assertTrue(changed.await(10, TimeUnit.SECONDS));
		assertEquals("/ssdev/serverNodes", seen[0]);
		assertEquals(2, store.getChildren("/ssdev/serverNodes").size());

		store.delete("/ssdev/serverNodes/dom2");
		assertFalse(store.isPathExist("/ssdev/serverNodes/dom2"));
	}

	@Test
	public void missingPathAnswersWithItsError() throws Exception {
		assertFalse(store.isPathExist("/nowhere"));
		try {
			store.getData("/nowhere");
			fail();
		} catch (StoreException e) {
			// A missing node surfaces as StoreException wrapping ZooKeeper's NoNodeException, with
			// the path in its message.
			assertTrue(e.getCause() instanceof KeeperException.NoNodeException);
			assertTrue(e.getMessage().contains("/nowhere"));
		}
	}
}
