/*
 * Merges a navigation dictionary with the table dictionary it extends, so one dictionary serves
 * both folder-like navigation items and table rows. setDefineDoc loads the nav dictionary named by
 * the root element's navDic attribute. The remote and domain setters pass their value on to that
 * nav dictionary, so they rely on setDefineDoc having run first. Lookups try the table side and
 * fall back to the nav side, while getSlice puts nav items ahead of the table rows tied to the
 * chosen parent.
 */
package ctd.dictionary;

import ctd.dictionary.support.Configurable;
import ctd.util.DomainUtil;
import ctd.util.S;
import ctd.util.context.Context;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 组合型数据字典，允许配置成web树、web下拉加搜索等功能。比如导航树和分类树的联合形式
 */
@Configurable
public class ComposeDictionary extends TableDictionary {
	private static final long serialVersionUID = -507449510049287885L;
	private static final Logger LOGGER=LoggerFactory.getLogger(ComposeDictionary.class);
	private Dictionary navDic;
	protected static final String SLICE_BY_COMPOSE="$sliceByCompose";
	protected static final String isComposeNavItem="_ComposeNavItem";
	
	protected static final String ComposeKeyPrefix="$compose_";
	@Override
	public List<DictionaryItem> getSlice(String parentKey, int sliceType,
			String query, int start, int limit, Context ctx) {
		
		// Without a search query, and for any slice type except 1, nav children are listed first.
		// When a parent is given, table rows tied to it are appended through a compose query. For
		// example, parent "A1" gives the query "$sliceByCompose=A1" with a null parent key.
		if (StringUtils.isEmpty(query)&&sliceType!=1){
			List<DictionaryItem> ls=this.getNavSlice(parentKey, sliceType, query, start, limit, ctx);
			if (!StringUtils.isEmpty(parentKey)){
				//cascade load data
				String qs=SLICE_BY_COMPOSE+"="+parentKey;
				ls.addAll(super.getSlice(null, sliceType, qs, start, limit, ctx));
			}
			return ls;
		}else {
			return super.getSlice(parentKey, sliceType, query, start, limit, ctx);
		}
	}
	protected List<DictionaryItem> getNavSlice(String parentKey,
			int sliceType,String query,int start,int limit,Context ctx){
		List<DictionaryItem> items=navDic.getSlice(parentKey,sliceType,query,start,limit,ctx);
		Iterator<DictionaryItem> it=items.iterator();
		while (it.hasNext()){
			DictionaryItem item=it.next();
			// Items whose key is longer than navMaxLength are dropped; with navMaxLength "2", key
			// "A10" is removed and "A1" kept. A non-numeric value throws. Kept items are marked as
			// nav items and folders.
			String navMaxLength=this.getProperty("navMaxLength");
			if (!StringUtils.isEmpty(navMaxLength)){
				Integer max=Integer.valueOf(navMaxLength);
				if (item.getKey().length()>max){
					it.remove();
					continue;
				}
			}
			item.setProperty(isComposeNavItem, String.valueOf(1));
			item.setProperty("folder", "true");
		}
		return items;
	}

	@Override
	public DictionaryItem getItem(String key) {
		// The table side wins whenever it finds the key; the nav dictionary is only asked
		// otherwise.
		return super.getItem(key)!=null?super.getItem(key):navDic.getItem(key);
	}

	@Override
	public String getText(String key) {
		// Empty text from the table side counts as not found.
		return !StringUtils.isEmpty(super.getText(key))?super.getText(key):navDic.getText(key);
	}

	@Override
	public List<String> getKey(String text) {
		// Table keys come first, followed by any nav keys with the same text, appended to the list
		// the parent returned.
		List<String> list=super.getKey(text);
		list.addAll(navDic.getKey(text));
		return list;
	}

	public Dictionary getNavDic(){
		return navDic;
	}

	public String getNavText(String key){
		return navDic.getText(key);
	}
	
	public DictionaryItem getNavItem(String key){
		return navDic.getItem(key);
	}
	
	@Override
	public void setDefineDoc(Document doc) {
		super.setDefineDoc(doc);
		String navDicId=defineDoc.getRootElement().attributeValue("navDic");
		// Within a domain the nav id is given that domain. A load failure is only logged and
		// leaves navDic as it was.
		if(!S.isEmpty(domain)){
			navDicId = DomainUtil.getIdWithDomain(navDicId, domain);
		}
		try {
			navDic=Dictionaries.instance().getDic(navDicId).createCopy();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public void setRemote(boolean isRemote) {
		super.setRemote(isRemote);
		// navDic must already be loaded by setDefineDoc here.
		navDic.setRemote(isRemote);
	}

	@Override
	public void setDomain(String domain) {
		super.setDomain(domain);
		navDic.setDomain(domain);
	}
	
}
