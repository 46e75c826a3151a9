package ctd.util.collect;

import static org.junit.Assert.assertEquals;

import ctd.stubs.MongoLauncher;
import ctd.util.MongoUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

public class OnlineUserInfoCollectorTest {

	private static final MongoLauncher MONGO = new MongoLauncher();

	@AfterClass
	public static void stopMongo() {
		MONGO.stop();
	}

	@Test
	public void twoLogonsOneLeave() throws Exception {
		ServiceInfoCollectorTest.springWithMongoAt(MONGO.start(0));
		MongoUtil.init();
		InfoCollector.addCollector(OnlineUserInfoCollector.instance());
		InfoCollector.startCollect();

		OnlineUserInfoCollector oic = OnlineUserInfoCollector.instance();
		oic.logon("s1", "admin", "127.0.0.1", "8080", "127.0.0.1", "test", new Date());
		oic.logon("s2", "system", "127.0.0.1", "8080", "127.0.0.1", "test", new Date());
		oic.leave("s1", new Date(), new Date());

		// what OnlineHandler answers (op=count, and the list), read from INFO.SYS_Onliner
		assertEquals(1L, oic.getOnlineUsersAmount());
		List<HashMap<String, Object>> users = oic.getOnlineUsers();
		assertEquals(1, users.size());
		assertEquals("system", users.get(0).get("logonName"));
		assertEquals(2L, MongoUtil.getMongo().getDB(InfoCollector.INFO).getCollection(InfoCollector.ONLINEUSERINFO).getCount());
	}
}
