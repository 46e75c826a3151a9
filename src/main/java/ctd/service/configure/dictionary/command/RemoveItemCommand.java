/*
 * Removes one key/text item from a dictionary through the table route or the XML route, chosen by
 * "dicType". It then reloads that dictionary and broadcasts a "dictionaryUpdate". The response is
 * code 200 with an empty message, or 500 with the exception message.
 */
package ctd.service.configure.dictionary.command;

import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveItemCommand implements Command {
	private static final Logger logger = LoggerFactory
			.getLogger(RemoveItemCommand.class);

	@Override
	public void process(Map<String, Object> req, Map<String, Object> res) {
		if (!CommandHelper.validateRequest(req, res)) {
			return;
		}
		@SuppressWarnings("unchecked")
		HashMap<String, Object> data = (HashMap<String, Object>) req.get("body");
		String msg = "";
		int code = 200;
		String id = (String) data.get("id");
		try {
			String key = (String) data.get("key");
			String text = (String) data.get("text");
			// Only the exact string "TableDictionary" takes the table route. Any other value,
			// including a missing one that String.valueOf turns into "null", goes to the XML
			// route.
			if (String.valueOf(data.get("dicType")).equals("TableDictionary")) {
				DictionaryUtil.removeTableDicItem(id, key, text);
			} else {
				DictionaryUtil.removeXMLDicItem(id, key, text);
			}
			DictionaryController.instance().reload(id);
			WatchHelper.send("dictionaryUpdate", id, 0);
		} catch (Exception e) {
			logger.error("remove dic[{}] item error.", id, e);
			code = 500;
			msg = e.getMessage();
		}
		res.put("code", code);
		res.put("msg", msg);
	}
}
