package ctd.dictionary;

import ctd.config.Sortable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 字典项:键、显示文本、排序号及其余属性(如parent、folder)
 */
public class DictionaryItem implements Serializable, Sortable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String text;
	private int index;
	private HashMap<String, String> properties = new HashMap<String, String>();

	public DictionaryItem(String key, String text) {
		this.key = key;
		this.text = text;
	}

	public String getKey() {
		return key;
	}

	public String getText() {
		return text;
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public HashMap<String, String> getProperties() {
		return properties;
	}

	/**
	 * 字典项的数据:属性加上key与text
	 */
	public HashMap<String, Object> data() {
		HashMap<String, Object> m = new HashMap<String, Object>(properties);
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
