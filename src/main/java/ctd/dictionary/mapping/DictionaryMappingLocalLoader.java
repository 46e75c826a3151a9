/*
 * Builds a DictionaryMapping from a parsed .dicm document in the layout that save writes. The root
 * element supplies the alias, the id supplies both dictionary ids, and each item element becomes a
 * MappingItem.
 */
package ctd.dictionary.mapping;

import ctd.controller.exception.ControllerException;
import ctd.controller.support.AbstractConfigurableLoader;
import ctd.util.S;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 本地字典文件加载
 *
 */
public class DictionaryMappingLocalLoader extends AbstractConfigurableLoader<DictionaryMapping> {

	public DictionaryMappingLocalLoader() {
		// Uses the same extension that DictionaryMapping.save gives its files.
		this.postfix = ".dicm";
	}

	@Override
	public DictionaryMapping createInstanceFormDoc(String id, Document doc, long lastModi) throws ControllerException {
		Element root = doc.getRootElement();
		// A document without a root element is rejected with code 401.
		if (root == null)
			throw new ControllerException(401, "root element missing.");
		DictionaryMapping dm = new DictionaryMapping();
		dm.setId(id);
		dm.setAlias(root.attributeValue("alias"));
		String dicmId = S.substringAfterLast(id, ".");
		dm.setDicId(S.substringBefore(dicmId, "@-@").replace("-", "."));
		dm.setMappedDicId(S.substringAfter(dicmId, "@-@"));

		MappingItem item;
		Element ele;
		List<Element> list = root.elements("item");
		for (Element e : list) {
			ele = e;
			item = new MappingItem();
			item.setKey(ele.attributeValue("key"));
			item.setText(ele.attributeValue("text"));
			item.setMappedKey(ele.attributeValue("mappedKey"));
			item.setMappedText(ele.attributeValue("mappedText"));
			// Adding through addMapping sends keys that contain '*' to the ranked pattern list
			// instead of the exact map.
			dm.addMapping(item);
		}
		return dm;
	}
}
