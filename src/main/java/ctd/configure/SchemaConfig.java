/*
 * Creates, edits, deletes and reads schema definition XML files for a domain, adds folders next to
 * them, and exposes the domain's schemas as a dictionary document. Writes use SchemaController to
 * resolve file names and XMLHelper.putDocument to persist the file. Each change that succeeds ends
 * with reload, so the schema-list dictionary matches the files on disk. Ids are qualified with the
 * domain field through getIdWithDomain before any lookup. Results are code/message maps built by
 * setCode: 200 on success, 450 or 404 on failure.
 */
package ctd.configure;

import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.configure.base.IConfig;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.util.DomainUtil;
import ctd.util.context.ContextUtils;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SchemaConfig extends IConfig{
	private static final String  SCHEMA_LIST = "schemalist";
	
	
	public Document dic() {
		// The domain comes from the thread context key "$fromDomain". A missing value becomes the
		// empty string, so the controller always gets a non-null domain.
		Object domainValue = ContextUtils.get("$fromDomain");
		String domain = domainValue !=null?(String)domainValue:"";
		return SchemaController.instance().convertToDictionaryXML(domain);		
	}
	
	/**
	 * 新增
	 * @param map 传入的数据信息
	 */
	public HashMap<String, Object> save(LinkedHashMap<String, Object> map){
		String parent=(String) map.get("parentId");
		String id=(String) map.get("id");
		String alias=(String) map.get("alias");
		// Creation is refused with 450 when a file is already registered for the domain-qualified
		// id. Nothing is written in that case.
		if(!StringUtils.isEmpty(SchemaController.instance().getConfigFilename(getIdWithDomain(id)))){
			return setCode(450, "file exists,文件已经存在", null);	
		}
		// The new file's path is built from the raw id, the parent folder and the domain, not from
		// the qualified id.
		String path=SchemaController.instance().getConfigFilename(id, parent,domain);
		Document doc=DocumentHelper.createDocument();
		Element define = doc.addElement("entry")
				.addAttribute("id", id)
				.addAttribute("alias", alias);
		// Each map in items becomes one item element. Every non-blank entry becomes an attribute,
		// except the dic keys handled below.
		List<HashMap<String, Object>> items = (List<HashMap<String, Object>>) map.get("items");
		for (HashMap<String, Object> m : items) {
			Element item = define.addElement("item");
			for (String k : m.keySet()) {
				Object o = m.get(k);
				// Null and blank values are skipped, so empty form fields produce no attribute at
				// all.
				if (o == null||StringUtils.isEmpty(String.valueOf(o))) {
					continue;
				}
				// "dic" is stored as a child element carrying the dictionary id, not as an
				// attribute.
				if ("dic".equals(k)) {
					item.addElement("dic").addAttribute("id", String.valueOf(o));
				} else if ("dicRender".equals(k)) {
					// A render value is attached only if a dic child was already added while
					// iterating this same map. Otherwise the render value is ignored.
					Element itemDic = item.element("dic");
					if (itemDic != null) {
						itemDic.addAttribute("render", String.valueOf(o));
					}
				} else {
					item.addAttribute(k, String.valueOf(o));
				}
			}
		}
		XMLHelper.putDocument(new File(path),doc);
		// Reloading refreshes the schema-list dictionary so the new file shows up in listings.
		reload();
		return setCode(200, "success", null);
	}

	/**
	 * 修改schema
	 * map 需要修改的schema内容
	 *
	 * @return
	 */
	public HashMap<String, Object> update(LinkedHashMap<String, Object> map) {
		String id=(String) map.get("id");
		String alias=(String) map.get("alias");
		// Edits the XML that is already loaded for the qualified id. Attributes that the request
		// does not mention keep their old values.
		Document doc=SchemaController.instance().getConfigDoc(getIdWithDomain(id));
		Element define = doc.getRootElement();
		define.addAttribute("alias",alias);
		List<HashMap<String, Object>> items = (List<HashMap<String, Object>>) map.get("items");
		// Existing items whose id is absent from the request are deleted first. The loop below
		// then updates or appends the rest.
		removeItem(define, items);
		for(HashMap<String, Object> m:items){
			String itemId=(String) m.get("id");
			// Request items without an id are neither matched nor added.
			if(StringUtils.isEmpty(itemId)){
				continue;
			}
			// find the existing item by id without building an XPath expression from input
			Element item = null;
			for (Element e : (List<Element>) define.elements("item")) {
				if (itemId.equals(e.attributeValue("id"))) {
					item = e;
					break;
				}
			}
			// An id that is not yet in the document gets a new item element appended at the end.
			if(item==null){
				item=define.addElement("item");
			}
			for (String k : m.keySet()) {
				Object o = m.get(k);
				// A blank value leaves the existing attribute unchanged; it does not clear it.
				if (o == null||StringUtils.isEmpty(String.valueOf(o))) {
					continue;
				}
				if ("dic".equals(k)) {
					// The old dic child is replaced, not added to, so an item keeps at most one
					// dic element. A render set earlier is dropped unless dicRender is applied
					// again.
					Element dic = item.element("dic");
					if(dic != null) {
						item.remove(dic);
					}
					item.addElement("dic").addAttribute("id", String.valueOf(o));
				} else if ("dicRender".equals(k)) {
					Element dic = item.element("dic");
					if (dic != null) {
						dic.addAttribute("render", String.valueOf(o));
					}
				} else {
					item.addAttribute(k, String.valueOf(o));
				}
			}
		}
		// The document is written back to the file the controller maps the id to. The controller's
		// cached schema is then reloaded before the dictionary list.
		XMLHelper.putDocument(new File(SchemaController.instance().getConfigFilename(getIdWithDomain(id))), doc);
		SchemaController.instance().reload(getIdWithDomain(id));
		reload();
		return setCode(200, "success", null);
	}
	
	/**
	 *删除一个节点
	 * @param id 需要删除schema的id
	 * @return
	 */
	public HashMap<String, Object> remove(String id) {
		// An id containing a backslash is treated as a path relative to the domain's home
		// directory, for example a folder entry.
		if(id.contains("\\")){
			String homePath= getHomePathByDomain(domain);
			String fileName= homePath+id;
			File file = new File(fileName);
			try {
				String base = new File(homePath).getCanonicalPath();
				// The canonical path must lie strictly inside the home directory. Anything
				// resolving elsewhere, or any path that cannot be resolved, returns 450 without
				// deleting.
				if(!file.getCanonicalPath().startsWith(base + File.separator)){
					return setCode(450, "file is not exists", null);
				}
			} catch (IOException e) {
				return setCode(450, "file is not exists", null);
			}
			file.delete();
			reload();
			return setCode(200, "success", null);
		}
		// Any other id is a schema id, and its file name comes from the controller. An empty name
		// means no such schema, which returns 450.
		String filename=SchemaController.instance().getConfigFilename(getIdWithDomain(id));
		if(StringUtils.isEmpty(filename)){
			return setCode(450, "file is not exists", null);
		}
		File file = new File(filename);
		file.delete();
		reload();
		return setCode(200, "success", null);
	}
	
	/**
	 * Deletes item elements that have an id matching no id in items. Elements without an id
	 * attribute are always kept.
	 */
	private void removeItem(Element define, List<HashMap<String, Object>> items) {
		List<Element> els = define.elements("item");
		Iterator<Element> it = els.iterator();
		while (it.hasNext()) {
			Element e = it.next();
			String eId = e.attributeValue("id");
			if (StringUtils.isEmpty(eId)) {
				continue;
			} else {
				boolean needRemove = true;
				for (HashMap<String, Object> m : items) {
					String itemId = (String) m.get("id");
					if (!StringUtils.isEmpty(itemId) && itemId.equals(eId)) {
						needRemove = false;
						break;
					}
				}
				if (needRemove) {
					// dom4j's elements(name) list is backed by the element, so removing through
					// the iterator detaches the node from the document.
					it.remove();
				}
			}
		}
	}
	
	/**
	 * 增加文件夹
	 * @param parent 父节点id
	 * @return
	 */
	public HashMap<String, Object> addFolder(String parent) {
		String homePath = getHomePathByDomain(domain);
		// parent is expected to start with a separator, for example "/Reports", which is joined
		// directly onto the home path.
		String file = homePath +parent;
		if(!file.equals("")&& file!=null){
			File root = new File(homePath);
			File[] filesOrDirs = root.listFiles();
			for(File f : filesOrDirs) {
				// Compares the name without its first character, case-insensitively, against the
				// home directory's direct children. So "/Reports" clashes with an existing
				// "reports" and returns 450.
				if(f.isDirectory() && f.getName().toLowerCase().equals(parent.substring(1).toLowerCase())) {
					return setCode(450, "文件夹已经存在", null);
				}
			}
			File folder = new File(file);
			// mkdir creates only the last path level.
			folder.mkdir();
			reload();
			return setCode(200, "success", null);
		}
		return setCode(450, "failure", null);
	}
	
	
	private String getHomePathByDomain(String domain) {
		String homePath = SchemaController.instance().getHomePath();
		if(!DomainUtil.isCurrentDomain(domain)){
			// For another domain, the first "WEB-INF" followed by one or more slash, backslash or
			// comma characters and then "config" is replaced by "WEB-INF/<domain>". For example,
			// ".../WEB-INF/config/schema/" with domain "abc" becomes ".../WEB-INF/abc/schema/".
			homePath = homePath.replaceFirst("WEB-INF[/,\\\\]+config", "WEB-INF/"+domain);
		}
		return homePath;
	}
	/**
	 * 按ID加载Schema
	 * @param id
	 * @return
	 */
	public HashMap<String ,Object> load(String id){
		Schema sc=SchemaController.instance().getSchema(getIdWithDomain(id));
		// "schemaConfig" is the meta-schema describing schema item fields. Its items tell which
		// fields of an item are backed by a dictionary.
		Schema col= SchemaController.instance().getSchema("schemaConfig");
		if(sc!=null){
			HashMap<String ,Object> schema=(HashMap<String, Object>) sc.data();
			HashMap<String ,Object> colSchema=(HashMap<String, Object>) col.data();
			if (colSchema.containsKey("items")&&schema.containsKey("items")) {
				List<HashMap<String, Object>> items = (List<HashMap<String, Object>>) colSchema.get("items");
				HashMap<String, String> dics = new HashMap<String, String>();
				// Builds a map from meta-field id to dictionary id, e.g. a field "type" with dic
				// "X" maps type→X.
				for (Iterator<HashMap<String, Object>> it = items.iterator(); it.hasNext();) {
					HashMap<String, Object> si = it.next();
					if (si.containsKey("dic")) {
						HashMap<String, String> h = (HashMap<String, String>) si.get("dic");
						dics.put(si.get("id") + "", h.get("id"));
					}
				}
				items = (List<HashMap<String, Object>>) schema.get("items");
				for (Iterator<HashMap<String, Object>> it1 = items.iterator(); it1
						.hasNext();) {
					HashMap<String, Object> si = it1.next();
					//字典做特殊处理
					if (si.containsKey("dic")) {
						// Nested dic maps are flattened into a dic id plus dicRender so the result
						// matches the form that save/update accept.
						HashMap<String, String> d = (HashMap<String, String>) si
								.get("dic");
						// Dictionaries marked internal are removed from the item, and the item
						// skips text lookup altogether.
						if("1".equals(d.get("internal"))){
							si.remove("dic");
							continue;
						}
						si.put("dic", d.get("id"));
						String render=d.get("render");
						if(render!=null){
							si.put("dicRender",render);
						}
					}
					// Text entries are gathered in a separate map and merged after the loop,
					// because adding keys to si while iterating its entry set would fail.
					HashMap<String, String> dicText = new HashMap<String, String>();
					for (Iterator iter = si.entrySet().iterator(); iter.hasNext();) {
						Map.Entry<String, String> entry = (Map.Entry<String, String>) iter
								.next();
						if (!dics.containsKey(entry.getKey())) {
							continue;
						}
						// For the dic field, the "_text" value is the dictionary id itself rather
						// than a looked-up text.
						if (entry.getKey().equals("dic")) {
							dicText.put(entry.getKey() + "_text",
									si.get("dic") + "");
							continue;
						}
						Dictionary d = Dictionaries.instance().getDic(
								dics.get(entry.getKey()));
						// A missing dictionary stops text lookup for the remaining fields of this
						// item only.
						if (d == null)
							break;
						// For example, type="1" with dictionary X adds type_text holding X's text
						// for "1". An empty text adds nothing.
						String text = d.getText(entry.getValue());
						if (!text.equals("")) {
							dicText.put(entry.getKey() + "_text", text);
						}

					}
					si.putAll(dicText);
				}
			}
			return setCode(200, "success", schema);
		}
		return setCode(404,"schema missing",null);
	}
	
	/**
	 * 重新加载数据字典
	 */
	private void reload(){
		// The current domain reloads "schemalist"; another domain reloads its prefixed list, e.g.
		// "abc.schemalist".
		if(DomainUtil.isCurrentDomain(domain)){
			Dictionaries.instance().reload(SCHEMA_LIST);
		}else{
			Dictionaries.instance().reload(domain+"."+SCHEMA_LIST);
		}
	}
	
	private String getIdWithDomain(String id){
		return DomainUtil.getIdWithDomain(id, domain);
	}
}
