package ctd.service.core;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import ctd.TestServer;

public class LogonTest {

	@Test
	public void logonAnswersTheAuthorizedApps() throws Exception {
		TestServer.Client browser = new TestServer.Client();
		Map<String, Object> res = browser.call("logon", "uid", "admin", "psw", "123", "forConfig", true);
		System.out.println(res);
		assertEquals(200, res.get("x-response-code"));
	}
}
