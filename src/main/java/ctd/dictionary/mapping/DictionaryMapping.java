/*
 * Holds one mapping from a source dictionary to a target dictionary and stores it as an XML .dicm
 * file. Keys without '*' go into a concurrent map for exact lookup. Keys with '*' are patterns,
 * kept in a list ordered by their count of literal parts, most first. A lookup tries the exact map
 * first and then the first matching pattern, so more specific patterns win.
 */
package ctd.dictionary.mapping;

import ctd.controller.exception.ControllerException;
import ctd.controller.support.AbstractConfigurable;
import ctd.controller.watcher.WatchHelper;
import ctd.resource.ResourceCenter;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.core.io.Resource;

/**
 * 字典映射。
 * 一个字典到另一个字典的映射关系配置
 */
public class DictionaryMapping extends AbstractConfigurable implements Cloneable {

	/**
	 * 备注
	 */
	private String alias;

	/**
	 * 字典编码
	 */
	private String dicId;

	/**
	 * 映射目标字典
	 */
	private String mappedDicId;

	/**
	 * 映射关系
	 */
	private Map<String, MappingItem> mapping = new ConcurrentHashMap<String, MappingItem>();
	/**
	 * 通配符匹配项
	 */
	private List<MappingItem> wildcards = new ArrayList<MappingItem>();

	public String getAlias() {
		return alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDicId() {
		return dicId;
	}

	public void setDicId(String dicId) {
		this.dicId = dicId;
	}
	
	public String getMappedDicId() {
		return mappedDicId;
	}
	
	public void setMappedDicId(String mappedDicId) {
		this.mappedDicId = mappedDicId;
	}

	/**
	 * Builds a new merged map in which pattern items appear under their pattern text; exact keys
	 * never contain '*', so the two sources cannot collide.
	 */
	public Map<String, MappingItem> getMapping() {
		Map<String, MappingItem> map = new HashMap<String, MappingItem>(mapping.size() + wildcards.size());
		map.putAll(mapping);
		for (MappingItem item : wildcards) {
			map.put(item.getKey(), item);
		}
		return map;
	}

	public void setMapping(Map<String, MappingItem> mapping) {
		this.mapping.clear();
		for (MappingItem mi : mapping.values()) {
			addMapping(mi);
		}
	}

	public void addMapping(MappingItem item) {
		String key = item.getKey();
		// A pattern with the same text as an existing one replaces it in place. Otherwise the
		// pattern goes before the first pattern with fewer literal parts, or at the end. Example:
		// adding "ab*cd" (2 parts) to ["x*" (1 part)] gives ["ab*cd", "x*"].
		if (key.contains("*")) {
			int c = getRegExpPartCount(key), c0;
			int index = 0, pos = -1;
			for (MappingItem mi : wildcards) {
				if (mi.getKey().equals(item.getKey())) {
					wildcards.set(index, item);
					return;
				}
				c0 = getRegExpPartCount(mi.getKey());
				if (pos < 0 && c > c0)
					pos = index;
				++index;
			}
			if (pos < 0)
				wildcards.add(item);
			else
				wildcards.add(pos, item);
		} else {
			mapping.put(item.getKey(), item);
		}
	}

	/**
	 * Counts the non-empty pieces between '*' characters by moving each empty piece to the end and
	 * shrinking the length. Example: "*ab*c" splits into ["", "ab", "c"] and counts 2.
	 */
	private int getRegExpPartCount(String exp) {
		String[] tmp = exp.split("\\*");
		int i = 0, length = tmp.length;
		String s;
		for (; i < length; i++) {
			s = tmp[i];
			if (StringUtils.isEmpty(s)) {
				tmp[i] = tmp[length - 1];
				i--;
				length--;
			}
		}
		return length;
	}

	/**
	 * Scans the pattern list only when the exact map held nothing for the key; returns null when
	 * neither holds the key.
	 */
	public MappingItem removeItem(String key) {
		MappingItem item = mapping.remove(key);
		if (item == null) {
			Iterator<MappingItem> it = wildcards.iterator();
			while (it.hasNext()) {
				MappingItem mi = it.next();
				if (mi.getKey().equals(key)) {
					it.remove();
					item = mi;
				}
			}
		}
		return item;
	}

	public String getMappedKey(String key) {
		MappingItem item = getMappingItem(key);
		return item == null ? null : item.getMappedKey();
	}

	public String getMappedText(String key) throws ControllerException {
		MappingItem item = getMappingItem(key);
		if (item != null)
			return item.getMappedText();
		else
			return null;
	}
	
	/**
	 * Each '*' becomes '.*' and the pattern must match the whole key, so list order decides ties.
	 * Example: with patterns ["ab*cd", "ab*"], the key "abxcd" returns the "ab*cd" item.
	 */
	public MappingItem getMappingItem(String key){
		MappingItem item = mapping.get(key);
		if (item == null) {
			String pattern;
			for (MappingItem mi : wildcards) {
				pattern = mi.getKey().replace("*", ".*");
				if (key.matches(pattern)) {
					item = mi;
					break;
				}
			}
		}
		return item;
	}
	
	/**
	 * Returns exact items and patterns together in a new list sorted by key text; save writes the
	 * items in this order.
	 */
	public List<MappingItem> getMappingItems(){
	    if(mapping == null && wildcards == null){
            return null;
        }
        List<MappingItem> list = new ArrayList<MappingItem>(mapping.size());
        list.addAll(mapping.values());
        list.addAll(wildcards);
        Collections.sort(list, new Comparator<MappingItem>() {
            @Override
            public int compare(MappingItem o1, MappingItem o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        return list;
	}
	
	
	public void save() throws IOException{
		Element root = DocumentHelper.createElement("dicm");
		root.addAttribute("alias", alias);
		Document doc = DocumentHelper.createDocument(root);
		
		List<MappingItem> items = getMappingItems();
		if(items != null && !items.isEmpty()){
			for(MappingItem item : items){
				Element ele = root.addElement("item");
				ele.addAttribute("key", item.getKey());
				ele.addAttribute("text", item.getText());
				ele.addAttribute("mappedKey", item.getMappedKey());
				ele.addAttribute("mappedText", item.getMappedText());
			}
		}
		
		doc.setXMLEncoding("UTF-8");
		long ver = System.currentTimeMillis();
		root.addAttribute("version", String.valueOf(ver));
		String filename = (dicId + "@-@" + mappedDicId).replaceAll("\\.", "-") + ".dicm";
		
		try {
			File home = new File(ResourceCenter.getAbstractClassPath("platform/reg/dicMapping/"));
			if(!home.exists())
				home.mkdirs();
			File file = new File(home, filename);
			if (!file.exists() && !file.createNewFile())
				throw new IOException("Cannot create storage file: " + filename);
			XMLHelper.putDocument(file, doc);
		} catch (URISyntaxException e) {
			throw new IOException("Cannot create storage file: " + filename, e);
		}
	}

	/**
	 * Builds the same file name as save and sends the update notice only when an existing file was
	 * actually deleted.
	 */
	public void remove() throws IOException {
		String filename = "platform/reg/dicMapping/" + (dicId + "@-@" + mappedDicId).replaceAll("\\.", "-") + ".dicm";
		Resource r = ResourceCenter.load("classpath:", filename);
		if (r.exists() && r.getFile().delete()) {
			WatchHelper.send("dictionaryMappingUpdate", this.id, 0);
		}
	}
	
	/**
	 * The clone gets its own copy of the exact-key map, so exact items added or removed later on
	 * one object do not appear in the other.
	 */
	@Override
	protected DictionaryMapping clone() throws CloneNotSupportedException {
		DictionaryMapping clone = (DictionaryMapping) super.clone();
		Map<String, MappingItem> mpg = new HashMap<String, MappingItem>(mapping.size());
		for(Map.Entry<String, MappingItem> en : mapping.entrySet()){
			mpg.put(en.getKey(), en.getValue());
		}
		clone.mapping = mpg;
		return clone;
	}
}
