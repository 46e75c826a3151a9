/*
 * Starts the test server with no ZooKeeper and checks three things: AppContextHolder has no active
 * store, a call to a platform service ends in RpcException 404, and AccessSecurityStore still
 * counts failed logons.
 */
package ctd.net.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;
import ctd.account.access.AccessSecurityStore;
import ctd.net.rpc.exception.RpcException;
import ctd.util.AppContextHolder;

/**
 * One node with the active store off: no other node can be reached, failed logons are counted in memory.
 */
public class StoreOffTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void callToAServiceOfAnotherNodeFails() {
		assertNull(AppContextHolder.getActiveStore());
		try {
			Client.rpcInvoke("platform.configWatcher", "onSubscribeMessage", new Object[] { "{}" });
			fail();
		} catch (RpcException e) {
			assertEquals(404, e.getCode());
		}
	}

	@Test
	public void failedLogonsCountedInMemory() {
		AccessSecurityStore access = AppContextHolder.getBean("accessSecurityStore", AccessSecurityStore.class);
		access.registry("clerk");
		// Two registrations give a count of 2 with no store path to write to.
		access.registry("clerk");
		assertEquals(2, access.getAccessCount("clerk"));
	}
}
