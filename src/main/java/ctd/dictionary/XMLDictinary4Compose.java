/*
 * Loads the items of a composed dictionary from XML, where keys may carry the $compose_ prefix
 * that ComposeDictionary defines. Items are stored under their full key. getSlice adds the prefix
 * to the parent key, and getText and getItem try the key as given before trying it with the
 * prefix, so callers can use the short key.
 */
package ctd.dictionary;

import ctd.util.S;
import ctd.util.context.Context;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 用于加载组合数据字典中的项
 */
public class XMLDictinary4Compose extends XMLDictionary{
	private static final long serialVersionUID = -2759911008458655818L;
	
	@Override
	@SuppressWarnings("unchecked")
	protected void initItems(Element el) {
		// Selects every item element in the whole document, at any depth. count numbers them from
		// 1 in document order and serves as the key when an item has none.
		List<Element> els=(List) el.selectNodes("//item");
		int count=0;
		for (Element it:els){
			count++;
			String key=it.attributeValue("key", String.valueOf(count));
			String text=it.attributeValue("text", "");
			DictionaryItem dictionaryItem=new DictionaryItem(key,text);
			dictionaryItem.setIndex(count);
			List<Attribute> attrs=it.attributes();
			for (Attribute atr:attrs){
				String name=atr.getName();
				if (name.equals("key")||name.equals("text")) continue;
				dictionaryItem.setProperty(name, atr.getStringValue());
			}
			//有子节点的项作为文件夹
			if (it.elements().size()>0){
				dictionaryItem.setProperty("folder", "true");
			}
			// Each item records its enclosing element's key as its parent, or an empty string when
			// that element has no key.
			Element parent=it.getParent();
			if (parent!=null){
				String pKey=parent.attributeValue("key","");
				dictionaryItem.setProperty("parent",pKey);
			}
			//去掉组合前缀作为对外的key
			if (key.startsWith(ComposeDictionary.ComposeKeyPrefix)){
				dictionaryItem.setProperty("key", S.substringAfter(key, ComposeDictionary.ComposeKeyPrefix));
			}
			// The map key keeps the prefix: "$compose_A1" is stored as is, while its key property
			// reads "A1".
			items.put(key, dictionaryItem);
		}
	}

	@Override
	public List<DictionaryItem> getSlice(String parentKey, int sliceType,
			String query, int start, int limit, Context ctx) {
		if (!S.isEmpty(parentKey)){
			// Parent "A1" becomes "$compose_A1" so the slice matches children stored under
			// prefixed keys.
			parentKey=S.join(new String[]{ComposeDictionary.ComposeKeyPrefix,parentKey});
		}
		List<DictionaryItem> items= super.getSlice(parentKey, sliceType, query, start, limit, ctx);
		return items;
	}

	@Override
	public String getText(String key) {
		String text=super.getText(key);
		// Empty text under the plain key counts as not found, so the prefixed key is tried next.
		return !S.isEmpty(text)?text:super.getText(S.join(new String[]{ComposeDictionary.ComposeKeyPrefix,key}));
	}

	@Override
	public DictionaryItem getItem(String key) {
		DictionaryItem di=super.getItem(key);
		return di!=null?di:super.getItem(S.join(new String[]{ComposeDictionary.ComposeKeyPrefix,key}));
	}
}
