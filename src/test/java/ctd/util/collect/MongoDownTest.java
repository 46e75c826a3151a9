package ctd.util.collect;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;

/**
 * The program with its MongoDB settings pointing at a closed port: it starts, and the collectors
 * keep their figures in memory while they wait.
 */
public class MongoDownTest {

	@BeforeClass
	public static void mongoDown() throws Exception {
		// Port 0 picks a free port; the socket is closed when the try block ends, so nothing
		// listens there.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("ctd.mongo.port", String.valueOf(s.getLocalPort()));
		}
		// Both properties must be set before the first Client call starts the program.
		System.setProperty("ctd.mongo.host", "127.0.0.1");
	}

	@Test
	public void programStartsAndCollectorsKeepFiguresInMemory() throws Exception {
		TestServer.Client browser = new TestServer.Client();
		assertEquals(200, browser.call("logon", "uid", "admin", "psw", "123").get("x-response-code"));
		// The second logon makes the logon count 2 while Mongo cannot be reached.
		browser.call("logon", "uid", "admin", "psw", "123");

		List<?> services = (List<?>) browser.call("serviceInfoHandler").get("body");
		assertEquals(1, services.size());
		assertEquals("logon", ((Map<?, ?>) services.get(0)).get("id"));
		assertEquals(2, ((Map<?, ?>) services.get(0)).get("totalFrequence"));
		// Both logons share one browser session, so only one user counts as online.
		assertEquals(1, browser.call("onlineHandler", "op", "count").get("body"));
	}
}
