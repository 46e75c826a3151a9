/*
 * Calls RPC services directly in the test JVM through Client.rpcInvoke, and calls browser services
 * through admin. Together they cover entity DAO operations, privacy rules, units, XML resources,
 * remote loaders and data standard services. A failed RPC call surfaces as RpcException, whose
 * cause is the server's exception with its code. Tests that change shared state (domain rules,
 * classpath files) undo it in finally blocks.
 */
package ctd.service.remote;

import static ctd.service.dao.SimpleServicesTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;
import ctd.account.organ.Organ;
import ctd.controller.exception.ControllerException;
import ctd.dao.exception.DAOException;
import ctd.dao.support.QueryContext;
import ctd.dao.support.QueryResult;
import ctd.dictionary.Dictionary;
import ctd.net.rpc.Client;
import ctd.net.rpc.exception.RpcException;
import ctd.privacy.DataRuleParse;
import ctd.resource.ResourceCenter;
import ctd.service.dao.SimpleServicesTest;
import ctd.util.AppContextHolder;

/**
 * RPC handlers and services of the other version, called as another node or the browser calls them: records by entity
 * (hibernateSupportDAOService), privacy rules (configuration.rulegetter, DataRuleParse), units
 * (configuration.manageUnitLoader), XML resources, remote loaders of dictionaries and units, and the data standard
 * services (searchSet, dataStandardRemove, hisMedicalRecordService, batchDownloadDataSetZip).
 */
public class HandlersTest {
	static TestServer.Client admin;

	@BeforeClass
	public static void start() throws Exception {
		admin = SimpleServicesTest.logon("admin");
	}

	@SuppressWarnings("unchecked")
	@Test
	public void recordsAreSavedFoundUpdatedAndRemovedByEntity() throws Exception {
		String dao = "hibernateSupportDAOService";
		// save answers the generated keys, and id is used for the later get calls.
		Map<String, Object> keys = (Map<String, Object>) Client.rpcInvoke(dao, "save",
				new Object[] { "SYS_PrivacyRules", map("rule", "personName", "content", "张三", "game", "2", "domain", "configuration") });
		Object id = keys.get("id");
		assertEquals("张三", ((Map<String, Object>) Client.rpcInvoke(dao, "get", new Object[] { "SYS_PrivacyRules", id })).get("content"));
		List<Object> cnd = Arrays.asList("eq", Arrays.asList("$", "domain"), Arrays.asList("s", "configuration"));
		// find takes the entity, a condition and a QueryContext for page 1 of size 10.
		QueryResult<?> r = (QueryResult<?>) Client.rpcInvoke(dao, "find", new Object[] { "SYS_PrivacyRules", cnd, new QueryContext(1, 10) });
		assertEquals(1, r.getTotal());
		// update sets game to 1 on every row that matches cnd.
		Client.rpcInvoke(dao, "update", new Object[] { "SYS_PrivacyRules", new HashMap<String, Object>(map("game", "1")), cnd });
		assertEquals("1", ((Map<String, Object>) Client.rpcInvoke(dao, "get", new Object[] { "SYS_PrivacyRules", id })).get("game"));
		// removeByCnds answers the number of rows removed; afterwards get answers null for the id.
		assertEquals(1, Client.rpcInvoke(dao, "removeByCnds", new Object[] { "SYS_PrivacyRules", cnd }));
		assertNull(Client.rpcInvoke(dao, "get", new Object[] { "SYS_PrivacyRules", id }));
		try {
			Client.rpcInvoke(dao, "get", new Object[] { "NoSuchEntity", 1 });
			fail();
		} catch (RpcException e) {
			// An unknown entity fails with a DAOException of code 404 as the cause.
			assertEquals(404, ((DAOException) e.getCause()).getCode());
		}
	}

	@Test
	public void privacyRulesOfTheDomainHideOrMaskFields() throws Exception {
		String dao = "hibernateSupportDAOService";
		// Two rules of domain biz: game 2 on personName and game 1 on idNumber.
		Client.rpcInvoke(dao, "save", new Object[] { "SYS_PrivacyRules", map("rule", "personName", "content", "张三", "game", "2", "domain", "biz") });
		Client.rpcInvoke(dao, "save", new Object[] { "SYS_PrivacyRules", map("rule", "idNumber", "content", "110", "game", "1", "domain", "biz") });
		assertEquals(2, ((List<?>) Client.rpcInvoke("configuration.rulegetter", "getRule", new Object[] { "biz" })).size());
		AppContextHolder holder = AppContextHolder.getBean("appContextHolder", AppContextHolder.class);
		// DataRuleParse follows the domain named in the appContextHolder, so the name is set to
		// biz here and reset in the finally block.
		holder.setName("biz");
		try {
			List<Map<String, Object>> ls = new ArrayList<Map<String, Object>>();
			ls.add(new HashMap<String, Object>(map("personName", "张三", "idNumber", "110", "age", "30")));
			Map<String, Object> m = DataRuleParse.parse(ls).get(0);
			// game 2 masks the value as ****, game 1 drops the field, and a field with no rule,
			// such as age, stays unchanged.
			assertEquals("****", m.get("personName"));
			assertTrue(!m.containsKey("idNumber") && "30".equals(m.get("age")));
		} finally {
			// Resets the name and removes the biz rules so that later tests see neither.
			holder.setName("");
			Client.rpcInvoke(dao, "removeByCnds", new Object[] { "SYS_PrivacyRules", Arrays.asList("eq", Arrays.asList("$", "domain"), Arrays.asList("s", "biz")) });
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void unitIsSavedFoundAndRemoved() throws Exception {
		String loader = "configuration.manageUnitLoader";
		// Saves unit ORG2 under parent ORG1; find and remove then address it by key and domain.
		Map<String, Object> res = (Map<String, Object>) Client.rpcInvoke(loader, "save", new Object[] {
				new HashMap<String, Object>(map("key", "ORG2", "parentKey", "ORG1", "organizCode", "O2", "organizName", "分院", "organizType", "01")) });
		assertEquals(200, res.get("x-response-code"));
		res = (Map<String, Object>) Client.rpcInvoke(loader, "find", new Object[] { "ORG2", "configuration" });
		assertEquals("分院", ((Map<String, Object>) res.get("body")).get("text"));
		assertEquals(200, ((Map<String, Object>) Client.rpcInvoke(loader, "remove", new Object[] { "ORG2", "configuration" })).get("x-response-code"));
		Map<String, Object> gone = (Map<String, Object>) ((Map<String, Object>) Client.rpcInvoke(loader, "find",
				new Object[] { "ORG2", "configuration" })).get("body");
		// After the remove, find answers either a null body or an empty one.
		assertTrue(gone == null || gone.isEmpty());
	}

	@Test
	public void xmlResourcesAndRemoteLoadersOfDictionariesAndUnits() throws Exception {
		// The dotted name xtest.r1 with extension .re maps to the file xtest/r1.re under the
		// classpath root.
		File f = new File(ResourceCenter.getAbstractClassPath(""), "xtest/r1.re");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "<role name='r1'/>".getBytes(StandardCharsets.UTF_8));
		String xml = "configuration.xmlResourceLoader";
		try {
			Document doc = (Document) Client.rpcInvoke(xml, "load", new Object[] { "xtest.r1", ".re" });
			doc.getRootElement().addAttribute("name", "r2");
			// save writes the changed document back to that same file, as the check below reads
			// from disk.
			Client.rpcInvoke(xml, "save", new Object[] { doc, "xtest.r1", ".re" });
			assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("r2"));
		} finally {
			f.delete();
			f.getParentFile().delete();
		}
		try {
			// A missing resource fails with a ControllerException of code 404 as the cause.
			Client.rpcInvoke(xml, "load", new Object[] { "xtest.none", ".re" });
			fail();
		} catch (RpcException e) {
			assertEquals(404, ((ControllerException) e.getCause()).getCode());
		}
		assertEquals("男", ((Dictionary) Client.rpcInvoke("configuration.dictionaryRemoteLoader", "load", new Object[] { "gender" })).getText("1"));
		assertEquals("总部", ((Organ) Client.rpcInvoke("configuration.organRemoteLoader", "load", new Object[] { "ORG1" })).getName());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void dataStandardServices() throws Exception {
		admin.call("simpleSave", "schema", "RES_DataSetCatalog", "op", "create", "body", map("CataLogId", "c1", "CatalogName", "卫生"));
		admin.call("simpleSave", "schema", "RES_DataSetCatalog", "op", "create", "body",
				map("CataLogId", "c2", "CatalogName", "基本", "ParentCatalogId", "c1"));
		// searchSet builds the path from the catalog names, root first (c1, then its child c2),
		// and ends with the set name.
		assertEquals("卫生/基本/人口", admin.call("searchSet", "catalog", "c2", "setName", "人口").get("path"));

		admin.call("simpleSave", "schema", "RES_DataElementCategory", "op", "create", "body", map("ID", "k1", "CategoryName", "人"));
		admin.call("simpleSave", "schema", "RES_DataElement", "op", "create", "body", map("ID", "e9", "Category", "k1"));
		Map<String, Object> res = admin.call("dataStandardRemove", "schema", "RES_DataElementCategory", "pkey", "k1");
		// Category k1 still has element e9, so the remove is refused with 502.
		assertEquals(502, res.get("x-response-code"));

		admin.call("simpleSave", "schema", "RES_DataSetContent", "op", "create", "body", map("DataSetContentId", "s1", "DataSetId", "d1"));
		// setSequence maps a sequence number to a content id; here 3 is stored as DSequence of s1.
		assertEquals(200, admin.call("batchDownloadDataSetZip", "body", map("op", "setSequence", "data", map("3", "s1"))).get("x-response-code"));
		res = admin.call("simpleQuery", "schema", "RES_DataSetContent");
		assertEquals("3", ((List<Map<String, Object>>) res.get("body")).get(0).get("DSequence"));

		admin.call("simpleSave", "schema", "SYS_Personnel", "op", "create", "body", map("personId", "p7", "personName", "赵六"));
		admin.call("simpleSave", "schema", "SYS_Personnel", "op", "create", "body", map("personId", "p8", "personName", "钱七"));
		// Rule 1 with a person name as content hides that person from hisMedicalRecordService,
		// while the other person stays listed.
		admin.call("simpleSave", "schema", "SYS_PrivacyRules", "op", "create", "body", map("rule", "1", "content", "赵六"));
		List<Map<String, Object>> persons = (List<Map<String, Object>>) admin.call("hisMedicalRecordService", "schema", "SYS_Personnel").get("body");
		assertTrue(persons.stream().noneMatch(p -> "赵六".equals(p.get("personName"))));
		assertTrue(persons.stream().anyMatch(p -> "钱七".equals(p.get("personName"))));
		// A rule 2 with different content still leaves the call answering 200, with the other
		// person listed.
		admin.call("simpleSave", "schema", "SYS_PrivacyRules", "op", "create", "body", map("rule", "2", "content", "外科"));
		res = admin.call("hisMedicalRecordService", "schema", "SYS_Personnel");
		assertEquals(200, res.get("x-response-code"));
		assertTrue(((List<Map<String, Object>>) res.get("body")).stream().anyMatch(p -> "钱七".equals(p.get("personName"))));
	}
}
