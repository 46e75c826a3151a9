/*
 * Applies dictionary change notifications to dictionaries that the controller has already loaded,
 * and ignores any other id. Property updates copy the search settings onto the live Dictionary and
 * then run the parent handler. Item updates convert the raw item and add it, and item removals
 * delete it by itemId. A ControllerException from the lookup is swallowed, so the dictionary stays
 * as it was.
 */
package ctd.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.ConfigurableWatcher;
import ctd.util.converter.ConversionUtils;

import java.util.HashMap;

public class DictionaryWatcher extends ConfigurableWatcher{
	@Override
	public void onProperiesUpdate(String id, HashMap<String, Object> rawData) {
		if(controller == null || !controller.isLoaded(id)) return;
		try {
			Dictionary dic = (Dictionary) controller.get(id);
			
			if(rawData.containsKey("searchField"))
				dic.setSearchField((String)rawData.get("searchField"));
			if(rawData.containsKey("searchFieldEx"))
				dic.setSearchFieldEx((String)rawData.get("searchFieldEx"));
			if(rawData.containsKey("searchExSymbol"))
				dic.setSearchExSymbol((Character)rawData.get("searchExSymbol"));
			if(rawData.containsKey("searchKeySymbol"))
				dic.setSearchKeySymbol((Character)rawData.get("searchKeySymbol"));
			
		} catch (ControllerException e) {}
		// The parent handler runs even when the lookup failed.
		super.onProperiesUpdate(id, rawData);
	}
	
	@Override
	public void onItemUpdate(String id, HashMap<String, Object> rawData) {
		if(controller == null || !controller.isLoaded(id)) return;
		try {
			Dictionary dic = (Dictionary) controller.get(id);
			DictionaryItem item = (DictionaryItem) ConversionUtils.convert(
					rawData.get("item"), DictionaryItem.class);
			dic.addItem(item);
			LOGGER.info("dictionary[{}] item[{}] updated",id,item.getKey());
		} catch (ControllerException e) {}
	}
	
	@Override
	public void onItemRemove(String id, HashMap<String, Object> rawData) {
		if(controller == null || !controller.isLoaded(id)) return;
		try {
			Dictionary dic = (Dictionary) controller.get(id);
			String key = (String) rawData.get("itemId");
			dic.removeItem(key);
			LOGGER.info("dictionary[{}] item[{}] removed",id,key);
		} catch (ControllerException e) {}
	}
	
}
