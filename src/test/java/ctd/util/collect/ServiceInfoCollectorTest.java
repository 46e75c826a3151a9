package ctd.util.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.DBObject;

import ctd.stubs.MongoLauncher;
import ctd.util.AppContextHolder;
import ctd.util.MongoUtil;
import ctd.util.context.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class ServiceInfoCollectorTest {

	private static final MongoLauncher MONGO = new MongoLauncher();

	/** the Spring context the program reads: staticInitContext with server.configServerIp/Port */
	static void springWithMongoAt(int port) {
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("server.configServerIp", "127.0.0.1");
		settings.put("server.configServerPort", String.valueOf(port));
		GenericApplicationContext ac = new GenericApplicationContext();
		ac.getBeanFactory().registerSingleton("staticInitContext", new Context(settings));
		ac.refresh();
		new AppContextHolder().setApplicationContext(ac);
	}

	@AfterClass
	public static void stopMongo() {
		MONGO.stop();
	}

	@Test
	public void serviceCallsReachServiceMonitor() throws Exception {
		springWithMongoAt(MONGO.start(0));
		MongoUtil.init();
		ServiceInfoCollector sic = ServiceInfoCollector.instance();
		sic.add("simpleQuery", 30, new Date());
		sic.add("simpleQuery", 10, new Date());
		InfoCollector.addCollector(sic);
		InfoCollector.startCollect();

		await(2);
		sic.add("simpleQuery", 50, new Date());
		DBObject o = await(3);
		assertEquals(90L, o.get("totalCostTime"));
		assertEquals(50L, o.get("maxCostTime"));
		assertEquals(10L, o.get("minCostTime"));
		assertEquals(30L, o.get("avgCostTime"));
		// what ServiceInfoHandler answers comes from MongoDB
		assertEquals(3, sic.getServiceInfos().get(0).get("totalFrequence"));
	}

	/** waits (through the collector's flushes, every 10 s) until simpleQuery is counted n times in INFO.SYS_ServiceMonitor */
	private static DBObject await(int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		DBObject o = null;
		while (System.currentTimeMillis() < end) {
			o = MongoUtil.getMongo().getDB(InfoCollector.INFO).getCollection(InfoCollector.SERVICEINFO).findOne("simpleQuery");
			if (o != null && Integer.valueOf(n).equals(o.get("totalFrequence"))) {
				return o;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("simpleQuery not counted " + n + " times in SYS_ServiceMonitor: " + o);
	}
}
