/*
 * Base dictionary built from a definition document. setDefineDoc resets the items and reads the
 * custom properties, the loader then applies root attributes through setters and calls init, and
 * subclasses fill the ordered item map and answer slices. Property lookups fall back from custom
 * properties to root attributes, and every value comes back as a string.
 */
package ctd.dictionary;

import ctd.config.DocConfig;
import ctd.controller.Configurable;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 数据字典:定义文档根元素的属性为字典的定义属性(如alias、searchKey),
 * properties下的p元素为字典的自定义属性(p的文本,或有属性的p为其属性表),字典项按键存放。
 * 子类按切片类型(见SliceTypes)给出字典项。
 */
public abstract class Dictionary extends DocConfig implements Configurable {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept in insertion order; adding an existing key replaces the item but keeps its original
	 * position.
	 */
	protected LinkedHashMap<String, DictionaryItem> items = new LinkedHashMap<String, DictionaryItem>();


	/** 查询字段与扩展查询字段 */
	protected String searchField;
	protected String searchFieldEx;

	/** 查询文本的前缀:按扩展查询字段查、按键查 */
	protected char searchExSymbol = '.';
	protected char searchKeySymbol = '/';

	@Override
	public void setDefineDoc(Document doc) {
		// Items and properties are cleared first, so a new or null document never keeps entries
		// from the previous one.
		items.clear();
		properties.clear();
		if (doc == null) {
			defineDoc = null;
			return;
		}
		super.setDefineDoc(doc);
		for (Object o : define.selectNodes("properties/p")) {
			Element p = (Element) o;
			// Example: <p name="a" x="1"/> stores the map {x=1} under a, while <p name="b">t</p>
			// stores the text t under b.
			if (p.attributeCount() > 1) {
				HashMap<String, String> m = new HashMap<String, String>();
				for (Object a : p.attributes()) {
					m.put(((Attribute) a).getName(), ((Attribute) a).getValue());
				}
				m.remove("name");
				properties.put(p.attributeValue("name"), m);
			} else {
				properties.put(p.attributeValue("name"), p.getText());
			}
		}
	}

	/**
	 * 初始化,装载字典后调用
	 */
	public void init() {
	}

	/**
	 * @return 自定义属性的文本,无此自定义属性时为定义文档根元素的同名属性
	 */
	@Override
	public String getProperty(String name) {
		Object v = properties.get(name);
		if (v == null && define != null) {
			v = define.attributeValue(name);
		}
		// A map-valued property comes back as the map's toString text.
		return v == null ? null : String.valueOf(v);
	}

	public String getAlias() {
		return getProperty("alias");
	}

	/**
	 * 字典类名(不带包名)
	 */
	public String getCls() {
		return getClass().getSimpleName();
	}

	public boolean isPrivate() {
		return Boolean.parseBoolean(getProperty("private"));
	}

	/**
	 * 只供查询的字典(定义属性queryOnly),不整体转换给其他节点
	 */
	public boolean isQueryOnly() {
		return Boolean.parseBoolean(getProperty("queryOnly"));
	}

	/**
	 * 字典的副本(序列化复制),供组合字典等独立使用
	 */
	public Dictionary createCopy() {
		// Serialization copies every item and property deeply, so every field of a subclass must
		// be serializable.
		return SerializationUtils.clone(this);
	}

	public DictionaryItem getItem(String key) {
		return items.get(key);
	}

	public boolean keyExist(String key) {
		return getItem(key) != null;
	}

	public void addItem(DictionaryItem item) {
		items.put(item.getKey(), item);
	}

	public DictionaryItem removeItem(String key) {
		return items.remove(key);
	}

	/**
	 * @return 键对应的文本,无此项时为空串
	 */
	public String getText(String key) {
		DictionaryItem item = getItem(key);
		return item == null ? "" : item.getText();
	}

	/**
	 * @return 文本与之相同的各项的键
	 */
	public List<String> getKey(String text) {
		List<String> keys = new ArrayList<String>();
		for (DictionaryItem item : itemsList()) {
			// A linear scan over all items; several keys can share one text.
			if (item.getText().equals(text)) {
				keys.add(item.getKey());
			}
		}
		return keys;
	}

	public Map<String, DictionaryItem> items() {
		// Returns the live map, unlike itemsList, which returns a snapshot copy.
		return items;
	}

	public List<DictionaryItem> itemsList() {
		return new ArrayList<DictionaryItem>(items.values());
	}

	public String getSearchField() {
		return searchField;
	}

	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public String getSearchFieldEx() {
		return searchFieldEx;
	}

	public void setSearchFieldEx(String searchFieldEx) {
		this.searchFieldEx = searchFieldEx;
	}

	public void setSearchExSymbol(Character c) {
		this.searchExSymbol = c;
	}

	public void setSearchKeySymbol(Character c) {
		this.searchKeySymbol = c;
	}

	/**
	 * 字典切片
	 * 
	 * @param parentKey 父项键,为空时从根开始
	 * @param sliceType 切片类型,见SliceTypes
	 * @param query 查询文本,以searchKeySymbol(/)开头按键查,以searchExSymbol(.)开头按扩展查询字段查
	 * @param start 起始(分层切片时为层数)
	 * @param limit 条数,0为不限
	 */
	public List<DictionaryItem> getSlice(String parentKey, int sliceType, String query, int start, int limit,
			Context ctx) {
		// Each default getSlice delegates to the other, so a subclass that overrides neither
		// recurses until the stack overflows.
		return getSlice(parentKey, sliceType, query);
	}

	/**
	 * 不分页的字典切片。子类实现两种getSlice之一
	 */
	public List<DictionaryItem> getSlice(String parentKey, int sliceType, String query) {
		return getSlice(parentKey, sliceType, query, 0, 0, null);
	}
}
