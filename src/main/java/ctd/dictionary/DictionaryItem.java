/*
 * A single dictionary entry holding a key, text, sort index and loose properties; folder status
 * and input code are stored as properties rather than fields.
 */
package ctd.dictionary;

import ctd.config.Sortable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 字典项:键、显示文本、排序号及其余属性(如parent、folder、mCode)。
 * 有下级的项(文件夹)带属性folder=true,其余为叶子。
 */
public class DictionaryItem implements Serializable, Sortable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String text;
	private int index;
	private HashMap<String, Object> properties = new HashMap<String, Object>();

	public DictionaryItem() {
	}

	public DictionaryItem(String key, String text) {
		this.key = key;
		this.text = text;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * @return 属性值的文本,无此属性时为null
	 */
	public String getProperty(String name) {
		Object v = properties.get(name);
		// Values of any type are returned through String.valueOf.
		return v == null ? null : String.valueOf(v);
	}

	public HashMap<String, Object> getProperties() {
		return properties;
	}

	public boolean isLeaf() {
		// Any value other than the string true, including no property at all, means leaf.
		return !"true".equals(getProperty("folder"));
	}

	public void setLeaf(boolean leaf) {
		if (leaf) {
			// Removing the property rather than storing false keeps leaf items free of a folder
			// property.
			properties.remove("folder");
		} else {
			properties.put("folder", "true");
		}
	}

	/**
	 * 输入码(属性mCode)
	 */
	public String getMCode() {
		return getProperty("mCode");
	}

	/**
	 * 字典项的数据:属性加上key与text
	 */
	public HashMap<String, Object> data() {
		HashMap<String, Object> m = new HashMap<String, Object>(properties);
		// key and text are put last, so they override properties with the same name.
		m.put("key", key);
		m.put("text", text);
		return m;
	}

	@Override
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int getIndex() {
		return index;
	}
}
