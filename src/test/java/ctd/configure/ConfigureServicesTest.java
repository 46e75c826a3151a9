/*
 * Calls the configuration services over HTTP through one admin session that is opened once for the
 * class. Most checks read x-response-code or body, and a few read totalCount. Each test drives one
 * service through create, update, query and remove steps, and compares codes and returned rows.
 * The codes seen include 550 for a duplicate key or a unit that still has offices, 450 for
 * SchemaConfig's duplicate save or missing remove, and 406 for an unknown unit. All tests share
 * the database and the webapp copy.
 */
package ctd.configure;

import static ctd.service.dao.SimpleServicesTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;
import ctd.service.dao.SimpleServicesTest;

/**
 * The ctd.configure services by their bean ids, and SchemaConfig through the configuration service.
 */
public class ConfigureServicesTest {
	private static TestServer.Client admin;

	@BeforeClass
	public static void logon() throws Exception {
		admin = SimpleServicesTest.logon("admin");
	}

	private static Object code(Map<String, Object> res) {
		return res.get("x-response-code");
	}

	private static Object body(Map<String, Object> res) {
		return res.get("body");
	}

	@Test
	public void userServiceSavesAUserThatLogsOnFromTheDatabase() throws Exception {
		// The person row is created first, so that U1's later logon can return its personName.
		assertEquals(200, code(admin.call("personnelService", "schema", "SYS_Personnel", "op", "create", "body", map("personId", "U1", "personName", "李四", "organizCode", "ORG1"))));
		List<?> props = Arrays.asList(map("userId", "U1", "jobId", "clerk", "manaUnitId", "ORG1", "domain", "configuration"));
		// prop carries the user's role rows, and they are created together with the user.
		Map<String, Object> res = admin.call("userService", "op", "create", "body", map("userId", "U1", "password", "123", "prop", props));
		assertEquals(200, code(res));
		assertEquals("U1", ((Map<?, ?>) body(res)).get("userId"));
		// forConfig true makes the logon go through the users saved in the database; the reply
		// carries userName.
		assertEquals("李四", new TestServer.Client().call("logon", "uid", "U1", "psw", "123", "forConfig", true).get("userName"));

		res = admin.call("userService", "op", "propQuery", "schema", "SYS_UserProp");
		// propQuery returns the role rows, and U1's clerk row is expected first.
		assertEquals("clerk", ((Map<?, ?>) ((List<?>) body(res)).get(0)).get("jobId"));
		// remove takes userId and domain. After it, SYS_USERS holds no rows.
		assertEquals(200, code(admin.call("userService", "op", "remove", "body", map("userId", "U1", "domain", "configuration"))));
		assertEquals(0, admin.call("simpleQuery", "schema", "SYS_USERS").get("totalCount"));
	}

	@Test
	public void personnelServiceCreatesUpdatesAndRemoves() throws Exception {
		assertEquals(200, code(admin.call("personnelService", "schema", "SYS_Personnel", "op", "create", "body", map("personId", "P1", "personName", "王五"))));
		// A second create with the same personId gives 550.
		assertEquals(550, code(admin.call("personnelService", "schema", "SYS_Personnel", "op", "create", "body", map("personId", "P1", "personName", "王六"))));
		assertEquals(200, code(admin.call("personnelService", "schema", "SYS_Personnel", "op", "update", "body", map("personId", "P1", "personName", "王七"))));
		// remove names the key column in fieldName and the key value in fieldValue.
		assertEquals(200, code(admin.call("personnelService", "op", "remove", "schema", "SYS_Personnel", "fieldName", "personId", "fieldValue", "P1")));
		assertEquals(0, admin.call("simpleQuery", "schema", "SYS_Personnel").get("totalCount"));
	}

	@Test
	public void organizationServiceSavesAndRemovesUnits() throws Exception {
		assertEquals(200, code(admin.call("organizationService", "schema", "SYS_Organization", "op", "create", "body", map("organizCode", "O1", "organizName", "一院", "organizType", "01"))));
		assertEquals(200, code(admin.call("organizationService", "schema", "SYS_Office", "op", "create", "body", map("officeCode", "K1", "officeName", "内科", "organizType", "02", "organizCode", "O1"))));
		assertEquals(200, code(admin.call("organizationService", "schema", "SYS_Organization", "op", "update", "body", map("organizCode", "O1", "organizName", "第一医院", "organizType", "01"))));
		Map<?, ?> office = (Map<?, ?>) ((List<?>) body(admin.call("simpleQuery", "schema", "SYS_Office"))).get(0);
		// The office's organizCode_text follows the unit's updated name.
		assertEquals("第一医院", office.get("organizCode_text"));
		// a unit with offices stays, an office goes
		assertEquals(550, code(admin.call("organizationService", "schema", "SYS_Organization", "op", "remove", "fieldName", "organizCode", "fieldValue", "O1")));
		assertEquals(200, code(admin.call("organizationService", "schema", "SYS_Office", "op", "remove", "fieldName", "officeCode", "fieldValue", "K1")));
		assertEquals(200, code(admin.call("organizationService", "schema", "SYS_Organization", "op", "remove", "fieldName", "organizCode", "fieldValue", "O1")));
	}

	@Test
	public void manageServiceAddsAndLoadsUnits() throws Exception {
		Map<String, Object> item = map("dicId", "manageUnit", "parentKey", "ORG1", "key", "ORG101", "text", "分部", "type", "02");
		assertEquals(200, code(admin.call("manageService", "cmd", "createItem", "body", item)));
		Map<?, ?> unit = (Map<?, ?>) body(admin.call("manageService", "cmd", "loadData", "body", map("dicId", "manageUnit", "key", "ORG101")));
		assertEquals("分部", unit.get("text"));
		// The type code 02 loads as a key and text pair, and an unknown key gives 406.
		assertEquals(map("key", "02", "text", "科室"), unit.get("type"));
		assertEquals(406, code(admin.call("manageService", "cmd", "loadData", "body", map("dicId", "manageUnit", "key", "ORG9"))));
		// the unit editor sends the item's props along
		item = map("dicId", "manageUnit", "key", "ORG101", "text", "分院", "type", "02", "props", Arrays.asList());
		assertEquals(200, code(admin.call("manageService", "cmd", "updateItem", "body", item)));
		assertEquals("分院", ((Map<?, ?>) body(admin.call("manageService", "cmd", "loadData", "body", map("dicId", "manageUnit", "key", "ORG101")))).get("text"));
	}

	@Test
	public void dictionaryEditorSearchesSeeTheUnitEditorsChanges() throws Exception {
		// The first search loads positionDic before the unit changes, so the later searches show
		// that create, update and remove reached the loaded dictionary.
		admin.call("dicConfig", "cmd", "itemSearch", "dicId", "positionDic", "value", "ORG");
		assertEquals(200, code(admin.call("manageService", "cmd", "createItem", "body",
				map("dicId", "manageUnit", "parentKey", "ORG1", "key", "ORG102", "text", "甲部", "type", "02"))));
		assertEquals(200, code(admin.call("manageService", "cmd", "updateItem", "body",
				map("dicId", "manageUnit", "key", "ORG102", "text", "乙部", "type", "02"))));
		// path is the chain of keys from the parent, ORG1/ORG102, and text shows the update.
		assertEquals(map("key", "ORG102", "text", "乙部", "path", "ORG1/ORG102"),
				((List<?>) body(admin.call("dicConfig", "cmd", "itemSearch", "dicId", "positionDic", "value", "ORG102"))).get(0));
		assertEquals(200, code(admin.call("manageService", "cmd", "removeItem", "body", map("dicId", "manageUnit", "key", "ORG102"))));
		assertEquals(Arrays.asList(), body(admin.call("dicConfig", "cmd", "itemSearch", "dicId", "positionDic", "value", "ORG102")));
	}

	@Test
	public void organizTypeServiceListsTheUnitTypes() throws Exception {
		List<?> types = (List<?>) body(admin.call("organizTypeService", "cmd", "doCreateGrid"));
		// doCreateGrid lists the unit types in order, with the texts of 01 and 02.
		assertEquals(Arrays.asList("机构", "科室"), Arrays.asList(((Map<?, ?>) types.get(0)).get("text"), ((Map<?, ?>) types.get(1)).get("text")));
	}

	@Test
	public void roleConfigCreatesAndLoadsARole() throws Exception {
		// apps is a comma list of typed paths. loadById returns it as a list whose first key is
		// app.sys.
		Map<String, Object> role = map("id", "auditor", "name", "审核员", "apps", "app.sys,catalog.sys.base,module.base.users");
		assertEquals(200, code(admin.call("roleConfig", "cmd", "create", "body", role)));
		// Creating an existing role id again gives 550.
		assertEquals(550, code(admin.call("roleConfig", "cmd", "create", "body", role)));
		Map<?, ?> apps = (Map<?, ?>) ((List<?>) ((Map<?, ?>) body(admin.call("roleConfig", "cmd", "loadById", "body", map("pkey", "auditor")))).get("apps")).get(0);
		assertEquals("app.sys", apps.get("key"));
	}

	@Test
	public void roleConfigUpdateKeepsTheRolesStorageRules() throws Exception {
		Map<String, Object> clerk = map("id", "clerk", "name", "业务员", "apps", "app.sys,catalog.sys.base,module.base.users,action.users.create");
		assertEquals(200, code(admin.call("roleConfig", "cmd", "update", "body", clerk)));
		File role = new File(TestServer.webapp(), "WEB-INF/config/role/clerk.xml");
		// After the update rewrites clerk.xml, the password entry with acValue 0000 is still in
		// the file, checked as text.
		assertTrue(new String(Files.readAllBytes(role.toPath()), StandardCharsets.UTF_8).contains("<entry id=\"SYS_USERS.password\" acValue=\"0000\"/>"));
	}

	@Test
	public void applicationConfigSavesAModule() throws Exception {
		Map<String, Object> module = map("op", "create", "id", "notes", "parentId", "base", "title", "便笺", "script", "app.sys.Notes", "iconCls", "notes");
		assertEquals(200, code(admin.call("applicationConfig", "cmd", "saveModule", "body", module)));
		List<?> modules = (List<?>) body(admin.call("applicationConfig", "cmd", "loadAllModules", "id", "base"));
		// The new module is appended as the last module of base.
		assertEquals("notes", ((Map<?, ?>) modules.get(modules.size() - 1)).get("id"));
	}

	@Test
	public void quickConfigLoadsAndRemovesTheUsersQuickModules() throws Exception {
		// The quick row is inserted through simpleSave without a code check, so loadData is the
		// first thing to show it.
		admin.call("simpleSave", "schema", "SYS_Quick", "op", "create", "body", map("userId", "admin", "appId", "sys", "catalogId", "base", "moduleId", "users"));
		List<?> quick = (List<?>) body(admin.call("quickConfig", "op", "loadData"));
		assertEquals("users", ((Map<?, ?>) quick.get(0)).get("moduleId"));
		// remove takes the module id as fieldValue, and then loadData comes back empty.
		assertEquals(200, code(admin.call("quickConfig", "op", "remove", "fieldValue", "users")));
		assertTrue(((List<?>) body(admin.call("quickConfig", "op", "loadData"))).isEmpty());
	}

	@Test
	public void settingServiceLoadsTheUsersRoles() throws Exception {
		List<?> roles = (List<?>) body(admin.call("settingService", "op", "loadRoles", "domain", "configuration"));
		// The first role is admin's, with id ORG1@admin and the role's title.
		assertEquals(map("id", "ORG1@admin", "title", "系统管理员", "iconCls", "role"), roles.get(0));
	}

	@Test
	public void schemaConfigThroughConfiguration() throws Exception {
		Map<String, Object> schema = map("id", "TEST_Note", "alias", "便笺", "items", Arrays.asList(map("id", "noteId", "alias", "编号", "pkey", "true")));
		// SchemaConfig is reached by className and operate. A second save of the same id and a
		// remove of a missing id both give 450.
		assertEquals(200, code(admin.call("configuration", "className", "SchemaConfig", "operate", "save", "body", schema)));
		assertEquals(450, code(admin.call("configuration", "className", "SchemaConfig", "operate", "save", "body", schema)));
		Map<?, ?> loaded = (Map<?, ?>) body(admin.call("configuration", "className", "SchemaConfig", "operate", "load", "pkey", "TEST_Note"));
		assertEquals("便笺", loaded.get("alias"));
		assertEquals(200, code(admin.call("configuration", "className", "SchemaConfig", "operate", "remove", "pkey", "TEST_Note")));
		assertEquals(450, code(admin.call("configuration", "className", "SchemaConfig", "operate", "remove", "pkey", "TEST_Note")));
	}
}
