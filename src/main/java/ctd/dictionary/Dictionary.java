package ctd.dictionary;

import ctd.config.DocConfig;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;

/**
 * 数据字典:定义文档根元素的属性为字典属性,字典项按键存放。
 * 子类按切片类型(见SliceTypes)给出字典项。
 */
public abstract class Dictionary extends DocConfig {
	private static final long serialVersionUID = 1L;

	protected LinkedHashMap<String, DictionaryItem> items = new LinkedHashMap<String, DictionaryItem>();

	@Override
	public void setDefineDoc(Document doc) {
		items.clear();
		properties.clear();
		if (doc == null) {
			defineDoc = null;
			return;
		}
		super.setDefineDoc(doc);
		for (Object o : define.attributes()) {
			Attribute a = (Attribute) o;
			properties.put(a.getName(), a.getValue());
		}
	}

	@Override
	public String getProperty(String name) {
		Object v = properties.get(name);
		return v == null ? null : String.valueOf(v);
	}

	public DictionaryItem getItem(String key) {
		return items.get(key);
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
			if (item.getText().equals(text)) {
				keys.add(item.getKey());
			}
		}
		return keys;
	}

	public Map<String, DictionaryItem> items() {
		return items;
	}

	public List<DictionaryItem> itemsList() {
		return new ArrayList<DictionaryItem>(items.values());
	}

	/**
	 * 字典切片
	 * 
	 * @param parentKey 父项键,为空时从根开始
	 * @param sliceType 切片类型,见SliceTypes
	 * @param query 查询文本,以/开头按键查,以.开头按扩展查询字段查
	 * @param start 起始(分层切片时为层数)
	 * @param limit 条数,0为不限
	 */
	public abstract List<DictionaryItem> getSlice(String parentKey, int sliceType, String query, int start, int limit,
			Context ctx);
}
