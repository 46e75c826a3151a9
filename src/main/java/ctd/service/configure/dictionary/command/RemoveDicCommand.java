/*
 * Deletes the dictionary named in the request body and drops its entry from the dictionary catalog
 * XML. It then reloads both that dictionary and "dicConfig" and broadcasts a "dictionaryUpdate"
 * for each. The response carries code 200 with an empty message, or 500 with the exception
 * message.
 */
package ctd.service.configure.dictionary.command;

import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryUtil;
import ctd.resource.ResourceCenter;
import ctd.service.configure.DicConfig;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveDicCommand implements Command {
	private static final Logger logger = LoggerFactory
			.getLogger(RemoveDicCommand.class);

	@Override
	public void process(Map<String, Object> req, Map<String, Object> res) {
		if (!CommandHelper.validateRequest(req, res)) {
			return;
		}
		String msg = "";
		int code = 200;
		@SuppressWarnings("unchecked")
		HashMap<String, Object> data = (HashMap<String, Object>) req.get("body");
		String id = (String) data.get("id");
		try {
			DictionaryUtil.removeDictionary(id);
			removeDicInCata(id);
			// Reloads and watch messages run only after the removal steps succeed; an exception in
			// any earlier step skips them all and yields code 500.
			DictionaryController.instance().reload(id);
			DictionaryController.instance().reload("dicConfig");
			WatchHelper.send("dictionaryUpdate", id, 0);
			WatchHelper.send("dictionaryUpdate", "dicConfig", 0);
		} catch (Exception e) {
			logger.error("remove dic[{}] error.", id, e);
			code = 500;
			msg = e.getMessage();
		}
		res.put("code", code);
		res.put("msg", msg);
	}

	/**
	 * Finds the first item whose key attribute equals id, removes it from its parent and rewrites
	 * the catalog file; if nothing matches, the file is left untouched. Failures are logged and
	 * not rethrown, so process still reports 200.
	 */
	public void removeDicInCata(String id) {
		try {
			File dicList = new File(
					ResourceCenter.getAbstractClassPath(DicConfig.dicListPath));
			Document doc = XMLHelper.getDocument(dicList);
			// the id is bound as a variable so it cannot alter the expression
			XPath xpath = doc.createXPath("//item[@key=$key]");
			SimpleVariableContext vars = new SimpleVariableContext();
			vars.setVariableValue("key", String.valueOf(id));
			xpath.setVariableContext(vars);
			Element node = (Element) xpath.selectSingleNode(doc);
			if (node != null) {
				node.getParent().remove(node);
				XMLHelper.putDocument(dicList, doc);
			}
		} catch (Exception e) {
			logger.error("remove dictionary in dictionary catalog error！", e);
		}
	}
}
