/*
 * Converts any Dictionary into an XMLDictionary by rebuilding it as a dom4j document and parsing
 * that with DictionaryLocalLoader. The document has a "dic" root holding id and alias, then nested
 * "item" elements built by walking the dictionary slice by slice from the root key "". A root
 * class attribute picks the compose or plain XML variant before parsing. Lookup and parse failures
 * yield null instead of an exception.
 */
package ctd.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.ComposeDictionary;
import ctd.dictionary.XMLDictionary;
import ctd.util.S;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DicToXMLDic {

	/**
	 * Compared against the exact runtime class name, so subclasses of XMLDictionary are still
	 * converted.
	 */
	private static String xmlDic="ctd.dictionary.XMLDictionary";
	
	
	/**
	 * Looks the dictionary up through DictionaryController; a ControllerException yields null.
	 */
	public static XMLDictionary toXMLDictionary(String dicId){
		Dictionary dic = null;
		try {
			dic = DictionaryController.instance().get(dicId);
			return toXMLDictionary(dic);
		} catch (ControllerException e) {
			return null;
		}
		
	}

	public static XMLDictionary toXMLDictionary(Dictionary dic) {
		// A dictionary that already is XMLDictionary is returned as is, with no copy.
		if(dic.getClass().getName().equals(xmlDic))return (XMLDictionary) dic;
		boolean isComposeDic = dic instanceof ComposeDictionary;
		try {
			Document doc = toXMLDictionaryDoc(dic);
			if (doc == null)
				return null;
			if (isComposeDic) {
				doc.getRootElement().addAttribute("class", "XMLDictinary4Compose");
			} else {
				doc.getRootElement().addAttribute("class", "XMLDictionary");
			}
			// The version argument is fixed at 0L for every converted dictionary.
			XMLDictionary d= (XMLDictionary) DictionaryLocalLoader.parseDocument(dic.getId(), doc, 0L);
			return d;
		} catch (ControllerException e) {
			return null;
		}
	}

	private static Document toXMLDictionaryDoc(Dictionary dic) {
		if (dic == null)
			return null;
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("dic");
		root.addAttribute("id", dic.getId());
		root.addAttribute("alias", (String)dic.getProperty("alias"));
		// Top-level items are the slice under the empty parent key; children are fetched per key
		// in addItems.
		List<DictionaryItem> items = dic.getSlice("", 3, null);
		addItems(root, items, dic);

		return doc;

	}

	/**
	 * Writes one element per item, then recurses into non-leaf items, so the XML nesting follows
	 * the dictionary tree.
	 */
	private static void addItems(Element parent, List<DictionaryItem> items, Dictionary dic) {
		boolean isComposeDic = dic instanceof ComposeDictionary;
		for (DictionaryItem di : items) {
			Element el = parent.addElement("item");
			el.addAttribute("key", di.getKey());
			el.addAttribute("text", di.getText());
			el.addAttribute("mCode", di.getMCode());//输入码
			el.addAttribute("leaf", Boolean.toString(di.isLeaf()));
			Map<String, Object> props = di.getProperties();
			if (props != null) {
				for (String k : props.keySet()) {
					// Null-valued properties and "parent" are dropped, because the parent link is
					// already expressed by element nesting.
					if (props.get(k) == null || "parent".equals(k))
						continue;
					el.addAttribute(k, String.valueOf(props.get(k)));
				}
			}
			if (isComposeDic) {
				// Navigation items of a compose dictionary get their key attribute rebuilt with
				// the "$compose_" prefix, replacing the plain key written above.
				if ("1".equals(di.getProperty("_ComposeNavItem"))) {
					el.addAttribute("key", S.join(new String[] { "$compose_", di.getKey() }));
				}
			}
			if (di.isLeaf())
				continue;// 叶子跳过
			List<DictionaryItem> childItems = dic.getSlice(di.getKey(), 3, null);
			if (childItems.size() > 0) {
				addItems(el, childItems, dic);
			}
		}

	}

}
