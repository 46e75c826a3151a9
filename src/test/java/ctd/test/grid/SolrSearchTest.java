/*
 * Checks the area grid search index end to end. Setup saves four ehr_areagrid rows and runs
 * dB2Solr once, and the tests then read the index through the areaGridSolr dictionary. The codes
 * 33, 3301 and 330102 form one parent chain, and 33011 is saved but not indexed. The tests share
 * the admin session and the index; the save and remove test deletes each row it adds.
 */
package ctd.test.grid;

import static ctd.dictionary.DictionariesTest.keys;
import static ctd.service.dao.SimpleServicesTest.logon;
import static ctd.service.dao.SimpleServicesTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.SliceTypes;

/**
 * The search index of ehr_areagrid (the in-memory stand-in of the wl.searchcore core core1) through the running
 * program: dB2Solr builds it, solrSave/solrRemove keep it in step, the dictionary areaGridSolr answers from it.
 */
public class SolrSearchTest {
	private static TestServer.Client admin;

	@BeforeClass
	public static void indexTheAreaGrid() throws Exception {
		admin = logon("admin");
		// Each row holds a code, a name and pinyin initials; 33011 has five digits, unlike the
		// two, four and six digit codes, and the first test shows it stays out of the index.
		String[][] rows = { { "33", "浙江", "ZJ" }, { "3301", "杭州", "HZ" }, { "330102", "上城", "SC" }, { "33011", "错码", "CM" } };
		for (String[] r : rows) {
			assertEquals(200, admin.call("simpleSave", "schema", "ehr_areagrid", "op", "create", "body",
					map("regionCode", r[0], "regionName", r[1], "pyCode", r[2])).get("x-response-code"));
		}
		// start=1 launches the build; a later call without start reports its progress.
		assertEquals(200, admin.call("dB2Solr", "start", "1").get("x-response-code"));
	}

	private static Dictionary dic() {
		return Dictionaries.instance().getDic("areaGridSolr");
	}

	@Test
	public void db2SolrIndexesTheRowsWhoseCodeFitsTheRuleAndReportsDone() throws Exception {
		assertEquals(map("percent", 100, "finished", true), admin.call("dB2Solr").get("body"));
		assertEquals("杭州", dic().getText("3301"));
		// The parent of 330102 is 3301, its code minus the last two digits.
		assertEquals("3301", dic().getItem("330102").getProperty("parentKey"));
		assertNull(dic().getItem("33011"));
	}

	@Test
	public void solrSaveAndSolrRemoveKeepTheIndexInStep() throws Exception {
		assertEquals(200, admin.call("solrSave", "schema", "ehr_areagrid", "op", "create", "body",
				map("regionCode", "3302", "regionName", "宁波")).get("x-response-code"));
		DictionaryItem it = dic().getItem("3302");
		assertEquals("宁波", it.getText());
		// The saved body has no pyCode, so it is derived from the name; it is compared in upper
		// case.
		assertEquals("NB", it.getProperty("pyCode").toUpperCase());
		assertEquals("33", it.getProperty("parentKey"));

		assertEquals(200, admin.call("solrRemove", "schema", "ehr_areagrid", "pkey", "3302").get("x-response-code"));
		assertNull(dic().getItem("3302"));

		// The name with an apostrophe tests quoting; the item is removed before asserting, so a
		// failure cannot leave it in the index.
		admin.call("solrSave", "schema", "ehr_areagrid", "op", "create", "body", map("regionCode", "3303", "regionName", "O'Hare"));
		it = dic().getItem("3303");
		admin.call("solrRemove", "schema", "ehr_areagrid", "pkey", "3303");
		assertEquals("O'Hare", it == null ? null : it.getText());
		// A name with no Chinese characters keeps its own letters as pyCode.
		assertEquals("O'HARE", it.getProperty("pyCode").toUpperCase());
	}

	@Test
	public void solrDictionaryAnswersChildrenAndPrefixSearches() {
		// A null parent asks for the top level, where only 33 sits.
		assertEquals(Arrays.asList("33"), keys(dic().getSlice(null, SliceTypes.CHILD_ALL, "", 0, 0, null)));
		List<DictionaryItem> children = dic().getSlice("33", SliceTypes.CHILD_ALL, "", 0, 0, null);
		assertEquals(Arrays.asList("3301"), keys(children));
		// folder is the string true because 3301 has the child 330102.
		assertEquals("true", children.get(0).getProperty("folder"));
		// A plain query matches pyCode prefixes in any case; under parent 3301 nothing matches h,
		// since 3301 is not its own descendant.
		assertEquals(Arrays.asList("3301"), keys(dic().getSlice(null, SliceTypes.ALL, "H", 0, 0, null)));
		assertEquals(Arrays.asList("3301"), keys(dic().getSlice("33", SliceTypes.ALL, "h", 0, 0, null)));
		assertEquals(0, dic().getSlice("3301", SliceTypes.ALL, "h", 0, 0, null).size());
		// A leading / searches by code prefix and a leading . by name prefix.
		assertEquals(Arrays.asList("3301", "330102"), keys(dic().getSlice(null, SliceTypes.ALL, "/3301", 0, 0, null)));
		assertEquals(Arrays.asList("3301"), keys(dic().getSlice(null, SliceTypes.ALL, ".杭", 0, 0, null)));
	}
}
