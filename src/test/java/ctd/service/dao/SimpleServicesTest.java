/*
 * Tests simpleQuery, simpleSave and simpleRemove as admin, and provides the logon and map helpers
 * that the other test classes import. All tests share one in-memory database kept by the server,
 * so each uses its own codes (Q*, S1, D*, u9, the TEST_Bill schema) to stay out of the others'
 * way.
 */
package ctd.service.dao;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;

/**
 * simpleQuery, simpleSave and simpleRemove through the running program, the keys simpleSave takes from a
 * schema's key rules, and the error paths that leave the data as it was.
 */
public class SimpleServicesTest {
	private static TestServer.Client admin;

	@BeforeClass
	public static void logon() throws Exception {
		admin = logon("admin");
	}

	/** a browser logged on as uid (password 123) */
	public static TestServer.Client logon(String uid) throws Exception {
		TestServer.Client c = new TestServer.Client();
		// Every test user has password 123, and a failed logon fails the calling test right here.
		assertEquals(200, c.call("logon", "uid", uid, "psw", "123").get("x-response-code"));
		return c;
	}

	/** a map of the given keys and values */
	public static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Arguments are read in key, value pairs, and a later duplicate key overwrites an earlier
		// one. An odd count throws on the last key's missing value, and a key that is not a String
		// throws ClassCastException.
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> org(String code, String name, String parent) {
		return map("organizCode", code, "organizName", name, "organizType", "01", "parentId", parent);
	}

	@Test
	public void queryWithConditionAndPaging() throws Exception {
		for (String code : new String[] { "Q1", "Q2", "Q3", "R1" }) {
			assertEquals(200, admin.call("simpleSave", "schema", "SYS_Organization", "op", "create", "body", org(code, "院" + code, null)).get("x-response-code"));
		}
		// like on organizCode with Q% matches Q1, Q2 and Q3 but not R1.
		List<?> cnd = Arrays.asList("like", Arrays.asList("$", "organizCode"), Arrays.asList("s", "Q%"));
		// Page 2 of size 2 over 3 matches holds one row, while totalCount stays 3.
		Map<String, Object> res = admin.call("simpleQuery", "schema", "SYS_Organization", "cnd", cnd, "pageNo", 2, "pageSize", 2);
		assertEquals(200, res.get("x-response-code"));
		assertEquals(3, res.get("totalCount"));
		List<?> body = (List<?>) res.get("body");
		assertEquals(1, body.size());
		// Each dictionary field comes back with a _text companion that holds its text.
		assertEquals("机构", ((Map<?, ?>) body.get(0)).get("organizType_text"));
	}

	@Test
	public void saveCreatesAndUpdatesRemoveRemoves() throws Exception {
		Map<String, Object> res = admin.call("simpleSave", "schema", "SYS_Personnel", "op", "create", "body", map("personId", "S1", "personName", "张三", "gender", "1"));
		// Create answers only the key map of the new record.
		assertEquals(map("personId", "S1"), res.get("body"));
		// The update body leaves gender out, and the gender text check below shows the stored
		// gender is kept.
		res = admin.call("simpleSave", "schema", "SYS_Personnel", "op", "update", "body", map("personId", "S1", "personName", "张四"));
		assertEquals(200, res.get("x-response-code"));
		Map<?, ?> rec = (Map<?, ?>) ((List<?>) person(admin, "S1").get("body")).get(0);
		assertEquals("张四", rec.get("personName"));
		assertEquals("男", rec.get("gender_text"));

		// simpleRemove answers the number of rows removed.
		assertEquals(1, admin.call("simpleRemove", "schema", "SYS_Personnel", "pkey", "S1").get("body"));
		assertEquals(0, person(admin, "S1").get("totalCount"));
	}

	private static Map<String, Object> person(TestServer.Client c, String id) throws Exception {
		return c.call("simpleQuery", "schema", "SYS_Personnel", "cnd", Arrays.asList("eq", Arrays.asList("$", "personId"), Arrays.asList("s", id)));
	}

	@Test
	public void keysFollowTheSchemaRulesAndRestartEachDay() throws Exception {
		// The new schema's key is DH, then today's date as yyyyMMdd, then a 6-digit counter
		// starting at 1. The counter is tied to the day rule through seedRel, so it starts over
		// when the day part changes.
		Files.write(new File(TestServer.webapp(), "WEB-INF/config/schema/TEST_Bill.xml").toPath(), ("<entry id=\"TEST_Bill\" alias=\"单据\">"
				+ "<item id=\"billNo\" alias=\"单号\" pkey=\"true\" generator=\"assigned\"><key>"
				+ "<rule type=\"string\" length=\"2\">DH</rule><rule type=\"date\" name=\"day\" length=\"8\" timeFormat=\"yyyyMMdd\"/>"
				+ "<rule type=\"increase\" length=\"6\" startPos=\"1\" seedRel=\"day\"/></key></item>"
				+ "<item id=\"title\" alias=\"标题\"/><item id=\"phone\" alias=\"手机\" mobile=\"true\"/></entry>").getBytes(StandardCharsets.UTF_8));
		// Opens the same in-memory database the server uses, kept alive by DB_CLOSE_DELAY=-1, and
		// inserts a key from an earlier day with counter 000042.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:ctd;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "")) {
			c.createStatement().execute("insert into TEST_Bill(billNo,title) values('DH20000101000042','an earlier day')");
		}
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		for (String n : new String[] { "000001", "000002" }) {
			Map<String, Object> res = admin.call("simpleSave", "schema", "TEST_Bill", "op", "create", "body", map("title", n));
			// The earlier day's counter does not carry over, so today's first two keys end in
			// 000001 and 000002.
			assertEquals(map("billNo", "DH" + today + n), res.get("body"));
		}
		// phone is marked mobile; this number is accepted and the counter goes on to 000003.
		Map<String, Object> res = admin.call("simpleSave", "schema", "TEST_Bill", "op", "create", "body", map("title", "t", "phone", "17712345678"));
		assertEquals(map("billNo", "DH" + today + "000003"), res.get("body"));
	}

	@Test
	public void refusedSavesAndRemovesLeaveTheData() throws Exception {
		// a duplicate code
		admin.call("simpleSave", "schema", "SYS_Organization", "op", "create", "body", org("D1", "甲院", null));
		Map<String, Object> res = admin.call("organizationService", "schema", "SYS_Organization", "op", "create", "body", org("D1", "乙院", null));
		// organizationService refuses the duplicate code with 550, and the first unit's name is
		// kept.
		assertEquals(550, res.get("x-response-code"));
		assertEquals("甲院", orgName("D1"));
		// a missing required field
		res = admin.call("simpleSave", "schema", "SYS_Organization", "op", "create", "body", org("D2", "", null));
		// An empty name counts as a missing required field: 408, and nothing is saved.
		assertEquals(408, res.get("x-response-code"));
		assertEquals(null, orgName("D2"));
		// the remove of a unit with sub-units
		admin.call("simpleSave", "schema", "SYS_Organization", "op", "create", "body", org("D3", "丙院", "D1"));
		res = admin.call("organizationService", "schema", "SYS_Organization", "op", "remove", "fieldName", "organizCode", "fieldValue", "D1");
		// D1 has the sub-unit D3, so its remove is refused with 550 and D1 stays.
		assertEquals(550, res.get("x-response-code"));
		assertEquals("甲院", orgName("D1"));
		// a remove the user's storage rights refuse
		admin.call("simpleSave", "schema", "SYS_USERS", "op", "create", "body", map("userId", "u9", "password", "x"));
		// clerk's storage rights forbid removes on SYS_USERS, which gives 409 with
		// NoRemovePermission.
		res = logon("clerk").call("simpleRemove", "schema", "SYS_USERS", "pkey", "u9");
		assertEquals(409, res.get("x-response-code"));
		assertEquals("NoRemovePermission", res.get("x-response-msg"));
		// u9 is still there as the only row of the table.
		assertEquals(1, admin.call("simpleQuery", "schema", "SYS_USERS").get("totalCount"));
	}

	private static Object orgName(String code) throws Exception {
		List<?> body = (List<?>) admin.call("simpleQuery", "schema", "SYS_Organization", "cnd",
				Arrays.asList("eq", Arrays.asList("$", "organizCode"), Arrays.asList("s", code))).get("body");
		// Answers null when no unit has the code.
		return body.isEmpty() ? null : ((Map<?, ?>) body.get(0)).get("organizName");
	}
}
