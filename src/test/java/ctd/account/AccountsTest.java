/*
 * Exercises accounts end to end through the shared Jetty server and the in-memory H2 database it
 * reads, which the query assertions require. Users u1 and u3 and their role rows are inserted once
 * for the class, and each test depends on them. Clients log on over HTTP, while SettingService
 * runs in-process on the test thread. The tests share state: the lock-out test rewrites a
 * dictionary file in the running webapp copy, and the settings test changes u1's password and then
 * sets it back.
 */
package ctd.account;

import static org.junit.Assert.assertEquals;
import static ctd.service.dao.SimpleServicesTest.map;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;
import ctd.TestServer.Client;
import ctd.dictionary.DictionaryController;
import ctd.service.home.SettingService;
import ctd.util.AppContextHolder;
import ctd.util.DomainUtil;
import ctd.util.context.ContextUtils;

/**
 * Accounts of the other version over the built users and roles: the logged-on user's token set by the front servlet,
 * the lock-out after failed logons, the user's roles (userPropService) and the settings of the home page
 * (homeSettingService). u1 is a user of SYS_USERS with two roles (SYS_UserProp 11, 12), u3 one with a single role.
 */
public class AccountsTest {

	@BeforeClass
	public static void start() throws Exception {
		// start() returns at once if another class in this JVM has already started the server, so
		// the server is shared.
		TestServer.start();
		// u1 gets two role rows, 11 and 12, and u3 gets one, 13. All of them are under ORG1 in the
		// configuration domain.
		sql("insert into SYS_USERS (userId, password, userVersion) values ('u1', '202cb962ac59075b964b07152d234b70', '1')",
				"insert into SYS_USERS (userId, password, userVersion) values ('u3', '202cb962ac59075b964b07152d234b70', '1')",
				"insert into SYS_Personnel (personId, personName) values ('u1', '李四')",
				"insert into SYS_Personnel (personId, personName) values ('u3', '王五')",
				"insert into SYS_UserProp (id, userId, jobId, manaUnitId, domain) values (11, 'u1', 'clerk', 'ORG1', 'configuration')",
				"insert into SYS_UserProp (id, userId, jobId, manaUnitId, domain) values (12, 'u1', 'admin', 'ORG1', 'configuration')",
				"insert into SYS_UserProp (id, userId, jobId, manaUnitId, domain) values (13, 'u3', 'clerk', 'ORG1', 'configuration')");
	}

	/**
	 * Runs the statements in order on one fresh connection. If one throws, the later ones are
	 * skipped, and try-with-resources still closes the statement and the connection.
	 */
	static void sql(String... statements) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between these short
		// connections.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:ctd;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
				Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when there is no row. Any
	 * further rows are ignored.
	 */
	static String query(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:ctd;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** the tokens of a user: the first is the one the front servlet sets */
	static Iterator<UserRoleToken> tokens(String uid) throws Exception {
		// The tests rely on a stable token order: the first token is the current one and the
		// second is u1's other role.
		return AccountCenter.getUser(uid).getUserRoleTokens().iterator();
	}

	@Test
	public void theLoggedOnUsersTokenCannotBeLoggedOffButAnotherRoleCan() throws Exception {
		Client u1 = new Client();
		assertEquals(200, u1.call("logon", "uid", "u1", "psw", "123").get("x-response-code"));
		Iterator<UserRoleToken> it = tokens("u1");
		// Both ids are read after the logon, so current is the token that session actually holds.
		int current = it.next().getId(), other = it.next().getId();
		// Logging off the session's own token is refused with code 405, while the other role logs
		// off with 200 and its row's logoff column becomes "1".
		assertEquals(405, u1.call("userPropService", "op", "logoff", "userId", "u1", "pkey", current).get("code"));
		assertEquals(200, u1.call("userPropService", "op", "logoff", "userId", "u1", "pkey", other).get("x-response-code"));
		assertEquals("1", query("select logoff from SYS_UserProp where id = " + other));
		// A call with no op is answered with code 401.
		assertEquals(401, u1.call("userPropService").get("code"));
	}

	@Test
	public void userPropServiceSavesAndChangesARole() throws Exception {
		Client u1 = new Client();
		u1.call("logon", "uid", "u1", "psw", "123");
		Map<String, Object> role = new HashMap<String, Object>();
		role.put("userId", "u3");
		role.put("jobId", "clerk");
		role.put("manaUnitId", "ORG1");
		role.put("domain", "configuration");
		role.put("roleprops", Arrays.asList(map("propKey", "dataUnit", "propValue", "ORG1"), map("propKey", "phone", "propValue", "110")));
		Map<String, Object> res = u1.call("userPropService", "op", "create", "body", role);
		assertEquals(200, res.get("x-response-code"));
		// The id generated by create is put back into the body, so update changes that same row.
		Object id = ((Map<?, ?>) res.get("body")).get("id");
		role.put("id", id);
		role.put("jobId", "admin");
		assertEquals(200, u1.call("userPropService", "op", "update", "body", role).get("x-response-code"));
		assertEquals("admin", query("select jobId from SYS_UserProp where id = " + id));
		// the role's properties with their aliases (roleprop) and values, a coded one by its text
		List<String> props = new ArrayList<String>();
		// cnd is a nested list expression, eq of field urt and integer id, which keeps only the
		// new role's properties.
		for (Object p : (List<?>) u1.call("userPropService", "op", "queryprop", "domain", "configuration", "body",
				map("flag", "update", "cnd", Arrays.asList("eq", Arrays.asList("$", "urt"), Arrays.asList("i", id)))).get("body")) {
			props.add(((Map<?, ?>) p).get("hKey") + " " + ((Map<?, ?>) p).get("key") + " " + ((Map<?, ?>) p).get("value"));
		}
		// Each entry reads hKey, alias, value. dataUnit's code ORG1 comes back as its dictionary
		// text, while phone 110 stays as entered.
		assertEquals(Arrays.asList("dataUnit 数据管理单元 总部", "phone 联系电话 110"), props);
		Map<?, ?> r = (Map<?, ?>) ((List<?>) u1.call("userPropService", "op", "query", "schema", "SYS_UserProp", "cnd",
				Arrays.asList("eq", Arrays.asList("$", "id"), Arrays.asList("i", id))).get("body")).get(0);
		// roleId joins manaUnitId and jobId with @, here ORG1@admin. The _text fields carry the
		// dictionary texts of the unit and the role.
		assertEquals("ORG1@admin 总部 系统管理员", r.get("roleId") + " " + r.get("manageUnitId_text") + " " + r.get("roleId_text"));
	}

	@Test
	public void logonFailedTooOftenIsForbiddenForTheDictionarysTime() throws Exception {
		// the accessSecurity dictionary allows two failures
		Files.write(new File(TestServer.webapp(), "WEB-INF/config/dictionary/accessSecurity.xml").toPath(),
				"<dic><item key='count' text='2'/><item key='logonTime' text='10'/><item key='forbidTime' text='30'/></dic>"
						.getBytes(StandardCharsets.UTF_8));
		// The reload makes the rewritten file take effect at once. The edit stays in the webapp
		// copy for the rest of the JVM.
		DictionaryController.instance().reload("accessSecurity");
		// Each attempt uses a new Client, so no session cookie carries over and the counting is
		// tied to the user id.
		assertEquals(501, new Client().call("logon", "uid", "u3", "psw", "bad").get("x-response-code"));
		assertEquals(200, new Client().call("logon", "uid", "u3", "psw", "123").get("x-response-code"));
		assertEquals(501, new Client().call("logon", "uid", "u3", "psw", "bad").get("x-response-code"));
		assertEquals(501, new Client().call("logon", "uid", "u3", "psw", "bad").get("x-response-code"));
		Map<String, Object> res = new Client().call("logon", "uid", "u3", "psw", "123");
		// After the two failures that follow the successful logon, even the right password gets
		// 503, and the message carries the forbidTime of 30.
		assertEquals(503, res.get("x-response-code"));
		assertEquals("AccessForbidden:30", res.get("x-response-msg"));
	}

	@Test
	public void settingsListTheOtherRolesShowATokenAndChangeThePassword() throws Exception {
		Iterator<UserRoleToken> it = tokens("u1");
		// The service reads the current token from this thread, as the front servlet would set it.
		// With the first token current, loadRoles lists only the other role.
		ContextUtils.put("$userRoleToken", it.next());
		int other = it.next().getId();
		// The service runs outside any request, so the configuration server's domain is activated
		// here by hand.
		DomainUtil.addActiveDomain(AppContextHolder.getConfigServerName());
		SettingService settings = AppContextHolder.getBean("homeSettingService", SettingService.class);
		List<Map<String, Object>> roles = settings.loadRoles();
		assertEquals(1, roles.size());
		assertEquals(other, roles.get(0).get("id"));
		assertEquals("总部", roles.get(0).get("deptTitle"));
		Map<String, Object> token = settings.loadUsertoken(other);
		assertEquals("u1", token.get("userId"));
		assertEquals("李四", token.get("userName"));

		// A wrong current password returns 501 and leaves the password unchanged, which the next
		// successful change from 123 shows.
		assertEquals(501, settings.changePassWord(map("psw", "bad", "newPsw", "456")));
		assertEquals(200, settings.changePassWord(map("psw", "123", "newPsw", "456")));
		assertEquals(200, new Client().call("logon", "uid", "u1", "psw", "456").get("x-response-code"));
		// The password goes back to 123 because other tests log u1 on with it.
		assertEquals(200, settings.changePassWord(map("psw", "456", "newPsw", "123")));
	}
}
