/*
 * A dictionary made of two parts: items returned by a bean method that init calls by reflection,
 * and a navigation dictionary set through setNavDic. getSlice with an empty query and a sliceType
 * other than 1 returns the navigation slice for the parent, length-filtered and marked as
 * expandable, plus the combined items whose "parent" property equals a non-empty parentKey.
 * Otherwise it returns the full combined list. init needs bean and method set first, and getSlice
 * needs init and setNavDic to have run.
 */
package ctd.dictionary.support;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.util.AppContextHolder;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CombineDictionary extends Dictionary {
    private static final Logger LOGGER = LoggerFactory.getLogger(CombineDictionary.class);
    private static final long serialVersionUID = 6776996555475953975L;

    private Dictionary navDic;
    /**
     * Holds the list returned by the bean method in init; it is left unset if init throws.
     */
    private List<DictionaryItem> combineItems;
    private String bean;
    private String method;

    public String getBean() {
        return bean;
    }

    public void setBean(String bean) {
        this.bean = bean;
    }


    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Any exception is printed, and combineItems then keeps its earlier value.
     */
    @Override
    public void init() {
        try {
            Object o = AppContextHolder.getBean(bean);
            Class[] cls = null;
            Object[] pas = null;
            if (properties != null) {
                // Parameter types are taken from the runtime classes of the property values, in
                // the map's iteration order. For example, values "x" and 5 look for method(String,
                // Integer). With no properties, both arrays stay null and a no-argument method is
                // looked up.
                cls = new Class[properties.size()];
                pas = new Object[properties.size()];
                int i = 0;
                for (Object po : properties.values()) {
                    cls[i] = po.getClass();
                    pas[i] = po;
                    i++;
                }
            }
            // getDeclaredMethod matches only methods declared on the bean's own class with exactly
            // these parameter types. A method that takes an interface or supertype, or one that is
            // inherited, is not found.
            Method m = o.getClass().getDeclaredMethod(method, cls);
            combineItems = (List<DictionaryItem>) m.invoke(o, pas);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When the lookup fails the error is logged and navDic keeps its previous value.
     */
    public void setNavDic(String nav) {
        try {
            navDic = DictionaryController.instance().get(nav).createCopy();
        } catch (ControllerException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }


    public Dictionary getNavDic() {
        return navDic;
    }


    @Override
    public List<DictionaryItem> getSlice(String parentKey, int sliceType, String query) {
        // sliceType 1, or any non-empty query, bypasses navigation and returns every combined item
        // unfiltered.
        if (StringUtils.isEmpty(query) && sliceType != 1) {
            List<DictionaryItem> ls = getNavSlice(parentKey, sliceType, query);
            if (!StringUtils.isEmpty(parentKey)) {
                for (DictionaryItem di : combineItems) {
                    if (di.getProperty("parent").equals(parentKey)) {
                        ls.add(di);
                    }
                }
            }
            return ls;
        } else {
            return combineItems;
        }
    }

    /**
     * Navigation items with keys longer than the navMaxLength property are dropped. With "4", key
     * "01020" is removed and "0102" is kept. Each remaining item is flagged "_ComposeNavItem" =
     * "1" and made non-leaf so it can still be expanded.
     */
    protected List<DictionaryItem> getNavSlice(String parentKey, int sliceType, String query) {
        List<DictionaryItem> items = navDic.getSlice(parentKey, sliceType, query);
        Iterator<DictionaryItem> it = items.iterator();
        while (it.hasNext()) {
            DictionaryItem item = it.next();
            String navMaxLength = (String) getProperty("navMaxLength");
            if (!StringUtils.isEmpty(navMaxLength)) {
                Integer max = Integer.valueOf(navMaxLength);
                if (item.getKey().length() > max) {
                    it.remove();
                    continue;
                }
            }
            item.setProperty("_ComposeNavItem", String.valueOf(1));
            item.setLeaf(false);
        }
        return items;
    }

    /**
     * Both nav lookups go only to the navigation dictionary and never consult the combined items.
     */
    public String getNavText(String key) {
        return navDic.getText(key);
    }


    public DictionaryItem getNavItem(String key) {
        return navDic.getItem(key);
    }

}
