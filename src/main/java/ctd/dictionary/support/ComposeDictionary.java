/*
 * Extends the table dictionary with a navigation dictionary copy set through setNavDic. Slices put
 * navigation items first and add the table rows that belong to the requested parent. getItem and
 * getText check the table first and fall back to the navigation dictionary. getKey returns table
 * keys followed by navigation keys. composeItemList flattens both sources into a single list for
 * building a tree.
 */
package ctd.dictionary.support;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @description 合并字典：导航字典的条目与本表字典中按 $sliceByCompose 归属于该父项的条目合并返回
 *
 */
@Configurable
public class ComposeDictionary extends TableDictionary {
    private static final long serialVersionUID = -507449510049287885L;
    private static final Logger LOGGER = LoggerFactory.getLogger(ComposeDictionary.class);
    private Dictionary navDic;

    /**
     * Used as the query field name when asking the table slice for rows under a navigation parent.
     */
    public static final String SLICE_BY_COMPOSE = "$sliceByCompose";
    /**
     * Property name set to "1" on every navigation item that a slice returns.
     */
    public static final String isComposeNavItem = "_ComposeNavItem";
    /**
     * Key prefix that XMLDictionary4Compose strips from or adds to item keys.
     */
    public static final String ComposeKeyPrefix = "$compose_";

    public void setNavDic(String nav) {
        try {
            navDic = DictionaryController.instance().get(nav).createCopy();
        } catch (ControllerException e) {
            LOGGER.error("dic {} init failed." + e.getMessage(), id, e);
        }

    }

    public Dictionary getNavDic() {
        return navDic;
    }

    @Override
    public List<DictionaryItem> getSlice(String parentKey,int sliceType,String query){
        if (StringUtils.isEmpty(query) && sliceType!=1) {
            List<DictionaryItem> ls = getNavSlice(parentKey,sliceType, query);
            if (!StringUtils.isEmpty(parentKey)) {
                // For parentKey "01" the query is "$sliceByCompose=01", and the table slice is
                // requested with a null parent.
                String qs = SLICE_BY_COMPOSE+"="+parentKey;
                ls.addAll(super.getSlice(null,sliceType,qs));
            }

            return ls;
        }else{
            // sliceType 1 or a non-empty query bypasses navigation and uses only the table slice.
            return super.getSlice(parentKey,sliceType,query);
        }
    }

    /**
     * Same filter as CombineDictionary: keys longer than navMaxLength are removed, and survivors
     * are flagged and made non-leaf.
     */
    protected List<DictionaryItem> getNavSlice(String parentKey, int sliceType, String query) {
        List<DictionaryItem> items = navDic.getSlice(parentKey,sliceType,query);
        Iterator<DictionaryItem> it = items.iterator();
        while (it.hasNext()) {
            DictionaryItem item=it.next();
            String navMaxLength = (String) getProperty("navMaxLength");
            if (!StringUtils.isEmpty(navMaxLength)) {
                Integer max = Integer.valueOf(navMaxLength);
                if (item.getKey().length() > max) {
                    it.remove();
                    continue;
                }
            }
            item.setProperty(isComposeNavItem, String.valueOf(1));
            item.setLeaf(false);
        }
        return items;
    }

    @Override
    public DictionaryItem getItem(String key) {
        // The table lookup runs again when it finds an item, and the navigation dictionary is
        // asked only when it returns null.
        return super.getItem(key) != null ? super.getItem(key) : navDic.getItem(key);
    }

    @Override
    public String getText(String key) {
        // Null or empty table text falls back to the navigation dictionary's text.
        return !StringUtils.isEmpty(super.getText(key)) ?super.getText(key) :navDic.getText(key) ;
    }

    @Override
    public List<String> getKey(String text) {
        // Table keys come first, then navigation keys, and duplicates are not removed.
        List<String>  list=super.getKey(text);
        list.addAll(navDic.getKey(text));
        return list;
    }

    public String getNavText(String key) {
        return navDic.getText(key);
    }

    public DictionaryItem getNavItem(String key) {
        return navDic.getItem(key);
    }

    /**
     * Navigation items are set to non-leaf and listed first. Each table item then gets its
     * "parent" property copied from the property named by searchField, so tree builders can attach
     * it under a navigation node.
     */
    public List<DictionaryItem> composeItemList() {
        List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
        List<DictionaryItem> navItems = getNavDic().itemsList();
        for (DictionaryItem item : navItems) {
            item.setLeaf(false);
            ls.add(item);
        }
        List<DictionaryItem> items = itemsList();
        for (DictionaryItem it : items) {
            it.setProperty("parent", it.getProperty(searchField));
            ls.add(it);
        }
        return ls;
    }
}
