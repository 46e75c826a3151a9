/*
 * Runs the test server as the configuration domain, backed by an embedded MongoDB and ZooKeeper
 * that are started once for the class. It then drives the server through TestServer.Client calls
 * and checks the effects in three places: the responses, the Mongo collections under
 * InfoCollector.INFO, and the active store. Service statistics reach Mongo only through the
 * collector's periodic flushes, and node figures appear only after ScheduleUpload's first run. For
 * that reason awaitCount and the monInfo loop poll against a 25 s deadline instead of reading
 * once. All tests share the one server, the one Mongo database and the in-memory H2 database.
 */
package ctd.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import ctd.TestServer;
import ctd.monitor.entity.MonitorInfoBean;
import ctd.net.rpc.Client;
import ctd.stubs.MongoLauncher;
import ctd.stubs.ZooKeeperLauncher;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.NetUtils;
import ctd.util.T;
import ctd.util.collect.InfoCollector;
import ctd.util.store.ActiveStore;

/**
 * Monitoring through the running program, as the configuration domain, with MongoDB and the
 * active store (ZooKeeper) up.
 */
public class MonitorTest {
	/**
	 * Started with port 0 in startServers and stopped in stopServers after the client is closed.
	 */
	private static final MongoLauncher MONGO = new MongoLauncher();
	/**
	 * Client used only by the helpers counted and awaitCount to read what the server wrote.
	 */
	private static MongoClient mongo;

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets the launcher choose a free port; the port it returns is used both for this
		// client and for the ctd.mongo.port property.
		int port = MONGO.start(0);
		mongo = new MongoClient("127.0.0.1", port);
		System.setProperty("ctd.mongo.host", "127.0.0.1");
		System.setProperty("ctd.mongo.port", String.valueOf(port));
		// ZooKeeperLauncher.start returns the address that the server reads as ctd.zkServer.
		System.setProperty("ctd.zkServer", ZooKeeperLauncher.start(0));
		System.setProperty("ctd.domain", "configuration");
		// The properties are set before this call, so the server it starts sees this Mongo, this
		// ZooKeeper and the configuration domain.
		TestServer.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// The client is closed before the launcher stops Mongo underneath it.
		mongo.close();
		MONGO.stop();
		ZooKeeperLauncher.stop();
	}

	@Test
	public void serviceCallsAreCountedAndReachServiceMonitor() throws Exception {
		TestServer.Client browser = new TestServer.Client();
		browser.call("roleLocator", "uid", "admin", "psw", "123");
		browser.call("roleLocator", "uid", "admin", "psw", "123");
		// Waiting for the count of 2 before the third call means the final check of 3 sees the
		// third call added to an already flushed document.
		awaitCount(2);
		browser.call("roleLocator", "uid", "admin", "psw", "123");
		DBObject o = awaitCount(3);
		// Integer division on the Long total: for example, a total of 10 gives an expected average
		// of 3.
		assertEquals(((Long) o.get("totalCostTime")) / 3, o.get("avgCostTime"));
		assertTrue((Long) o.get("maxCostTime") >= (Long) o.get("minCostTime"));

		Map<?, ?> info = null;
		// The body is a list of maps, one per service; if no entry has id roleLocator, info stays
		// null and the next assertion throws NullPointerException.
		for (Object s : (List<?>) browser.call("serviceInfoHandler").get("body")) {
			if ("roleLocator".equals(((Map<?, ?>) s).get("id"))) {
				info = (Map<?, ?>) s;
			}
		}
		assertEquals(3, info.get("totalFrequence"));
		Date now = new Date();
		// The daily document is keyed by the formatted date and the monthly one by yyyy-MM; both
		// should count the same three calls.
		assertEquals(3, counted("_diary", T.formatDate(now)));
		assertEquals(3, counted("_month", T.format(now, "yyyy-MM")));
	}

	/** roleLocator's totalFrequence in the document id of SYS_ServiceMonitor + kind (or that document, when it lacks roleLocator) */
	private static Object counted(String kind, String id) {
		// The collection name is SERVICEINFO plus the suffix, for example SERVICEINFO + "_diary";
		// findOne(id) matches the document's _id.
		DBObject o = mongo.getDB(InfoCollector.INFO).getCollection(InfoCollector.SERVICEINFO + kind).findOne(id);
		// When the document is missing or has no roleLocator entry, the document itself (or null)
		// is returned, so a failing assertEquals prints what was stored.
		return o == null || o.get("roleLocator") == null ? o : ((DBObject) o.get("roleLocator")).get("totalFrequence");
	}

	/** waits (through the collector's flushes, every 10 s) until roleLocator is counted n times in INFO.SYS_ServiceMonitor */
	private static DBObject awaitCount(int n) throws InterruptedException {
		DBObject o = null;
		// Looks every 200 ms until 25 s have passed, long enough to span two 10 s flushes.
		for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			o = mongo.getDB(InfoCollector.INFO).getCollection(InfoCollector.SERVICEINFO).findOne("roleLocator");
			// Compared as an Integer, so a count stored with another number type never matches and
			// the loop runs out.
			if (o != null && Integer.valueOf(n).equals(o.get("totalFrequence"))) {
				return o;
			}
		}
		// The last document seen is included in the message to show how far the count got.
		throw new AssertionError("roleLocator not counted " + n + " times in SYS_ServiceMonitor: " + o);
	}

	@Test
	public void onlineUsersAfterTwoLogonsAndOneLogoff() throws Exception {
		// Two separate clients, so the two logons stay two separate online users.
		TestServer.Client admin = new TestServer.Client();
		TestServer.Client clerk = new TestServer.Client();
		assertEquals(200, admin.call("logon", "uid", "admin", "psw", "123").get("x-response-code"));
		assertEquals(200, clerk.call("logon", "uid", "clerk", "psw", "123").get("x-response-code"));
		assertEquals(2, admin.call("onlineHandler", "op", "count").get("body"));
		admin.call("logonOut");

		// After one logoff only the clerk remains online, and the listing at the next line shows
		// only that user.
		assertEquals(1, admin.call("onlineHandler", "op", "count").get("body"));
		List<?> users = (List<?>) clerk.call("onlineHandler").get("body");
		assertEquals(1, users.size());
		assertEquals("clerk", ((Map<?, ?>) users.get(0)).get("logonName"));
		// The Mongo collection still holds two documents after the logoff, one for each logon.
		assertEquals(2L, mongo.getDB(InfoCollector.INFO).getCollection(InfoCollector.ONLINEUSERINFO).getCount());
	}

	@Test
	public void monInfoAnswersThisNodeAndStoresWarnningLevels() throws Exception {
		TestServer.Client browser = new TestServer.Client();
		// This host's address selects the node record that monInfo looks up.
		String ip = NetUtils.getLocalHost();
		Map<String, Object> res = null;
		// ScheduleUpload keeps this node's figures, 10 s after the start
		for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			res = browser.call("monInfo", "domain", "configuration", "ip", ip, "op", "getAppInfo");
			// Retries while the answer code is 506; any other code ends the loop and goes on to
			// the body checks.
			if (!Integer.valueOf(506).equals(res.get("code"))) {
				break;
			}
		}
		Map<?, ?> body = (Map<?, ?>) res.get("body");
		assertTrue(((Number) body.get("usedMemory")).longValue() > 0);
		assertTrue(((Number) body.get("totalThread")).intValue() > 0);
		assertTrue(body.containsKey("onLines"));

		// serLevel is sent as the string "1000" but is read back below as the number 1000, so the
		// value is stored as a number at /ssdev/monitor.
		res = browser.call("monInfo", "op", "setWarnningLevel", "sqlLevel", 500, "serLevel", "1000");
		assertEquals(200, res.get("code"));
		// The levels are kept as JSON bytes in the active store, decoded here as UTF-8.
		Map<?, ?> levels = JSONUtils.parse(new String(AppContextHolder.getActiveStore().getData("/ssdev/monitor"), "UTF-8"), HashMap.class);
		assertEquals(500, levels.get("sqlLevel"));
		assertEquals(1000, levels.get("serLevel"));

		// each node takes the level into its figures: a service over it is listed, one under it is not
		browser.call("roleLocator", "uid", "admin", "psw", "123");
		// The roleLocator call above is expected to cost less than 5000, so it stays off the list;
		// with a level of 0 it appears.
		browser.call("monInfo", "op", "setWarnningLevel", "sqlLevel", 500, "serLevel", 5000);
		assertFalse(servicesOverLevel().contains("roleLocator"));
		browser.call("monInfo", "op", "setWarnningLevel", "sqlLevel", 500, "serLevel", 0);
		assertTrue(servicesOverLevel().contains("roleLocator"));
	}

	private static String servicesOverLevel() {
		// toString of the service list lets the caller search for the service id as text.
		return MonitorInfoUtil.getCurrentMonitorInfoBean().getServiceInfo().toString();
	}

	@Test
	public void activeNodeQueryListsTheLiveNodesOfKnownDomains() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this connection closes,
		// so the row remains for the server's later reads.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:ctd;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "")) {
			c.createStatement().executeUpdate("insert into SYS_DOMAIN (ID, DomainName, Status) values ('hr', '人事', '1')");
		}
		ActiveStore store = AppContextHolder.getActiveStore();
		// Two live node paths: hr is known in SYS_DOMAIN, but chost has no row there, so only the
		// hr node is expected in the result.
		store.createPath("/ssdev/serverNodes/hr/127.0.0.2-0000000001", null);
		store.createPath("/ssdev/serverNodes/chost/127.0.0.3-0000000001", null);
		// the node uploads its figures to the configuration domain, one service over the level: busy
		MonitorInfoBean mib = MonitorInfoUtil.getCurrentMonitorInfoBean();
		mib.setDomain("hr");
		mib.setIpAddress("127.0.0.2");
		mib.setServiceInfo(Collections.singletonList(Collections.<String, Object>singletonMap("id", "roleLocator")));
		// The upload goes through the configuration domain's RPC service, just as a node's own
		// upload does.
		Client.rpcInvoke("configuration.monitorInfoRPCServiceImpl", "uploadMonitorInfo", new Object[] { mib });

		List<?> nodes = (List<?>) new TestServer.Client().call("activeNodeQuery").get("body");
		// Exactly one node: the chost path is left out because its domain is unknown.
		assertEquals(1, nodes.size());
		Map<?, ?> node = (Map<?, ?>) nodes.get(0);
		assertEquals("hr", node.get("domain"));
		assertEquals("人事", node.get("domain_text"));
		assertEquals("127.0.0.2", node.get("ip"));
		assertEquals("busy", node.get("status"));
	}
}
