/*
 * Returns the items of a dictionary slice as plain maps, optionally filtered. Before the filter
 * expression runs, each item is put in the context as "item", and it is kept only when the
 * expression yields true. Kept items are copied into HashMaps through a JSON round trip.
 */
package ctd.service.configure.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.context.ContextUtils;
import ctd.util.exp.ExpressionProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageUnitDictionary {
	
    private static final Logger logger = LoggerFactory.getLogger(ManageUnitDictionary.class);
    
    /**
     * Created on first call to instance(); the private constructor also assigns it.
     */
    private static ManageUnitDictionary instance;
    
	private ManageUnitDictionary() {
		instance = this;
	}
	
	public static ManageUnitDictionary instance() {
		if(instance == null) instance = new ManageUnitDictionary();
		return instance;
	}
	
	public static List<HashMap<String, Object>> getItems(String dicId, String filter, String parentKey, Integer sliceType) {
		// A null slice type means 0.
		if(sliceType==null){
			sliceType = 0;
		}
		List<HashMap<String, Object>> items = null;
		try {
			Dictionary dic = DictionaryController.instance().get(dicId);
			List<DictionaryItem> ls = dic.getSlice(parentKey, sliceType, null);
			items = new ArrayList<HashMap<String, Object>>();
			for(DictionaryItem di : ls) {
		        if (!S.isEmpty(filter)) {
		        	ContextUtils.put("item",di);//按表达式过滤条件
		                if (!(Boolean)ExpressionProcessor.instance().run(filter)) {
		                    continue;
		                }
		        }
				items.add(JSONUtils.parse(JSONUtils.toString(di),HashMap.class));
			}
		} catch (ControllerException e) {
			logger.error(e.getMessage(), e);
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
		}
		return items;
	}
}
