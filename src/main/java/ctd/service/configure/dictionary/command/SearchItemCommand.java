/*
 * Lists the items of one dictionary whose key or text starts with the request's "value". Each item
 * gets a slash-separated path of ancestor keys, built by following its "parent" property. The body
 * is always set; after a ControllerException it holds whatever was gathered before the exception.
 */
package ctd.service.configure.dictionary.command;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.util.S;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchItemCommand implements Command {
	private static final Logger logger = LoggerFactory.getLogger(SearchItemCommand.class);
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void process(Map<String, Object> req, Map<String, Object> res) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		String value = S.obj2String(req.get("value"));
		String dicId = S.obj2String(req.get("dicId"));
		try {
			Dictionary d = DictionaryController.instance().get(dicId);
			for (DictionaryItem i : d.itemsList()) {
				if (i.getKey().startsWith(value) || i.getText().startsWith(value)) {
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("key", i.getKey());
					m.put("text", i.getText());
					m.put("path", getItemPath(d, i, i.getKey()));
					result.add(m);
				}
			}
		} catch (ControllerException e) {
			logger.error(e.getMessage(), e);
		}
		res.put("body", result);
	}

	/**
	 * Prepends each ancestor key in turn, so an item "0102" whose parent "01" has no parent of its
	 * own yields "01/0102". Recursion ends at the first item with an empty or missing parent.
	 */
	protected String getItemPath(Dictionary dic,DictionaryItem i,String path) {
		String parent = (String)i.getProperty("parent");
		if(!StringUtils.isEmpty(parent)){
			path = parent + "/" + path;
			DictionaryItem parentItem =  dic.getItem(parent);
			path = getItemPath(dic,parentItem,path);
		}
		return path;
	}


}
