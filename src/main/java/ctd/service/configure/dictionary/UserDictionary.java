/*
 * Joins each item of a compose dictionary with the navigation item named by its "manageUnitId"
 * property. It can filter the joined items with an expression, and returns each one kept as a
 * plain map through a JSON round trip. getItems is static and does not use the singleton.
 */
package ctd.service.configure.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.ComposeDictionary;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.context.ContextUtils;
import ctd.util.exp.ExpressionProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDictionary{
	private static final Logger logger = LoggerFactory.getLogger(UserDictionary.class);
	
	private UserDictionary() {
		instance = this;
	}
	
	private static UserDictionary instance;
	
	public static UserDictionary instance(){
		// Created on first call; the constructor also stores itself in instance.
		if(instance == null)
			instance = new UserDictionary();
		
		return instance;
	}
	
	public static List<HashMap<String, Object>> getItems(String dicId, String filter) {
		List<HashMap<String,Object>> items = null;
		try {
			ComposeDictionary dic = (ComposeDictionary) DictionaryController.instance().get(dicId);
			items = new ArrayList<HashMap<String,Object>>();
			List<DictionaryItem> ls = dic.itemsList();
			for(DictionaryItem di : ls){
				DictionaryItem navItem = dic.getNavItem((String)di.getProperty("manageUnitId"));
				if (navItem != null) {
					// The navigation properties, plus "manageUnitName", are merged into the item's
					// own properties and overwrite keys with the same name. Items without a
					// navigation item are skipped.
					Map<String,Object> navProps = navItem.getProperties();
					navProps.put("manageUnitName", navItem.getText());
					di.getProperties().putAll(navProps);
					if (!S.isEmpty(filter)) {
						// The filter sees the current item as "item" in the context and must
						// evaluate to a Boolean.
						ContextUtils.put("item", di);
						if ((Boolean) ExpressionProcessor.instance().run(filter)) {
							items.add(JSONUtils.parse(JSONUtils.toString(di), HashMap.class));
						}
					} else {
						items.add(JSONUtils.parse(JSONUtils.toString(di), HashMap.class));
					}
				}
			}
		} catch (ControllerException e) {
			// On failure, the list built so far is returned. It is null if the dictionary lookup
			// failed before the list was created.
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return items;
	}
	
}
