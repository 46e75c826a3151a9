/*
 * Stores item keys without the "$compose_" prefix after init. getSlice adds the prefix to a
 * non-empty parent key before delegating. Text and item lookups try the plain key first and then
 * the prefixed key.
 */
package ctd.dictionary.support;

import ctd.dictionary.DictionaryItem;
import ctd.util.S;

import java.util.List;

/**
 * 条目键可带 $compose_ 前缀的 XML 字典，查找时兼容带前缀与不带前缀两种键
 */
public class XMLDictionary4Compose extends XMLDictionary {

    private static final long serialVersionUID = -8281885265385215556L;

    @Override
    public void init() {
        // Rewrites each item's own key, so "$compose_01" becomes "01"; keys that lack the prefix
        // are left as they are.
        for(DictionaryItem item : items.values()){
            String k = item.getKey();
            if(k.startsWith(ComposeDictionary.ComposeKeyPrefix)){
                item.setKey(S.substringAfter(k, ComposeDictionary.ComposeKeyPrefix));
            }
        }
    }

    @Override
    public List<DictionaryItem> getSlice(String parentKey,int sliceType,String query) {
        // For parentKey "01" the parent passed on is "$compose_01"; a null or empty parent is
        // passed through unchanged.
        if(!S.isEmpty(parentKey))
            parentKey = S.join(new String[]{ComposeDictionary.ComposeKeyPrefix,parentKey});
        return super.getSlice(parentKey,sliceType,query);
    }

    @Override
    public String getText(String key) {
        String text = super.getText(key);
        // Falls back to the prefixed key only when the plain-key text is null or empty.
        return !S.isEmpty(text) ? text : super.getText(S.join(new String[]{ComposeDictionary.ComposeKeyPrefix,key}));
    }

    @Override
    public DictionaryItem getItem(String key) {
        DictionaryItem di = super.getItem(key);
        return di!=null ? di : super.getItem(S.join(new String[]{ComposeDictionary.ComposeKeyPrefix,key}));
    }

}
