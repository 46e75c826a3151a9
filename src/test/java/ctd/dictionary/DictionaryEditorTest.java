/*
 * Drives the dictionary editor and mapping services over RPC as a logged-on admin, then checks the
 * effects through both DictionaryController and Dictionaries, which read the same files in the
 * test webapp. start deletes files saved by earlier runs, writes dictionary files whose class
 * attribute names a custom dictionary class, and inserts domain, organization and office rows
 * directly into the in-memory H2 database. dic and mapping wrap the two services' request shapes.
 * Replies carry 200, or no code, on success, and 404 or 500 on failure. Every test shares the same
 * server, files and rows.
 */
package ctd.dictionary;

import static ctd.service.dao.SimpleServicesTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;
import ctd.controller.exception.ControllerException;
import ctd.dictionary.mapping.DictionaryMappingController;
import ctd.net.rpc.Client;
import ctd.resource.ResourceCenter;
import ctd.service.configure.DicConfig;
import ctd.service.configure.dictionary.ManageUnitDictionary;
import ctd.service.configure.dictionary.OfficeDictionary;
import ctd.service.dao.SimpleServicesTest;

/**
 * The dictionaries of the other version through the running program: the dictionary editor (dicConfig), dictionary
 * mapping (dictionaryMappingService), DictionaryController beside Dictionaries over the same files, the dictionary
 * classes named by dictionary files, and the RPC handlers of dictionaries and table data.
 */
public class DictionaryEditorTest {
	private static TestServer.Client admin;
	private static File dics;

	@BeforeClass
	public static void start() throws Exception {
		// Logging on first makes sure the server is running and TestServer.webapp is ready before
		// any file is written.
		admin = SimpleServicesTest.logon("admin");
		// Removing the saved dictionary list and the gender-to-majortype mapping file keeps
		// catalog and mapping results from depending on an earlier run.
		new File(ResourceCenter.getAbstractClassPath(DicConfig.dicListPath)).delete();
		new File(ResourceCenter.getAbstractClassPath("platform/reg/dicMapping/gender@-@majortype.dicm")).delete();
		dics = new File(TestServer.webapp(), "WEB-INF/config/dictionary");
		// Each file's class attribute names the dictionary class to build, and
		// dictionaryClassesNamedByTheirFiles reads them by these ids.
		write("officeTree", "<dic class='ctd.service.configure.dictionary.OfficeDictionary' entry='SYS_Office' keyField='officeCode'"
				+ " textField='officeName' parentField='parentId' props='officeCode,organizCode'/>");
		write("officeCompose", "<dic class='ctd.service.configure.dictionary.OfficeComposeDictionary' entry='SYS_Office'"
				+ " keyField='officeCode' textField='officeName' navDic='organizationDic' inDic='officeTree'/>");
		write("areaGrid", "<dic class='ctd.service.configure.dictionary.AreaGridDictionary' entry='SYS_Organization'"
				+ " keyField='organizCode' textField='organizName' searchKey='organizCode' codeRule='2,2' props='organizType,parentId,organizName,organizCode'/>");
		write("combine", "<dic class='ctd.dictionary.support.CombineDictionary' bean='tableDicLoader' method='initAllItems' navDic='organizationDic'>"
				+ "<properties><p name='dicId'>officeDic</p></properties></dic>");
		// Organization 01 has the child 0101, office K1 belongs to 01 and K2 has K1 as its
		// parentId, which gives the slices below their depth.
		sql("insert into SYS_DOMAIN (ID, DomainName, Status) values ('biz', '业务', '1')",
				"insert into SYS_Organization (organizCode, organizName) values ('01', '总院')",
				"insert into SYS_Organization (organizCode, organizName, parentId) values ('0101', '东院', '01')",
				"insert into SYS_Office (officeCode, officeName, organizCode, parentId) values ('K1', '内科', '01', '01')",
				"insert into SYS_Office (officeCode, officeName, organizCode, parentId) values ('K2', '心内科', '01', 'K1')");
	}

	private static void write(String id, String xml) throws Exception {
		Files.write(new File(dics, id + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void sql(String... sqls) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this connection closes,
		// so the rows remain for the server.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:ctd;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
				Statement st = c.createStatement()) {
			for (String s : sqls) {
				st.execute(s);
			}
		}
	}

	private static Map<String, Object> dic(String cmd, Object... kv) throws Exception {
		// Puts the cmd pair in front of the caller's pairs; for example, dic("dicSearch", "value",
		// "gend") sends cmd, dicSearch, value, gend to dicConfig.
		Object[] args = new Object[kv.length + 2];
		args[0] = "cmd";
		args[1] = cmd;
		System.arraycopy(kv, 0, args, 2, kv.length);
		return admin.call("dicConfig", args);
	}

	private static Map<String, Object> mapping(String command, Object... body) throws Exception {
		// The mapping service takes its arguments as a map under body, with the command beside it.
		return admin.call("dictionaryMappingService", "command", command, "body", map(body));
	}

	private static Dictionary get(String id) throws ControllerException {
		return DictionaryController.instance().get(id);
	}

	private static List<String> keys(List<DictionaryItem> items) {
		String[] ks = new String[items.size()];
		for (int i = 0; i < ks.length; i++) {
			ks[i] = items.get(i).getKey();
		}
		return Arrays.asList(ks);
	}

	@Test
	public void dictionaryIsAddedUpdatedAndRemoved() throws Exception {
		Map<String, Object> props = map("dicProps", Arrays.asList(map("name", "wbCode"), map("name", "pyCode")), "itemProps",
				Collections.emptyList());
		// The dictionary file is written at once, and the mapping tree has to be reloaded before
		// searchDictionary finds exactly one match for colo.
		assertEquals(200, dic("addDic", "body", map("id", "color", "alias", "颜色", "dicType", "XMLDictionary", "props", props)).get("code"));
		assertTrue(new File(dics, "color.xml").isFile());
		mapping("reloadDictionaryTree");
		assertEquals(1, mapping("searchDictionary", "query", "colo").get("totalCount"));
		// The item properties named in dicProps are filled by the server from the alias and can be
		// read through both controllers.
		assertEquals("uq", get("color").getProperty("wbCode"));
		assertEquals("ys", Dictionaries.instance().getDic("color").getProperty("pyCode"));

		assertEquals(200, dic("updateDic", "body", map("id", "color", "alias", "色彩", "dicType", "XMLDictionary", "props", props)).get("code"));
		assertEquals("色彩", get("color").getAlias());
		// After the alias changes, wbCode takes a new value, so updateDic computes the properties
		// again.
		assertEquals("qe", Dictionaries.instance().getDic("color").getProperty("wbCode"));

		assertEquals(200, dic("removeDic", "body", map("id", "color")).get("code"));
		assertFalse(new File(dics, "color.xml").exists());
		// Once the dictionary is removed, the controller answers with a ControllerException
		// carrying 404 instead of returning null.
		try {
			get("color");
			fail();
		} catch (ControllerException e) {
			assertEquals(404, e.getCode());
		}
	}

	@Test
	public void xmlDictionaryItemIsAddedUpdatedAndRemovedAndADuplicateKeyIsRefused() throws Exception {
		// addItem returns the properties it computed from the text under props.
		Map<String, Object> res = dic("addItem", "body", map("id", "gender", "key", "9", "text", "未说明", "props", Arrays.asList(map("name", "pyCode"))));
		assertEquals(200, res.get("code"));
		assertEquals("wsm", ((Map<?, ?>) res.get("props")).get("pyCode"));
		assertEquals("未说明", get("gender").getText("9"));
		assertEquals("未说明", Dictionaries.instance().getDic("gender").getText("9"));
		// A second addItem with key 9 is refused with 500.
		assertEquals(500, dic("addItem", "body", map("id", "gender", "key", "9", "text", "又一个", "props", Collections.emptyList())).get("code"));

		// The update replaces the text and fills wbCode, a property the add did not ask for.
		assertEquals(200, dic("updateItem", "body", map("id", "gender", "key", "9", "text", "未知", "props", Arrays.asList(map("name", "wbCode")))).get("code"));
		assertEquals("未知", get("gender").getText("9"));
		assertEquals("ft", get("gender").getItem("9").getProperty("wbCode"));

		assertEquals(200, dic("removeItem", "body", map("id", "gender", "key", "9")).get("code"));
		assertNull(get("gender").getItem("9"));
	}

	@Test
	public void tableDictionaryItemIsAddedUpdatedAndRemoved() throws Exception {
		// With dicType TableDictionary the item lives as a table row behind organizationDic; the
		// same map is reused for the add, the duplicate add, the update and the removal.
		Map<String, Object> item = map("id", "organizationDic", "dicType", "TableDictionary", "key", "09", "text", "新院", "props",
				Collections.emptyList());
		assertEquals(200, dic("addItem", "body", item).get("code"));
		assertEquals("新院", get("organizationDic").getText("09"));
		assertEquals(500, dic("addItem", "body", item).get("code"));
		item.put("text", "新院区");
		assertEquals(200, dic("updateItem", "body", item).get("code"));
		assertEquals("新院区", Dictionaries.instance().getDic("organizationDic").getText("09"));
		assertEquals(200, dic("removeItem", "body", item).get("code"));
		assertNull(get("organizationDic").getItem("09"));
	}

	@Test
	public void dictionariesItemsAndItemTextsAreSearched() throws Exception {
		// dicSearch matches dictionary ids from a partial value and returns maps keyed by dicId.
		List<?> found = (List<?>) dic("dicSearch", "value", "gend").get("body");
		assertEquals("gender", ((Map<?, ?>) found.get(0)).get("dicId"));
		found = (List<?>) dic("itemSearch", "dicId", "gender", "value", "女").get("body");
		// itemSearch matches item texts; for the top-level item 2 the path is just its key.
		assertEquals(Arrays.asList(map("key", "2", "text", "女", "path", "2")), found);
		// itemTextSearch takes the dictionary id under key and the item key under value.
		assertEquals("女", dic("itemTextSearch", "key", "gender", "value", "2").get("body"));
	}

	@Test
	public void dictionarySearchFollowsTheTreeAsItIsReadAgain() throws Exception {
		Map<String, Object> props = map("dicProps", Collections.emptyList(), "itemProps", Collections.emptyList());
		// The itemSearch calls on dicConfig between the steps read the dictionary list again, so
		// the next dicSearch sees the added vcolor and, later, its removal.
		dic("dicSearch", "value", "vcol");
		assertEquals(200, dic("addDic", "body", map("id", "vcolor", "alias", "颜色", "dicType", "XMLDictionary", "props", props)).get("code"));
		dic("itemSearch", "dicId", "dicConfig", "value", "vcolor");
		List<?> found = (List<?>) dic("dicSearch", "value", "vcol").get("body");
		assertEquals("vcolor", ((Map<?, ?>) found.get(0)).get("dicId"));
		assertEquals(200, dic("removeDic", "body", map("id", "vcolor")).get("code"));
		dic("itemSearch", "dicId", "dicConfig", "value", "vcolor");
		assertEquals(Collections.emptyList(), dic("dicSearch", "value", "vcol").get("body"));
	}

	@Test
	public void dictionaryAndSchemaInfo() throws Exception {
		// dicInfo reports the class, the key field, the navigation dictionary as a map holding its
		// key, and scItems mapping schema fields to their aliases.
		Map<?, ?> info = (Map<?, ?>) dic("dicInfo", "id", "officeDic").get("dicInfo");
		assertEquals("ComposeDictionary", info.get("cls"));
		assertEquals("officeCode", info.get("keyField"));
		assertEquals("organizationDic", ((Map<?, ?>) info.get("navDic")).get("key"));
		assertEquals("科室名称", ((Map<?, ?>) info.get("scItems")).get("officeName"));
		// schemaInfo takes the entry name directly, without a dictionary.
		Map<?, ?> sc = (Map<?, ?>) dic("schemaInfo", "entry", "SYS_Organization").get("scItems");
		assertEquals("机构名称", sc.get("organizName"));
	}

	@Test
	public void catalogIsAddedFilledAndRemoved() throws Exception {
		get("dicConfig");
		// addCata returns the new catalog's key, placed under the biz domain that start inserts.
		String cata = (String) dic("dicCata", "op", "addCata", "parentKey", "biz", "cataName", "基础").get("key");
		dic("dicCata", "op", "moveDicToCata", "key", "gender", "newParent", cata);
		DictionaryItem gender = get("dicConfig").getItem("gender");
		assertEquals("性别", gender.getText());
		// Moving gender sets its item's parent to the catalog key while its text stays the
		// dictionary alias.
		assertEquals(cata, gender.getProperty("parent"));
		dic("dicCata", "op", "removeCata", "cataKey", cata);
		assertNull(get("dicConfig").getItem(cata));
	}

	@Test
	public void unknownCommandAndUnknownDictionaryAnswerWithTheirCodes() throws Exception {
		// Unknown commands on both services and an unknown source dictionary in a mapping answer
		// 404, while addItem to an unknown dictionary answers 500.
		assertEquals(404, dic("noSuchCommand").get("code"));
		assertEquals(404, admin.call("dictionaryMappingService", "command", "noSuchCommand").get("code"));
		assertEquals(404, mapping("refreshDicMapping", "dicId", "noSuchDic", "mappedDicId", "gender").get("code"));
		assertEquals(500, dic("addItem", "body", map("id", "noSuchDic", "key", "1", "text", "一", "props", Collections.emptyList())).get("code"));
	}

	@Test
	public void dictionaryMappingIsCreatedSavedRefreshedAndRemoved() throws Exception {
		// A successful mapping call returns no code; the new mapping lists both gender items.
		assertNull(mapping("createDicMapping", "dicId", "gender", "mappedDicId", "majortype").get("code"));
		List<?> items = (List<?>) mapping("getDicMapping", "dicId", "gender", "mappedDicId", "majortype").get("body");
		assertEquals(2, items.size());
		// Saving maps gender 1 to majortype 3, and DictionaryMappingController reads this straight
		// away.
		mapping("saveDicMapping", "dicId", "gender", "mappedDicId", "majortype", "updated",
				Arrays.asList(map("key", "1", "text", "男", "mappedKey", "3", "mappedText", "公共卫生")));
		assertEquals("3", DictionaryMappingController.instance().getMappingKey("gender", "1"));
		assertEquals("公共卫生", DictionaryMappingController.instance().getMappingText("gender", "1"));
		Map<?, ?> mapped = (Map<?, ?>) mapping("judgeHasMapping", "dicId", "gender").get("body");
		assertEquals("majortype", mapped.get("mapId"));
		// mapName ends with a colon and a space followed by the mapped dictionary's alias.
		assertTrue(((String) mapped.get("mapName")).endsWith(": 专业种类"));
		assertEquals("gender", ((Map<?, ?>) ((List<?>) mapping("searchDictionary", "query", "性").get("body")).get(0)).get("dicId"));
		assertNull(mapping("reloadDictionaryTree").get("code"));

		// The rewritten majortype has no key 3, so after the reload and refresh gender 1 has an
		// empty mapped key.
		Files.write(new File(dics, "majortype.xml").toPath(), "<dic><item key='1' text='临床'/></dic>".getBytes(StandardCharsets.UTF_8));
		DictionaryController.instance().reload("majortype");
		assertNull(mapping("refreshDicMapping", "dicId", "gender", "mappedDicId", "majortype").get("code"));
		assertEquals("", DictionaryMappingController.instance().getMappingKey("gender", "1"));

		// Once the mapping is removed, the controller answers 404 for gender.
		assertNull(mapping("removeDicMapping", "dicId", "gender", "mappedDicId", "majortype").get("code"));
		try {
			DictionaryMappingController.instance().getMappingKey("gender", "1");
			fail();
		} catch (ControllerException e) {
			assertEquals(404, e.getCode());
		}
	}

	@Test
	public void wildcardMappingIsReplacedAndAFailedRecreationKeepsTheOldMapping() throws Exception {
		Map<String, Object> props = map("dicProps", Collections.emptyList(), "itemProps", Collections.emptyList());
		assertEquals(200, dic("addDic", "body", map("id", "tint", "alias", "色调", "dicType", "XMLDictionary", "props", props)).get("code"));
		assertEquals(200, dic("addItem", "body", map("id", "tint", "key", "1", "text", "红", "props", Collections.emptyList())).get("code"));
		assertNull(mapping("createDicMapping", "dicId", "tint", "mappedDicId", "gender").get("code"));
		// The second save only changes the mappedKey of the existing wildcard 2* from 1 to 2 and
		// adds no entry; the list holds the wildcards in order, then item 1 with no mapping:
		// 1*3*=1, 2*=2, 1=null.
		mapping("saveDicMapping", "dicId", "tint", "mappedDicId", "gender", "updated",
				Arrays.asList(map("key", "1*3*", "mappedKey", "1"), map("key", "2*", "mappedKey", "1")));
		mapping("saveDicMapping", "dicId", "tint", "mappedDicId", "gender", "updated", Arrays.asList(map("key", "2*", "mappedKey", "2")));
		List<String> items = new ArrayList<String>();
		for (Object o : (List<?>) mapping("getDicMapping", "dicId", "tint", "mappedDicId", "gender").get("body")) {
			items.add(((Map<?, ?>) o).get("key") + "=" + ((Map<?, ?>) o).get("mappedKey"));
		}
		assertEquals(Arrays.asList("1*3*=1", "2*=2", "1=null"), items);

		// tint is gone, so recreating the mapping against majortype fails with 500, and
		// judgeHasMapping still reports the old gender mapping, which is then removed.
		assertEquals(200, dic("removeDic", "body", map("id", "tint")).get("code"));
		assertEquals(500, mapping("createDicMapping", "dicId", "tint", "mappedDicId", "majortype", "originalMappedDicId", "gender").get("code"));
		assertEquals(map("mapId", "gender", "mapName", "gender: 性别"), mapping("judgeHasMapping", "dicId", "tint").get("body"));
		assertNull(mapping("removeDicMapping", "dicId", "tint", "mappedDicId", "gender").get("code"));
	}

	@Test
	public void dictionaryClassesNamedByTheirFiles() throws Exception {
		// ComposeDictionary: its navigation dictionary's items, then the records under the parent
		assertEquals(Arrays.asList("0101", "K1", "K2"), keys(get("officeDic").getSlice("01", SliceTypes.CHILD_ALL, null)));
		// OfficeDictionary: an office's sub offices from its cache
		assertEquals(Arrays.asList("K2"), keys(((OfficeDictionary) get("officeTree")).getAllChildFromCacheList("K1", get("organizationDic"))));
		// OfficeComposeDictionary: organizations, then the organization's top offices
		assertEquals(Arrays.asList("0101", "K1"), keys(get("officeCompose").getSlice("01", SliceTypes.CHILD_ALL, null)));
		// AreaGridDictionary: its item and a search under a parent code
		Dictionary area = get("areaGrid");
		// The /010 search under parent 01 matches 0101 by key prefix.
		assertEquals("东院", area.getText("0101"));
		assertEquals(Arrays.asList("0101"), keys(area.getSlice("01", SliceTypes.ALL, "/010")));
		// The same slice through the tableDicLoader bean's RPC handler.
		assertEquals(Arrays.asList("0101"), keys((List<DictionaryItem>) Client.rpcInvoke("tableDicLoader", "getSlice", new Object[] { "areaGrid", "01", SliceTypes.ALL, null })));
		// CombineDictionary: the items a bean's method gives, under its navigation dictionary's items
		assertEquals(Arrays.asList("0101", "K1", "K2"), keys(get("combine").getSlice("01", SliceTypes.CHILD_ALL, null)));
		// DicToXMLDic: a compose dictionary as a whole XML dictionary
		Dictionary xml = DicToXMLDic.toXMLDictionary("officeDic");
		assertEquals("XMLDictinary4Compose", xml.getCls());
		assertEquals("心内科", xml.getText("K2"));
		// the helper over a dictionary's slice
		assertEquals("总部", ManageUnitDictionary.getItems("manageUnit", null, null, 0).get(0).get("text"));
	}

	@Test
	public void tableDictionaryAndTableDataAnswerOverRpc() throws Exception {
		// getItemsFromDBByParentKey finds the one child 0101 of 01, and query returns the office
		// names of 01 in officeCode order, K1 then K2.
		assertEquals("总院", ((DictionaryItem) Client.rpcInvoke("tableDicLoader", "getItem", new Object[] { "organizationDic", "01" })).getText());
		List<?> children = (List<?>) Client.rpcInvoke("tableDicLoader", "getItemsFromDBByParentKey", new Object[] { "organizationDic", "01" });
		assertEquals(1, children.size());
		List<?> rows = (List<?>) Client.rpcInvoke("configuration.tableDataLoader", "query",
				new Object[] { "select officeName from SYS_Office where organizCode=:o order by officeCode", map("o", "01") });
		assertEquals(Arrays.asList("内科", "心内科"), rows);
	}
}
