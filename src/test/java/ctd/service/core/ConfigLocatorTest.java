/*
 * Checks through the clerk and admin users that the config locator services answer only the apps,
 * catalogs and modules a role may see, and also checks the notify and reload services. Status
 * codes come back in the x-response-code entry of each answer map.
 */
package ctd.service.core;

import static ctd.service.dao.SimpleServicesTest.logon;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import ctd.TestServer.Client;

/**
 * The configuration the client reads after logon, filtered by the user's rights.
 */
public class ConfigLocatorTest {

	@SuppressWarnings("unchecked")
	@Test
	public void locatorsAnswerOnlyWhatTheRoleMaySee() throws Exception {
		Client clerk = logon("clerk");
		Map<String, Object> app = (Map<String, Object>) clerk.call("appConfigLocator", "id", "sys").get("body");
		assertEquals(1, ((List<?>) app.get("catalogs")).size());
		Map<String, Object> cata = (Map<String, Object>) clerk.call("catalogConfigLocator", "id", "base").get("body");
		assertEquals(1, ((List<?>) cata.get("modules")).size());
		Map<String, Object> mod = (Map<String, Object>) clerk.call("moduleConfigLocator", "id", "users").get("body");
		assertEquals("SYS_USERS", mod.get("entryName"));
		// A module that exists but that the clerk's role may not open gives 402, kept apart from
		// the 404 for an unknown id.
		assertEquals(402, clerk.call("moduleConfigLocator", "id", "roles").get("x-response-code"));
		assertEquals(404, clerk.call("moduleConfigLocator", "id", "nosuch").get("x-response-code"));
		assertEquals(404, clerk.call("appConfigLocator", "id", "nosuch").get("x-response-code"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void notifyInfoGreetsTheUser() throws Exception {
		List<Map<String, Object>> events = (List<Map<String, Object>>) logon("admin").call("getNotifyInfo").get("body");
		// The first event greets the user by role; the assertion only checks that its value
		// contains the admin role's text.
		assertEquals("基本信息", events.get(0).get("eventName"));
		assertEquals(true, ((String) events.get(0).get("eventValue")).contains("管理员"));
		assertEquals("系统时间", events.get(1).get("eventName"));
		// The second event's value is the server's current date as yyyy-MM-dd, so the test formats
		// today's local date the same way.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), events.get(1).get("eventValue"));
	}

	@Test
	public void reloadContextResetsTheControllers() throws Exception {
		Client admin = logon("admin");
		assertEquals(200, admin.call("reloadContext").get("x-response-code"));
		// A locator still answers after the reload, so the controllers are rebuilt and not left
		// empty.
		assertEquals(200, admin.call("moduleConfigLocator", "id", "users").get("x-response-code"));
	}
}
