package ctd.util.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import ctd.util.MongoUtil;

import java.net.ServerSocket;
import java.util.Date;

import org.junit.Test;

public class MongoDownTest {

	@Test
	public void collectorsWaitWithoutMongo() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ServiceInfoCollectorTest.springWithMongoAt(port);
		try {
			MongoUtil.init();
			fail("MongoDB is down");
		} catch (Exception e) {
			// SystemInitialize.initMongo logs it and goes on
		}
		assertFalse(MongoUtil.isReady());
		ServiceInfoCollector sic = ServiceInfoCollector.instance();
		InfoCollector.addCollector(sic);
		InfoCollector.startCollect();
		sic.add("simpleQuery", 30, new Date());
		sic.add("simpleQuery", 10, new Date());
		Thread.sleep(300);
		// ServiceInfoHandler answers the figures kept in memory
		assertEquals(2, sic.getServiceInfos().get(0).get("totalFrequence"));
		assertEquals(20L, sic.getServiceInfos().get(0).get("avgCostTime"));
	}
}
