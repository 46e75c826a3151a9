/*
 * Calls logon, roleLocator, logonOut, passwordChanger and sSOLogon, with each new Client standing
 * for its own browser session. The codes checked are 501 for a wrong password, 504 for an unknown
 * logon user, 406 for an unknown user at roleLocator, and 500 for a call after the session has
 * ended.
 */
package ctd.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import ctd.TestServer;
import ctd.TestServer.Client;

/**
 * Logon and its companions through the front servlet.
 */
public class LogonTest {

	@SuppressWarnings("unchecked")
	@Test
	public void logonAnswersTheUsersAuthorizedApps() throws Exception {
		// forConfig makes logon answer the user's authorized apps in the body; admin sees two of
		// them.
		Map<String, Object> res = new Client().call("logon", "uid", "admin", "psw", "123", "forConfig", true);
		assertEquals(200, res.get("x-response-code"));
		assertEquals("总部", res.get("dept"));
		assertEquals(2, ((List<?>) res.get("body")).size());

		// urole picks the role by unit and id; clerk then gets one app whose users module allows a
		// single action.
		res = new Client().call("logon", "uid", "clerk", "psw", "123", "forConfig", true, "urole", "ORG1@clerk");
		List<Map<String, Object>> apps = (List<Map<String, Object>>) res.get("body");
		assertEquals(1, apps.size());
		Map<String, Object> users = ((List<Map<String, Object>>) apps.get(0).get("modules")).get(0);
		assertEquals("users", users.get("id"));
		assertEquals(1, ((List<?>) users.get("actions")).size());
	}

	@Test
	public void wrongPasswordAndUnknownUserAnswerTheirCodes() throws Exception {
		assertEquals(501, new Client().call("logon", "uid", "admin", "psw", "bad").get("x-response-code"));
		assertEquals(504, new Client().call("logon", "uid", "nobody", "psw", "123").get("x-response-code"));
		assertEquals(406, new Client().call("roleLocator", "uid", "nobody", "psw", "123").get("x-response-code"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void roleLocatorListsTheUsersRolesByUnit() throws Exception {
		Map<String, Object> res = new Client().call("roleLocator", "uid", "admin", "psw", "123");
		List<Map<String, Object>> roles = (List<Map<String, Object>>) res.get("body");
		// A role key pairs the unit key with an id after "@", the same form that logon takes as
		// urole.
		assertEquals("ORG1@admin", roles.get(0).get("key"));
		assertEquals("系统管理员[总部]", roles.get(0).get("text"));
		// a user without a photo of his own gets the default photo
		assertTrue(new Client().request("GET", "/photoLoader?img=" + res.get("img"), null).length > 0);
	}

	@Test
	public void logonOutEndsTheSession() throws Exception {
		Client browser = new Client();
		browser.call("logon", "uid", "admin", "psw", "123");
		assertEquals(200, browser.call("appConfigLocator", "id", "sys").get("x-response-code"));
		browser.call("logonOut");
		// The same session's call fails after logonOut, so the session no longer holds the user.
		assertEquals(500, browser.call("appConfigLocator", "id", "sys").get("x-response-code"));
	}

	@Test
	public void passwordChangerWritesTheUsersFile() throws Exception {
		Client browser = new Client();
		browser.call("logon", "uid", "clerk", "psw", "123");
		// The current password must match; a wrong one gives 501 and leaves the password as it
		// was.
		assertEquals(501, browser.call("passwordChanger", "psw", "bad", "newPsw", "456").get("x-response-code"));
		assertEquals(200, browser.call("passwordChanger", "psw", "123", "newPsw", "456").get("x-response-code"));
		assertEquals(200, new Client().call("logon", "uid", "clerk", "psw", "456").get("x-response-code"));
		// Restores the password, because the users file is shared and other tests log on as clerk
		// with 123.
		browser.call("passwordChanger", "psw", "456", "newPsw", "123");
	}

	@Test
	public void ssoLogonTakesTheFormPostedToTheTemplate() throws Exception {
		Client browser = new Client();
		// The form goes to index.html in the query string with the user, a password value and a
		// role. The same session's sSOLogon then logs on from them.
		String form = "userId=admin&psw=202cb962ac59075b964b07152d234b70&urole=ORG1@admin";
		byte[] page = browser.request("POST", "/index.html?" + form, null);
		assertTrue(new String(page, "UTF-8").contains("<title>ctd</title>"));
		Map<String, Object> res = browser.call("sSOLogon", "forConfig", true);
		assertEquals(200, res.get("x-response-code"));
		assertEquals("admin", res.get("userId"));
		// A second sSOLogon without forConfig answers no body.
		assertNull(browser.call("sSOLogon").get("body"));
	}
}
