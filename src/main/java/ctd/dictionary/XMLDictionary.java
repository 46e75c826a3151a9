/*
 * Builds an in-memory dictionary from an XML definition and answers slice queries by running XPath
 * against that same document. setDefineDoc reads the search attribute names from the root element.
 * initItems then turns every item element into a DictionaryItem stored in items under its key.
 * getSlice maps a numeric slice type to one of seven finders; each builds a path through getXPath
 * and toXPathLiteral, selects elements, and looks each match up in items by its key attribute.
 * Every finder returns null until a document is held, so setDefineDoc must run before queries.
 */
package ctd.dictionary;

import ctd.dictionary.support.Configurable;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * xml存储的字典.
 *
 */
@Configurable
public class XMLDictionary extends Dictionary {

    private static final long serialVersionUID = -4728621574771882931L;

    private static final Logger LOGGER = LoggerFactory.getLogger(XMLDictionary.class);

    @Override
    public void setDefineDoc(Document doc) {
        super.setDefineDoc(doc);
        // When no document is held after the superclass call, items stay unfilled and every finder
        // below returns null.
        if (this.defineDoc == null) {
            LOGGER.error("load dic[" + id + "] failed");
            return;
        }
        Element define = this.defineDoc.getRootElement();
        if (define == null) {
            return;
        }
        // Queries with the ex prefix match searchKeyEx, which falls back to searchKey (default
        // "text"), so unprefixed and ex-prefixed queries match the same attribute unless
        // searchKeyEx is set.
        this.searchField = define.attributeValue("searchKey", "text");
        this.searchFieldEx = define.attributeValue("searchKeyEx", searchField);
        this.initItems(define);

    }

    /**
     * Indexes item elements into items, giving each a 1-based position in the order selectNodes
     * returns them.
     */
    protected void initItems(Element el) {

        // The absolute path "//item" searches the whole document, not just el's subtree, so nested
        // items at every depth are indexed.
        List<Element> els = (List) el.selectNodes("//item");
        int count = 0;
        for (Element it : els) {
            count++;
            // An item without a key gets its position as key: the third item visited becomes "3".
            String key = it.attributeValue("key", String.valueOf(count));
            String text = it.attributeValue("text", "");
            DictionaryItem dictionaryItem = new DictionaryItem(key, text);
            dictionaryItem.setIndex(count);

            // Every other attribute is copied as a string property under its own name.
            List<Attribute> attrs = it.attributes();
            for (Attribute atr : attrs) {
                String name = atr.getName();
                if (name.equals("key") || name.equals("text")) {
                    continue;
                }
                dictionaryItem.setProperty(name, atr.getStringValue());
            }

            // Any child element, item or not, marks the item as a folder; leaves get no folder
            // property at all.
            if (it.elements().size() > 0) {
                dictionaryItem.setProperty("folder", "true");
            }

            // For an item directly under the root, the parent is the root element, so "parent"
            // holds the root's key attribute or "" when it has none.
            Element parent = it.getParent();
            if (parent != null) {
                String pKey = parent.attributeValue("key", "");
                dictionaryItem.setProperty("parent", pKey);
            }
            this.items.put(key, dictionaryItem);
        }
    }

    /**
     * Dispatches by sliceType: 0 all descendants, 1 descendant leaves, 2 descendant folders, 3
     * direct children, 4 child leaves, 5 child folders, 6 children at depth start below the
     * parent; any other value falls back to 0. start serves only as the depth for type 6.
     */
    @Override
    public List<DictionaryItem> getSlice(String parentKey, int sliceType, String query,
                                         int start, int limit, Context ctx) {
        List<DictionaryItem> ls;
        switch (sliceType) {
            case 0:
                ls = this.getAllItems(parentKey, query);
                break;
            case 1:
                ls = this.getAllLeaf(parentKey, query);
                break;
            case 2:
                ls = this.getAllFolder(parentKey, query);
                break;
            case 3:
                ls = this.getAllChild(parentKey, query);
                break;
            case 4:
                ls = this.getChildLeaf(parentKey, query);
                break;
            case 5:
                ls = this.getChildFolder(parentKey, query);
                break;
            case 6:
                ls = this.getLayerChild(parentKey, query, start);
                break;
            default:
                ls = this.getAllItems(parentKey, query);
        }
        return ls;
    }

    /**
     * 将字符串转为安全的xpath字面量.
     */
    private static String toXPathLiteral(String value) {
        // XPath 1.0 literals have no escape character, so the value is wrapped in whichever quote
        // it lacks; only a value holding both kinds is split on single quotes and rejoined with
        // concat.
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        // Example: a'b"c splits into a and b"c, giving concat('a',"'",'b"c'). The -1 limit keeps
        // trailing empty parts, so x' yields concat('x',"'",'') and the final quote survives.
        StringBuilder sb = new StringBuilder("concat(");
        String[] parts = value.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(",\"'\",");
            }
            sb.append("'").append(parts[i]).append("'");
        }
        return sb.append(")").toString();
    }

    private String getXPath(String query, String exCnd) {
        String xpath = "item";
        if (query != null && query.length() > 0) {
            String p = "@" + this.searchField;
            if (query.charAt(0) == searchKeySymbol) {
                p = "@key";
                query = query.substring(1);
            } else if (query.charAt(0) == searchExSymbol) {
                p = "@" + this.searchFieldEx;
                query = query.substring(1);
            }
            xpath = "item[contains(lower-case(" + p + "),lower-case(" + toXPathLiteral(query) + "))";
            if (exCnd != null) {
                xpath += " and " + exCnd;
            }
            xpath += "]";
        } else {
            if (exCnd != null) {
                xpath += "[" + exCnd + "]";
            }
        }

        return xpath;
    }

    /**
     * Returns items under parentKey at any depth, or every item in the document when parentKey is
     * null or empty. The parent itself is excluded because the search starts below it.
     */
    protected List<DictionaryItem> getAllItems(String parentKey, String query) {
        if (this.defineDoc == null) {
            return null;
        }
        Element define = this.defineDoc.getRootElement();

        List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
        List<Element> els = null;
        String xpath = this.getXPath(query, null);
        // If several items share parentKey, descendants of all of them are collected.
        if (parentKey != null && parentKey.length() > 0) {
            els = (List) define.selectNodes("//item[@key=" + toXPathLiteral(parentKey) + "]//" + xpath);
        } else {
            els = (List) define.selectNodes("//" + xpath);
        }
        if (els == null) {
            return ls;
        }
        // Matched elements are mapped back through items by their key attribute, so the result
        // holds the DictionaryItem objects built in initItems.
        Iterator<Element> it = els.iterator();
        while (it.hasNext()) {
            Element el = it.next();
            ls.add(this.items.get(el.attributeValue("key")));
        }
        return ls;
    }

    /**
     * Only direct children of the parent. Without parentKey the relative path is evaluated from
     * the root element, so the result is the top-level items.
     */
    protected List<DictionaryItem> getAllChild(String parentKey, String query) {
        if (this.defineDoc == null) {
            return null;
        }
        Element define = this.defineDoc.getRootElement();

        List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
        List<Element> els = null;
        String xpath = this.getXPath(query, null);
        if (parentKey != null && parentKey.length() > 0) {
            els = (List) define.selectNodes("//item[@key=" + toXPathLiteral(parentKey) + "]/" + xpath);
        } else {
            els = (List) define.selectNodes(xpath);
        }
        if (els == null) {
            return ls;
        }
        Iterator<Element> it = els.iterator();
        while (it.hasNext()) {
            Element el = it.next();
            ls.add(this.items.get(el.attributeValue("key")));
        }
        return ls;
    }

    /**
     * Items with no child elements at any depth below the parent, or in the whole document when no
     * parentKey is given.
     */
    protected List<DictionaryItem> getAllLeaf(String parentKey, String query) {
        if (this.defineDoc == null) {
            return null;
        }
        Element define = this.defineDoc.getRootElement();

        List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
        List<Element> els = null;
        String xpath = this.getXPath(query, "count(./*) = 0");
        if (parentKey != null && parentKey.length() > 0) {
            els = (List) define.selectNodes("//item[@key=" + toXPathLiteral(parentKey) + "]//" + xpath);
        } else {
            els = (List) define.selectNodes("//" + xpath);
        }
        if (els == null) {
            return ls;
        }
        Iterator<Element> it = els.iterator();
        while (it.hasNext()) {
            Element el = it.next();
            ls.add(this.items.get(el.attributeValue("key")));
        }
        return ls;
    }

    /**
     * Items with at least one child element, at any depth below the parent or in the whole
     * document.
     */
    protected List<DictionaryItem> getAllFolder(String parentKey, String query) {
        if (this.defineDoc == null) {
            return null;
        }
        Element define = this.defineDoc.getRootElement();

        List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
        List<Element> els = null;
        String xpath = this.getXPath(query, "count(./*) > 0");
        if (parentKey != null && parentKey.length() > 0) {
            els = (List) define.selectNodes("//item[@key=" + toXPathLiteral(parentKey) + "]//" + xpath);
        } else {
            els = (List) define.selectNodes("//" + xpath);
        }
        if (els == null) {
            return ls;
        }
        Iterator<Element> it = els.iterator();
        while (it.hasNext()) {
            Element el = it.next();
            ls.add(this.items.get(el.attributeValue("key")));
        }
        return ls;
    }

    /**
     * Direct children that themselves have child elements; without parentKey, the top-level
     * folders.
     */
    protected List<DictionaryItem> getChildFolder(String parentKey, String query) {
        if (this.defineDoc == null) {
            return null;
        }
        Element define = this.defineDoc.getRootElement();

        List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
        List<Element> els = null;
        String xpath = this.getXPath(query, "count(./*) > 0");
        if (parentKey != null && parentKey.length() > 0) {
            els = (List) define.selectNodes("//item[@key=" + toXPathLiteral(parentKey) + "]/" + xpath);
        } else {
            els = (List) define.selectNodes(xpath);
        }
        if (els == null) {
            return ls;
        }
        Iterator<Element> it = els.iterator();
        while (it.hasNext()) {
            Element el = it.next();
            ls.add(this.items.get(el.attributeValue("key")));
        }
        return ls;
    }

    /**
     * Direct children with no child elements; without parentKey, the top-level leaves.
     */
    protected List<DictionaryItem> getChildLeaf(String parentKey, String query) {
        if (this.defineDoc == null) {
            return null;
        }
        Element define = this.defineDoc.getRootElement();

        List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
        List<Element> els = null;
        String xpath = this.getXPath(query, "count(./*) = 0");
        if (parentKey != null && parentKey.length() > 0) {
            els = (List) define.selectNodes("//item[@key=" + toXPathLiteral(parentKey) + "]/" + xpath);
        } else {
            els = (List) define.selectNodes(xpath);
        }
        if (els == null) {
            return ls;
        }
        Iterator<Element> it = els.iterator();
        while (it.hasNext()) {
            Element el = it.next();
            ls.add(this.items.get(el.attributeValue("key")));
        }
        return ls;
    }

    protected List<DictionaryItem> getLayerChild(String parentKey, String query, int layer) {
        if (this.defineDoc == null) {
            return null;
        }
        Element define = this.defineDoc.getRootElement();

        List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
        List<Element> els = null;
        String xpath = this.getXPath(query, null);
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < layer; i++) {
            sb.append("/item");
        }
        if (parentKey != null && parentKey.length() > 0) {
            els = (List) define.selectNodes("//item[@key=" + toXPathLiteral(parentKey) + "]" + sb.toString() + "/"
                    + xpath);
        } else {
            els = (List) define.selectNodes(xpath);
        }
        if (els == null) {
            return ls;
        }
        Iterator<Element> it = els.iterator();
        while (it.hasNext()) {
            Element el = it.next();
            ls.add(this.items.get(el.attributeValue("key")));
        }
        return ls;
    }
}
