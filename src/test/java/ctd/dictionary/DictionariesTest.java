/*
 * Points the process-wide Dictionaries and SchemaController singletons at a temporary copy of the
 * dictionary folder and at the source schema folder before any test runs. The tests then check
 * tree slicing, item lookups, a compose dictionary built over a navigation dictionary,
 * domain-prefixed ids and a schema item's display text. The original define documents are saved
 * first and put back after the class, and reloadAll re-reads every id in IDS each time the
 * documents change. The class rule owns the copied files and deletes them after the class.
 */
package ctd.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.util.FileSystemUtils;

import ctd.config.schema.SchemaController;
import ctd.util.DomainUtil;

/**
 * The dictionary controller over a copy of WEB-INF/config/dictionary (plus the folder of another domain in it),
 * and the schema controller over WEB-INF/config/schema, started as SystemInitialize starts them.
 */
public class DictionariesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every id the class reads or registers; reloadAll re-reads each one whenever the define
	 * documents change, in both directions.
	 */
	private static final String[] IDS = { "appType", "other.appType", "manageUnit", "schemalist", "tree", "compose" };
	private static String dicHome, schemaHome;

	@BeforeClass
	public static void startControllers() throws Exception {
		// init runs only when the registry does not already know the id x, so a registry filled by
		// another class is kept; other is added so that other.appType reads the other folder.
		if (DomainUtil.getDomainById("x") == null) {
			DomainUtil.init();
		}
		DomainUtil.addDomain("other");
		File webInf = new File(tmp.getRoot(), "WEB-INF");
		File dics = new File(webInf, "config/dictionary");
		dics.getParentFile().mkdirs();
		// The files are copied so that other/appType.xml is written into the temporary tree and
		// not into the source folder.
		FileSystemUtils.copyRecursively(new File("src/main/webapp/WEB-INF/config/dictionary"), dics);
		File other = new File(dics, "other/appType.xml");
		other.getParentFile().mkdirs();
		Files.write(other.toPath(), "<dic><item key=\"0\" text=\"其他域应用\"/></dic>".getBytes(StandardCharsets.UTF_8));

		// The current define documents are kept so restoreControllers can put them back; if
		// startup fails before this point they stay null and are not restored.
		dicHome = Dictionaries.instance().getCtrlFilename();
		schemaHome = SchemaController.instance().getCtrlFilename();
		Dictionaries.instance().setDefineDoc(new File(dics, "dictionaries.xml").getPath());
		SchemaController.instance().setDefineDoc("src/main/webapp/WEB-INF/config/schema/schemas.xml");
		// Entries already read from the old documents would stay cached, so each id is read again
		// from the new location.
		reloadAll();
	}

	@AfterClass
	public static void restoreControllers() {
		if (dicHome != null) {
			Dictionaries.instance().setDefineDoc(dicHome);
		}
		if (schemaHome != null) {
			SchemaController.instance().setDefineDoc(schemaHome);
		}
		reloadAll();
		DomainUtil.removeDomain("other");
	}

	private static void reloadAll() {
		for (String id : IDS) {
			Dictionaries.instance().reload(id);
		}
		SchemaController.instance().reload("SYS_UserProp");
	}

	/**
	 * Registers a freshly parsed tree: 1 with children 11 (which holds 111) and 12, plus the
	 * top-level item 2.
	 */
	private static Dictionary tree() throws Exception {
		Document doc = DocumentHelper.parseText("<dic><item key='1' text='Zhejiang'><item key='11' text='Hangzhou'>"
				+ "<item key='111' text='Xihu'/></item><item key='12' text='Ningbo'/></item><item key='2' text='Jiangsu'/></dic>");
		return Dictionaries.instance().registerDic("tree", doc);
	}

	/** the keys of the items, in their order */
	public static List<String> keys(List<DictionaryItem> items) {
		List<String> ks = new ArrayList<String>();
		for (DictionaryItem it : items) {
			ks.add(it.getKey());
		}
		return ks;
	}

	@Test
	public void xmlDictionarySlicesItsTree() throws Exception {
		Dictionary d = tree();
		// ALL walks depth first in document order (1, 11, 111, 12, 2); ALL_LEAF keeps the
		// childless 111, 12 and 2; ALL_FOLDER keeps 1 and 11.
		assertEquals(Arrays.asList("1", "11", "111", "12", "2"), keys(d.getSlice(null, SliceTypes.ALL, "", 0, 0, null)));
		assertEquals(Arrays.asList("111", "12", "2"), keys(d.getSlice(null, SliceTypes.ALL_LEAF, "", 0, 0, null)));
		assertEquals(Arrays.asList("1", "11"), keys(d.getSlice(null, SliceTypes.ALL_FOLDER, "", 0, 0, null)));
		assertEquals(Arrays.asList("11", "12"), keys(d.getSlice("1", SliceTypes.CHILD_ALL, "", 0, 0, null)));
		assertEquals(Arrays.asList("12"), keys(d.getSlice("1", SliceTypes.CHILD_LEAF, "", 0, 0, null)));
		assertEquals(Arrays.asList("11"), keys(d.getSlice("1", SliceTypes.CHILD_FOLDER, "", 0, 0, null)));
		// CHILD_LAYER with layer 1 gives the items one level below 1's children: 111 sits under
		// 11, which sits under 1.
		assertEquals(Arrays.asList("111"), keys(d.getSlice("1", SliceTypes.CHILD_LAYER, "", 1, 0, null)));
		// Text search ignores case, so NING finds Ningbo; a leading slash searches by key, and
		// only 11 and 111 start with 11.
		assertEquals(Arrays.asList("12"), keys(d.getSlice(null, SliceTypes.ALL, "NING", 0, 0, null)));
		assertEquals(Arrays.asList("11", "111"), keys(d.getSlice(null, SliceTypes.ALL, "/11", 0, 0, null)));
	}

	@Test
	public void xmlDictionaryLooksUpItems() throws Exception {
		Dictionary d = tree();
		assertEquals("Xihu", d.getText("111"));
		// A missing key gives an empty text, not null.
		assertEquals("", d.getText("9"));
		// parent and folder are item properties set when the tree is read.
		assertEquals("1", d.getItem("11").getProperty("parent"));
		assertEquals("true", d.getItem("11").getProperty("folder"));
		assertEquals(Arrays.asList("12"), d.getKey("Ningbo"));
		assertEquals("总部", Dictionaries.instance().getDic("manageUnit").getText("ORG1"));
	}

	@Test
	public void composeDictionaryJoinsItsNavDictionary() throws Exception {
		// The compose file names tree as its navDic, so tree must be registered first.
		tree();
		Dictionaries.instance().registerDic("compose", DocumentHelper.parseText("<dic class='ComposeDictionary' navDic='tree' "
				+ "entry='SYS_Office' keyField='officeCode' textField='officeName' parentField='organizCode'/>"));
		Dictionary c = Dictionaries.instance().getDic("compose");
		List<DictionaryItem> top = c.getSlice(null, SliceTypes.CHILD_ALL, "", 0, 0, null);
		assertEquals(Arrays.asList("1", "2"), keys(top));
		// The compose dictionary marks item 2 as a folder even though tree gives it no children,
		// and the check after it shows tree's own item is left unchanged.
		assertEquals("true", top.get(1).getProperty("folder"));
		assertEquals("Hangzhou", c.getText("11"));
		assertEquals(null, Dictionaries.instance().getDic("tree").getItem("2").getProperty("folder"));

		// Reloading the navigation dictionary makes getDic return a new compose instance instead
		// of the one built over the old tree.
		Dictionaries.instance().reload("tree");
		assertNotSame(c, Dictionaries.instance().getDic("compose"));
	}

	@Test
	public void domainPrefixedIdReadsThatDomainsFolder() {
		assertEquals("业务应用", Dictionaries.instance().getDic("appType").getText("0"));
		assertEquals("其他域应用", Dictionaries.instance().getDic("other.appType").getText("0"));
	}

	@Test
	public void customDictionaryIsMadeByItsMethod() {
		// schemalist's items come from its method, not from item elements.
		assertEquals("用户", Dictionaries.instance().getDic("schemalist").getText("SYS_USERS"));
	}

	@Test
	public void schemaItemShowsTheTextOfItsDictionary() {
		// The schema item reads ORG1 through its dictionary and gets the same text that manageUnit
		// gives.
		assertEquals("总部",
				SchemaController.instance().getSchema("SYS_UserProp").item("manaUnitId").getDisplayValue("ORG1"));
	}
}
