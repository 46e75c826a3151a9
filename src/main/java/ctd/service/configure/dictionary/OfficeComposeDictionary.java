/*
 * Builds a tree slice that mixes navigation entries from a second dictionary with office entries
 * from an OfficeDictionary, for browsing without a search text. setInDic and setNavDic must run
 * before getSlice, because both fill fields it reads, each with a copy taken from
 * DictionaryController. Every other slice request falls back to the table lookup of the
 * superclass.
 */
package ctd.service.configure.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.TableDictionary;
import ctd.util.S;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfficeComposeDictionary extends TableDictionary {

	private static final long serialVersionUID = -682929484881967630L;
	private static final Logger LOGGER = LoggerFactory.getLogger(OfficeComposeDictionary.class);

	private OfficeDictionary inDic;
	
	private Dictionary navDic;
	
	//-- 机构子项添加时的图标样式
	private String iconCls = "add";
	
	@Override
	public List<DictionaryItem> getSlice(String parentKey, int sliceType, String query){
		
		// Only the plain browse case merges the two sources: no query, and a slice type other than
		// 1. Anything else goes to the superclass.
		if((StringUtils.isEmpty(query) && sliceType != 1)){
			List<DictionaryItem> ls = getNavSlice(parentKey, sliceType, query);

			//-- parentKey 不能为空
			if(S.isEmpty(parentKey))
				return ls;

			// When a parentKey is given, the office children under it are appended after the
			// navigation items. Each child is tagged with iconCls so the client can style it
			// apart.
			List<DictionaryItem> items = inDic.getAllChildFromCacheList(parentKey, getNavDic());
			for (DictionaryItem item : items) {
				item.setProperty("iconCls", iconCls);
			}
			ls.addAll(items);
			
			return ls;
		}
		
		return super.getSlice(parentKey, sliceType, query);
	}

	protected List<DictionaryItem> getNavSlice(String parentKey, int sliceType, String query) {
		List<DictionaryItem> items = navDic.getSlice(parentKey, sliceType, query);
		Iterator<DictionaryItem> it = items.iterator();
		while(it.hasNext()){
			DictionaryItem item = it.next();
			// navMaxLength is read for each item. When it is set, keys longer than it are dropped:
			// with "6", a 9-character key is removed. A non-numeric value makes Integer.valueOf
			// throw.
			String navMaxLength = (String) getProperty("navMaxLength");
			if (!StringUtils.isEmpty(navMaxLength)) {
				Integer max =Integer.valueOf(navMaxLength);
				if(item.getKey().length()>max){
					it.remove();
					continue;
				}
			}
			// The navigation items that remain are marked non-leaf so they can be expanded in the
			// tree.
			item.setLeaf(false);
		}
		return items;
	}
	
	public void setInDic(String inDicId){
		try {
			// On a ControllerException the error is logged and the field keeps its earlier value.
			inDic = (OfficeDictionary) DictionaryController.instance().get(inDicId).createCopy();
		} catch (ControllerException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	
	public void setNavDic(String nav){
		try {
			navDic = DictionaryController.instance().get(nav).createCopy();
		} catch (ControllerException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	
	public Dictionary getNavDic(){
		return navDic;
	}
	
	
	public String getNavText(String key) {
		return navDic.getText(key);
	}
	
	public DictionaryItem getNavItem(String key){
		return navDic.getItem(key);
	}
	
}
