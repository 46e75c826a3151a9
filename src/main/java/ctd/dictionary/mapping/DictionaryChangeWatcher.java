/*
 * Applies item-level change notices to dictionary mappings the watcher's controller has already
 * loaded. An update converts the raw data into a MappingItem and adds it, replacing any item with
 * the same key. A remove deletes the item named by the raw data's localCode entry.
 */
package ctd.dictionary.mapping;

import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.ConfigurableWatcher;
import ctd.util.converter.ConversionUtils;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听字典项变化，时时更新实例
 */
public class DictionaryChangeWatcher extends ConfigurableWatcher {
	private static final Logger logger = LoggerFactory.getLogger(DictionaryChangeWatcher.class);
	
	@Override
	public void onItemUpdate(String id, HashMap<String, Object> rawData) {
		// Notices for mappings that are not loaded, or that arrive with no controller set, are
		// dropped.
		if(controller == null || !controller.isLoaded(id))
			return;
		DictionaryMapping dm;
		try {
			dm = (DictionaryMapping) controller.get(id);
		} catch (ControllerException e) {
			logger.error("Cannot update dictionary mapping item: {}", rawData, e);
			return;
		}
		MappingItem mi = (MappingItem) ConversionUtils.convert(rawData, MappingItem.class);
		dm.addMapping(mi);
	}

	@Override
	public void onItemRemove(String id, HashMap<String, Object> rawData) {
		if(controller == null || !controller.isLoaded(id))
			return;
		DictionaryMapping dm;
		try {
			dm = (DictionaryMapping) controller.get(id);
		} catch (ControllerException e) {
			logger.error("Cannot update dictionary mapping item: {}", rawData, e);
			return;
		}
		// The localCode value is used as the item key and may be an exact key or a wildcard
		// pattern.
		String localCode = (String) rawData.get("localCode");
		dm.removeItem(localCode);
	}

}
