/*
 * Declares @RpcService access to dictionary items by dictionary id: full loads, slices under a key
 * with a depth and filter, filtered queries, and lookups by key, text or parent key, plus the
 * whole text for a key at a given depth.
 */
package ctd.service.remote.base;

import ctd.dictionary.DictionaryItem;
import ctd.util.annotation.RpcService;

import java.util.List;

public interface TableDicLoader {
	@RpcService
	List<DictionaryItem> initAllItems(String id);
	@RpcService
	List<DictionaryItem> getSlice(String id, String sk, int depth, String filter);
	@RpcService
	List<DictionaryItem> query(String id, String filter, String condition);
	@RpcService
	List<DictionaryItem> getItemFromDBByText(String id, String text);
	@RpcService
	DictionaryItem getItemFromDB(String id, String key);
	@RpcService
	List<DictionaryItem> getItemsFromDB(String id, String key);
	@RpcService
	List<DictionaryItem> getItemsFromDBByParentKey(String id, String parentKey);
	@RpcService
	String getWholeText(String id, String key, int deep);
	@RpcService
	DictionaryItem getItem(String id, String key);
}
