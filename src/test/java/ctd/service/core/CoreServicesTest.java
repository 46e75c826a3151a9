/*
 * Exercises parseExcel, qualityDataService and topicUtil as admin against the running server. The
 * @BeforeClass logon starts a ZooKeeper stub and puts its address in the ctd.zkServer system
 * property before logging on, so that the property is set before any topic call. Each test creates
 * its own unit through org, so dictionary texts of the form code@name can be checked.
 */
package ctd.service.core;

import static ctd.service.dao.SimpleServicesTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;
import ctd.service.dao.SimpleServicesTest;
import ctd.stubs.ZooKeeperLauncher;

/**
 * parseExcel, qualityDataService and topicUtil (over the active store) through the running program.
 */
public class CoreServicesTest {
	private static TestServer.Client admin;

	@BeforeClass
	public static void logon() throws Exception {
		System.setProperty("ctd.zkServer", ZooKeeperLauncher.start(0));
		admin = SimpleServicesTest.logon("admin");
	}

	private static void org(String code, String name) throws Exception {
		// The 200 is asserted so that a failed setup stops the test before its real checks.
		assertEquals(200, admin.call("organizationService", "schema", "SYS_Organization", "op", "create", "body", map("organizCode", code, "organizName", name, "organizType", "01")).get("x-response-code"));
	}

	@Test
	public void parseExcelImportsPersonnel() throws Exception {
		org("E1", "东院");
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		// Row 0 is a header row with text only in column 2; data starts at row 1.
		sheet.createRow(0).createCell(2).setCellValue("姓名");
		// The assertion below shows how the indexed cells are read: column 5 becomes personId, the
		// texts in columns 3, 8, 9 and 12 become dictionary codes, and the unit name in column 11
		// is looked up to its code. That lookup is why org("E1", ...) runs first. A null entry
		// leaves its cell missing.
		String[] row = { "1", null, "赵一", "男", "1963年02月15日", "330102196302150011", null, "Z001", "临床", "二级", null, "东院", "中级" };
		HSSFRow r = sheet.createRow(1);
		for (int i = 0; i < row.length; i++) {
			if (row[i] != null) {
				r.createCell(i).setCellValue(row[i]);
			}
		}
		// The file goes into resources/temp under the webapp, and parseExcel is then given only
		// its bare name.
		File xls = new File(TestServer.webapp(), "resources/temp/persons.xls");
		xls.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(xls)) {
			wb.write(os);
		}
		assertEquals(200, admin.call("parseExcel", "file", "persons.xls").get("x-response-code"));
		// Takes the first personnel row, which relies on this being the only person in the table
		// at this point.
		Map<?, ?> p = (Map<?, ?>) ((List<?>) admin.call("simpleQuery", "schema", "SYS_Personnel").get("body")).get(0);
		assertEquals(map("personId", "330102196302150011", "personName", "赵一", "gender", "1", "majortype", "1", "operationtype", "2", "organizCode", "E1", "majorqualify", "3"),
				map("personId", p.get("personId"), "personName", p.get("personName"), "gender", p.get("gender"), "majortype", p.get("majortype"),
						"operationtype", p.get("operationtype"), "organizCode", p.get("organizCode"), "majorqualify", p.get("majorqualify")));
		// ID numbers stored as numbers, and a missing row between the data rows
		wb = new HSSFWorkbook();
		sheet = wb.createSheet();
		for (int n : new int[] { 1, 3 }) {
			r = sheet.createRow(n);
			r.createCell(2).setCellValue("钱" + n);
			// ID numbers are stored here as numeric cells, giving 330102630215000 + 1 and + 3. The
			// check below expects them back as full digit strings. Row 2 is left out entirely, and
			// that gap must not stop the import.
			r.createCell(5).setCellValue(330102630215000d + n);
		}
		try (FileOutputStream os = new FileOutputStream(xls)) {
			wb.write(os);
		}
		assertEquals(200, admin.call("parseExcel", "file", "persons.xls").get("x-response-code"));
		String persons = admin.call("simpleQuery", "schema", "SYS_Personnel").get("body").toString();
		assertTrue(persons, persons.contains("personId=330102630215001") && persons.contains("personId=330102630215003"));
	}

	@Test
	public void qualityDataServiceSumsAUnitsStagesAndNamesDataSetsAndErrorTypes() throws Exception {
		org("Q9", "九院");
		// Two main rows for the same day, unit and record class, with 3 successes each, 2 and then
		// 1 failures, and 1 unfinished each.
		for (int fail : new int[] { 2, 1 }) {
			admin.call("simpleSave", "schema", "QualityData_Main", "op", "create", "body", map("StatDate", "2024-03-15", "Authororganization", "Q9",
					"RecordClassifying", "PersonInfo", "Stage1Success", 3, "Stage1Fail", fail, "UnFinishCount", 1));
		}
		// An ErrorNumb row plus two Error rows of types 01 and 02, each with ErrorCount 2. The two
		// Error rows are what queryFlag 4 later pages through.
		admin.call("simpleSave", "schema", "QualityData_ErrorNumb", "op", "create", "body", map("StatDate", "2024-03-15", "Authororganization", "Q9", "RecordClassifying", "PersonInfo"));
		for (String type : new String[] { "01", "02" }) {
			admin.call("simpleSave", "schema", "QualityData_Error", "op", "create", "body", map("StatDate", "2024-03-15", "Authororganization", "Q9",
					"RecordClassifying", "PersonInfo", "ErrorType", type, "StageType", "1", "ErrorCount", 2));
		}
		// the data set DS01 of the resDataSet dictionary is recorded as PersonInfo
		Map<?, ?> unit = (Map<?, ?>) ((List<?>) admin.call("qualityDataService", "Authororganization", "Q9", "RecordClassifying", "DS01").get("body")).get(0);
		// The unit comes back as code@name, taken from the organization created above.
		assertEquals("Q9@九院", unit.get("Authororganization"));
		// The 3 successes of each of the two main rows sum to 6.
		assertEquals(6, unit.get("PersonInfoStage1Success"));
		assertEquals("3 | 2 | <span style='color:green;'>1</span>", unit.get("PersonInfoStage1Fail_text"));
		// the data sets that have data (DS02 has none), a data set's sums by its text, the error types' texts, the failures less the error rows
		List<?> sets = (List<?>) admin.call("qualityDataService", "queryFlag", 1, "DataStandardId", "V2011").get("body");
		// queryFlag 1 lists the data sets of standard V2011 that have data; only DS01 does.
		assertEquals("1 DS01", sets.size() + " " + ((Map<?, ?>) sets.get(0)).get("key"));
		sets = (List<?>) admin.call("qualityDataService", "queryFlag", 2, "DataStandardId", "V2011", "Authororganization", "Q9").get("body");
		assertEquals("PersonInfo@个人基本信息", ((Map<?, ?>) sets.get(0)).get("Authororganization"));
		sets = (List<?>) admin.call("qualityDataService", "queryFlag", 2, "DataStandardId", "V2011").get("body");
		assertEquals("PersonInfo@个人基本信息", ((Map<?, ?>) sets.get(0)).get("Authororganization"));
		assertTrue(String.valueOf(admin.call("qualityDataService").get("body")).contains("Authororganization=Q9@九院"));
		// Under queryFlag 3, Q9 is not resolved to its name, and the field shows the fallback text
		// instead.
		assertTrue(admin.call("qualityDataService", "queryFlag", 3, "Authororganization", "Q9").get("body").toString().contains("Authororganization=值不在字典中"));
		// queryFlag 4 pages the error rows, and the count is carried in totalCountOnHeader rather
		// than totalCount.
		assertEquals(2, admin.call("qualityDataService", "queryFlag", 4, "Authororganization", "Q9", "RecordClassifying", "PersonInfo", "pageSize", 10, "pageNo", 1).get("totalCountOnHeader"));
		Map<String, Object> errors = admin.call("qualityDataService", "queryFlag", 4, "Authororganization", "Q9", "RecordClassifying", "DS01", "pageSize", 10, "pageNo", 1);
		// By data set id the header count is still 2, while the body holds one row.
		assertEquals("2 1", errors.get("totalCountOnHeader") + " " + ((List<?>) errors.get("body")).size());
	}

	@Test
	public void topicUtilPublishesUpdatesAndRemovesTopics() throws Exception {
		Map<String, Object> topic = map("domain", "configuration", "enName", "orders", "cnName", "订单");
		assertEquals(true, admin.call("topicUtil", "op", "create", "body", topic).get("body"));
		// A second create of the same topic is refused with 500.
		assertEquals(500, admin.call("topicUtil", "op", "create", "body", topic).get("x-response-code"));
		topic.put("cnName", "订单变更");
		assertEquals(true, admin.call("topicUtil", "op", "update", "body", topic).get("body"));
		List<?> topics = (List<?>) admin.call("topicUtil", "op", "getTopics").get("body");
		assertTrue(topics.toString(), topics.toString().contains("cnName=订单变更"));
		// remove takes the English name as eName plus the domain, not the body map that create and
		// update take.
		assertEquals(true, admin.call("topicUtil", "op", "remove", "eName", "orders", "domain", "configuration").get("body"));
		assertFalse(admin.call("topicUtil", "op", "getTopics").get("body").toString().contains("enName=orders"));
	}
}
