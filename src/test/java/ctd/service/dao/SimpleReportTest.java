/*
 * Builds a city with two districts and three persons once in records, then runs each kind of
 * report schema through simpleReport and checks the rows exactly. All tests share these records:
 * district 330102 holds P1 (gender 1) and P2 (gender 2), and 330103 holds P3 (gender 2). rows
 * checks the status code and the paging fields before it hands back the body.
 */
package ctd.service.dao;

import static ctd.service.dao.SimpleServicesTest.map;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;

/**
 * simpleReport through the running program, a report of each type of ReportSchemaController (the files of
 * WEB-INF/config/report) over persons of two districts of a city; the report schema of reportSchemaLoader.
 */
public class SimpleReportTest {
	private static TestServer.Client admin;

	@BeforeClass
	public static void records() throws Exception {
		admin = SimpleServicesTest.logon("admin");
		// Each entry is code, name and parent; the city has a null parent.
		String[][] orgs = { { "3301", "市", null }, { "330102", "甲区", "3301" }, { "330103", "乙区", "3301" } };
		for (String[] o : orgs) {
			assertEquals(200, admin.call("simpleSave", "schema", "SYS_Organization", "op", "create", "body",
					map("organizCode", o[0], "organizName", o[1], "organizType", "01", "parentId", o[2])).get("x-response-code"));
		}
		// Each entry is id, gender code and a 9-character unit code whose first six characters are
		// the district code.
		String[][] persons = { { "P1", "1", "330102001" }, { "P2", "2", "330102002" }, { "P3", "2", "330103001" } };
		for (String[] p : persons) {
			assertEquals(200, admin.call("simpleSave", "schema", "SYS_Personnel", "op", "create", "body",
					map("personId", p[0], "personName", "人" + p[0], "gender", p[1], "organizCode", p[2])).get("x-response-code"));
		}
	}

	/** the rows of a report, after checking the answer's code and counts */
	private static List<?> rows(Map<String, Object> res) {
		assertEquals(200, res.get("x-response-code"));
		List<?> body = (List<?>) res.get("body");
		// SimpleReport answers them as text (Context.value)
		assertEquals(Arrays.asList("" + body.size(), "" + body.size(), "1"), Arrays.asList(res.get("totalCount"), res.get("pageSize"), res.get("pageNo")));
		return body;
	}

	@Test
	public void plainReportCountsByGroupUnderItsConditionWithTheQueryArgs() throws Exception {
		// Over all three persons: one of gender 1 and two of gender 2.
		assertEquals(Arrays.asList(map("gender", "1", "gender_text", "男", "total", 1), map("gender", "2", "gender_text", "女", "total", 2)),
				rows(admin.call("simpleReport", "schema", "personGender")));
		// The unit argument is a like pattern, so 330103% keeps only P3.
		assertEquals(Arrays.asList(map("gender", "2", "gender_text", "女", "total", 1)),
				rows(admin.call("simpleReport", "schema", "personGender", "unit", "330103%")));
	}

	@Test
	public void compositeReportMergesTheDictionaryWithTheCounts() throws Exception {
		// Unlike personGender, the composite report keeps the dictionary entry with no matches and
		// shows it with total 0.
		assertEquals(Arrays.asList(map("gender", "1", "gender_text", "男", "total", 0), map("gender", "2", "gender_text", "女", "total", 1)),
				rows(admin.call("simpleReport", "schema", "personGenderAll", "unit", "330103%")));
	}

	@Test
	public void dynamicReportHasAColumnPerChildUnitAndASumRow() throws Exception {
		List<?> rows = rows(admin.call("simpleReport", "schema", "personUnitDynamic", "organizCode", "3301"));
		// There is one row per child unit of 3301 and one column per child unit; 330102's own
		// column counts its 2 persons.
		assertEquals(map("organizCode", "330102", "organizCode_text", "甲区", "330102", 2, "330103", 0), rows.get(0));
		assertEquals(map("organizCode", "330103", "organizCode_text", "乙区", "330102", 0, "330103", 1), rows.get(1));
		// The last row has no organizCode and sums each column as doubles: 2 + 0 = 2.0 and 0 + 1 =
		// 1.0.
		assertEquals(map("330102", 2.0, "330103", 1.0), rows.get(2));
	}

	@Test
	public void dynamicReportKeepsTheRequestCondition() throws Exception {
		// The request cnd a.gender = 2 applies on top of the report's own grouping, which leaves
		// P2 and P3.
		List<?> rows = rows(admin.call("simpleReport", "schema", "personUnitDynamic", "organizCode", "3301", "cnd",
				Arrays.asList("eq", Arrays.asList("$", "a.gender"), Arrays.asList("s", "2"))));
		assertEquals(map("organizCode", "330102", "organizCode_text", "甲区", "330102", 1, "330103", 0), rows.get(0));
		// Each district now has one matching person, so both sums are 1.0.
		assertEquals(map("330102", 1.0, "330103", 1.0), rows.get(2));
	}

	@Test
	public void levelReportGroupsByTheCodeOfTheNextLevel() throws Exception {
		assertEquals(Arrays.asList(map("organizCode", "330102", "organizCode_text", "甲区", "total", 2),
				map("organizCode", "330103", "organizCode_text", "乙区", "total", 1)),
				rows(admin.call("simpleReport", "schema", "personUnitLevel")));
		// With len 9 the grouping uses the full 9-character unit codes of the persons, so each of
		// the three persons forms its own row.
		assertEquals(3, rows(admin.call("simpleReport", "schema", "personUnitLevel", "len", "9")).size());
	}

	@Test
	public void percentReportDividesByItsBase() throws Exception {
		// KPI is the share of gender 2 per district times 100: 1 of 2 gives 50.0 and 1 of 1 gives
		// 100.0.
		assertEquals(Arrays.asList(map("organizCode", "330102", "organizCode_text", "甲区", "KPI", 50.0),
				map("organizCode", "330103", "organizCode_text", "乙区", "KPI", 100.0)),
				rows(admin.call("simpleReport", "schema", "femalePercent")));
	}

	@Test
	public void reportSchemaLoaderAnswersTheSchema() throws Exception {
		Map<?, ?> body = (Map<?, ?>) admin.call("reportSchemaLoader", "schema", "personGender").get("body");
		assertEquals("人员性别统计", body.get("title"));
		assertEquals(2, ((List<?>) body.get("items")).size());
		// The first query argument is the unit pattern used by personGender above.
		assertEquals("unit", ((Map<?, ?>) ((List<?>) body.get("args")).get(0)).get("id"));
	}

	@Test
	public void anUnknownReportIsNotFound() throws Exception {
		for (String service : new String[] { "simpleReport", "reportSchemaLoader" }) {
			Map<String, Object> res = admin.call(service, "schema", "nothing");
			assertEquals(404, res.get("x-response-code"));
			// Both services report a missing schema the same way, with 404 and NoSuchSchema.
			assertEquals("NoSuchSchema", res.get("x-response-msg"));
		}
	}
}
