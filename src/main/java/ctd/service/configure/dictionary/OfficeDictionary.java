/*
 * Holds office items and answers tree queries. An item's parent is found by the pair of its
 * "parent" property and its "organizCode", matched against another item's officeCode and
 * organizCode. init registers every loaded item. When a parent field is configured, init then
 * marks as leaves the items that no other item names as parent. Both getAllChildFromCacheList
 * methods share the same root and child logic; the one taking a second dictionary also handles
 * keys that name an organization.
 */
package ctd.service.configure.dictionary;

import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.TableDictionary;
import ctd.util.S;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class OfficeDictionary extends TableDictionary {

	private static final long serialVersionUID = 3421721847771439073L;

	@Override
	public void init(){
		List<DictionaryItem> ls = initAllItems();
		for(DictionaryItem di : ls){
			addItem(di);
		}
		if(!S.isEmpty(parent))
			initNodeToFolder(ls);
	}
	
	/**
	 * folders collects the key of every item that some item names as its parent within the same
	 * organization. After that pass, any item not in folders becomes a leaf.
	 */
	private void initNodeToFolder(List<DictionaryItem> list){
		folders = new HashSet<String>();
		Iterator<DictionaryItem> it = list.iterator();
		while(it.hasNext()){
			DictionaryItem di = it.next();
			String p = (String) di.getProperty("parent");
			String organizCode = (String) di.getProperty("organizCode");
			DictionaryItem pdi = this.getItem(p, organizCode);
			if(pdi!=null){
				folders.add(pdi.getKey());
			}
		}
		
		for(DictionaryItem dictionaryItem: list) {
			if(!folders.contains(dictionaryItem.getKey())) {
				dictionaryItem.setLeaf(true);
			}
		}

		return;
	}
	
	/**
	 * A linear scan over all items, so each call costs time proportional to the item count. A
	 * match needs both officeCode and organizCode equal, so the same office code under two
	 * organizations resolves separately. Every item is expected to carry both properties.
	 */
	public DictionaryItem getItem(String key, String code){
		List<DictionaryItem> list = this.itemsList();
		for(DictionaryItem item : list){
			String officeCode = (String)item.getProperty("officeCode");
			String organizCode = (String)item.getProperty("organizCode");
			
			if(officeCode.equals(key) && organizCode.equals(code))
				return item;
		}
		
		return null;
	}
	
	@Override
	protected List<DictionaryItem> getAllChildFromCacheList(String key){

		List<DictionaryItem> itemList = this.itemsList();

		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
		// With no key, roots are returned: items with no parent, or whose parent code has no item
		// in the same organization.
		if(S.isEmpty(key)){
			for(DictionaryItem di : itemList){
				String p = (String)di.getProperty("parent");
				String organizCode = (String)di.getProperty("organizCode");

				if(!S.isEmpty(p) && (this.getItem(p, organizCode) != null))
					continue;
				ls.add(di);
			}

			return ls;
		}

		DictionaryItem item = super.getItem(key);

		// When the key is not an office item, the lookup is delegated to the table dictionary's
		// own child lookup.
		if (item == null)
			return super.getAllChildFromCacheList(key);

		// Children are the items whose parent equals this item's officeCode and whose organizCode
		// equals this item's organizCode.
		String parentKey = (String)item.getProperty("officeCode");
		for(DictionaryItem di : itemList){
			String p = (String)di.getProperty("parent");
			String organizCode = (String)di.getProperty("organizCode");

			if(p != null && p.equals(parentKey) && organizCode.equals((String)item.getProperty("organizCode")))
				ls.add(di);

		}

		return ls;
	}
	public List<DictionaryItem> getAllChildFromCacheList(String key, Dictionary organDic) {
		

		List<DictionaryItem> itemList = this.itemsList();

		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
		if(S.isEmpty(key)){
			for (DictionaryItem di : itemList) {
				String p = (String)di.getProperty("parent");
				String organizCode = (String) di.getProperty("organizCode");
				if (!S.isEmpty(p) && (this.getItem(p, organizCode) != null))
					continue;
				ls.add(di);
			}

			return ls;
		}

		DictionaryItem item = super.getItem(key);

		// When the key is not an office, the superclass children are used only if the key names an
		// item in organDic. Then only children whose organizCode equals the key are kept;
		// otherwise the result is empty.
		if (item == null) {
			List<DictionaryItem> list = super.getAllChildFromCacheList(key);
			//key 为机构时，只取该机构下的科室
			DictionaryItem organItem = organDic.getItem(key);
			if (organItem != null) {
				for (DictionaryItem di : list) {
					if (key.equals(di.getProperty("organizCode"))) {
						ls.add(di);
					}
				}
			} 
		} else {
			String parentKey = (String)item.getProperty("officeCode");
			for(DictionaryItem di : itemList){
				String p = (String)di.getProperty("parent");
				String organizCode = (String)di.getProperty("organizCode");

				if(p != null && p.equals(parentKey) && organizCode.equals((String)item.getProperty("organizCode")))
					ls.add(di);

			}
		}

		return ls;
	}
}
