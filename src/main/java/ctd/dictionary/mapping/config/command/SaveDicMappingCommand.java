/*
 * Handles the "saveDicMapping" request. It loads the mapping named by the body's dicId and
 * mappedDicId, adds one MappingItem for each entry in the body's "updated" list, saves the
 * mapping, then reloads and broadcasts both the mapping and "allDictionaries". A failed load sets
 * code 404 and a failed save sets code 500, each with a message, and both return before any reload
 * or broadcast.
 */
package ctd.dictionary.mapping.config.command;

import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.mapping.DictionaryMapping;
import ctd.dictionary.mapping.DictionaryMappingController;
import ctd.dictionary.mapping.MappingItem;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveDicMappingCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(SaveDicMappingCommand.class);

	@Override
	public String getCommandName() {
		return "saveDicMapping";
	}

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res) {
		Map<String, Object> body = (Map<String, Object>) req.get("body");
		List<Map<String, Object>> updated = (List<Map<String, Object>>) body.get("updated");
		// The mapping id joins the two ids with "@-@", so dicId "a" and mappedDicId "b" give
		// "a@-@b".
		String id = body.get("dicId") + "@-@" + body.get("mappedDicId");
		DictionaryMapping dm;
		try {
			dm = DictionaryMappingController.instance().get(id);
		} catch (ControllerException e) {
			logger.error("Cannot get dictionary mapping: {}", id, e);
			res.put("code", 404);
			res.put("msg", "映射文件未找到。");
			return;
		}
		// A null or empty "updated" list adds nothing, but the mapping is still saved and the
		// change notices are still sent.
		if (updated != null && !updated.isEmpty()) {
			for (Map<String, Object> map : updated) {
				MappingItem item = new MappingItem();
				item.setKey((String) map.get("key"));
				item.setText((String) map.get("text"));
				item.setMappedKey((String) map.get("mappedKey"));
				item.setMappedText((String) map.get("mappedText"));
				dm.addMapping(item);
			}
		}

		// This is reached whether or not any item was added.
		try {
			dm.save();
		} catch (IOException e) {
			logger.error("Cannot save dictionary mapping: {}", id, e);
			res.put("code", 500);
			res.put("msg", "保存映射信息失败。");
			return;
		}

		// 通知映射文件发生了变更
		DictionaryMappingController.instance().reload(id);
		// Reached only after a successful save: the mapping is reloaded and announced first, then
		// the combined dictionary "allDictionaries".
		WatchHelper.send("dictionaryMappingUpdate", id, 0);
		// 通知字典发生了变更
		DictionaryController.instance().reload("allDictionaries");
		WatchHelper.send("dictionaryUpdate", "allDictionaries", 0);
	}

}
