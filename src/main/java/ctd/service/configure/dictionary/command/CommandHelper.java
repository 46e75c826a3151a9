/*
 * Shared helpers for the dictionary commands: request validation, schema lookup by entry name,
 * locating catalog nodes in the list XML, and collecting a schema's items into a response map.
 */
package ctd.service.configure.dictionary.command;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.config.schema.SchemaItem;
import ctd.util.S;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHelper {
	
	private static final Logger logger = LoggerFactory
			.getLogger(CommandHelper.class);
	/**
	 * Id of the dictionary built from the catalog file; the commands reload it after each catalog
	 * change.
	 */
	public static final String dictionaries = "dicConfig";

	@SuppressWarnings("unchecked")
	static boolean validateRequest(Map<String, Object> req,
			Map<String, Object> res) {
		HashMap<String, Object> data = (HashMap<String, Object>) req
				.get("body");
		// Writes code 402 when the body is missing and 403 when the id is empty. A true result
		// means res was not touched.
		if (data == null) {
			res.put("code", 402);
			res.put("msg", "NoData");
			return false;
		}

		String id = (String) data.get("id");

		if (StringUtils.isEmpty(id)) {
			res.put("code", 403);
			res.put("msg", "IdMissing");
			return false;
		}

		return true;
	}

	/**
	 * Returns the key of the "schemalist" item equal to entry. It returns an empty string when
	 * there is no match or the lookup fails.
	 */
	static String findScByEntry(String entry) {
		try {
			Dictionary dic = DictionaryController.instance().get(
					"schemalist");
			List<DictionaryItem> list = dic.itemsList();
			for (DictionaryItem d : list) {
				String entityName = d.getKey();
				if (entityName.equals(entry))
					return d.getKey();
			}
			return "";
		} catch (ControllerException e) {
			logger.error("find schema[{}] failed", entry, e);
			return "";
		}
	}

	// 按 key 属性查找第一个 item 节点，key 不拼进 XPath 表达式
	static Element findItemByKey(Document doc, String key) {
		// Returns the first match in document order; a null key always gives null.
		for (Object node : doc.selectNodes("//item")) {
			Element item = (Element) node;
			if (key != null && key.equals(item.attributeValue("key")))
				return item;
		}
		return null;
	}

	static void getScInfo(String entry, Map<String, Object> map) {
		Map<String, String> scItems = new HashMap<String, String>();
		try {
			Schema sc = SchemaController.instance().getSchema(entry);
			if(sc != null)
			{
				List<SchemaItem> items = sc.getAllItemsList();
				for(SchemaItem item : items)
					scItems.put(item.getId(), item.getAlias());
			}

			// scItems maps each schema item id to its alias and is stored only when non-empty.
			// "entry" then gets the part of the name after the last dot as key and the schema
			// alias as text. A RuntimeException is logged and leaves map partly filled.
			if(scItems.size() > 0)
				map.put("scItems", scItems);
			else
				logger.error("加载Schema[" + entry + "]失败");
			Map<String, String> entryMap = new HashMap<String, String>();
			
			entryMap.put("key", S.substringAfterLast(entry, "."));
			entryMap.put("text", sc.getAlias());
			map.put("entry", entryMap);
		} catch (RuntimeException e) {
			logger.error("加载Schema[" + entry + "]失败", e);
		}
	}
}
