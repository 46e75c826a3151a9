/*
 * Manages schema definition files, which are XML files ending in ".sc" under the classpath root,
 * through a reflective service entry point. execute calls the public method named by the request's
 * "operate" value and merges the map it returns into the response. The remove, update, create and
 * load methods each build that map with setCode. Write operations change the file found on the
 * classpath, then call reload to refresh the schema and the schema-list dictionary and broadcast
 * both changes. dic builds a tree of schema files grouped by domain folder, and load adds "_text"
 * display values driven by the SYS_SchemaConfig schema's dictionary settings.
 */
package ctd.service.configure;

import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.resource.ResourceCenter;
import ctd.schema.DictionaryIndicator;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class SchemaConfig implements Service {
	private static final Logger logger = LoggerFactory.getLogger(SchemaConfig.class);
	/**
	 * Id of the dictionary that lists schemas; reload refreshes and broadcasts it after each
	 * write.
	 */
	public static final String SCHEMA_LIST = "platform.reg.dictionary.schemalist";
	/**
	 * load reads the dic settings of this schema's items to decide which item attributes get a
	 * display text.
	 */
	private final String schemas = "platform.reg.schemas.SYS_SchemaConfig";//保存schema配置信息的集合
	/**
	 * Compared case-insensitively when scanning, and appended to dotted ids to form file paths.
	 */
	private String postfix = ".sc";
	/**
	 * Absolute classpath root; stays null if the constructor's lookup throws.
	 */
	private String classPath;
	
	public SchemaConfig(){
		try {
			classPath = ResourceCenter.getAbstractClassPath();
		} catch (URISyntaxException e) {
			logger.error("classPath is loading error",e);
		}
	}
	
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		// The "operate" value must name a public method of this class that takes a single Map,
		// e.g. "load" runs load(req).
		String operate = S.obj2String(req.get("operate"));
		try {
			@SuppressWarnings("unchecked")
			Object[]arg={req};
			@SuppressWarnings("unchecked")//xxxx("unchecked") 表示告诉编译器忽略 unchecked 警告信息，如使用List，ArrayList等未进行参数化产生的警告信息。
			HashMap<String, Object> rec = (HashMap<String, Object>) this.getClass().getMethod(operate, new Class[]{Map.class}).invoke(this,arg);
			// A null return adds nothing to res.
			if(rec!=null)
			  res.putAll(rec);
		} catch (Exception e) {
			logger.error("Service[SchemaConfig] execute failed");
			throw new ServiceException(e);
		}
	}
	
	//生成schema目录的字典
	public Document dic(){
		// Schema files at the root level go straight under the root without recursion. Each
		// top-level folder whose name is a key in the domain dictionary becomes a domain node
		// holding every schema found below it.
		Document doc =XMLHelper.createDocument();
		Element root = doc.addElement("dic");
		try{
			//读取domain字典
			Dictionary domainDic = DictionaryController.instance().get("platform.reg.dictionary.domain");
			//根目录下的schema文件，不递归
			addItem(new File(this.classPath), root, false, null);
			File[]files = new File(this.classPath).listFiles();
			for(File f:files){
				if(f.isDirectory()&&domainDic.keyExist(f.getName())){
					String domain = f.getName();
					String domainName = domainDic.getText(f.getName());
					// The node text falls back to the folder name when the domain dictionary has
					// an empty text for it.
					Element item = root.addElement("item").addAttribute("key", domain).addAttribute("text", (domainName.equals("")?domain:domainName)).addAttribute("domain", domain);
					addItem(f, item,true,domain);
					// Domain folders that contain no schema file are dropped from the tree.
					if(item.nodeCount()==0)
						root.remove(item);
				}
			}
		}catch(Exception e){
			logger.error("create dic[platform.reg.dictionary.schemalist] failed !",e);
		}
		return doc;
	}
	private void addItem(File file,Element parent,boolean loop,String domain) throws Exception{
		// Directories are walked only when loop is true, and every schema found is added under the
		// same parent, so nested folders appear as one flat level.
		File[]files = file.listFiles();
		for(File f:files){
			Element e = null;
			if(!f.getName().toLowerCase().endsWith(postfix)){
				if(f.isDirectory()&&loop)
					addItem(f,parent,true,domain);
				continue;
			}
			if(f.getName().equals("SYS_SchemaConfig.sc"))
				continue;
			Element dicRoot = XMLHelper.getDocument(f).getRootElement();
			// The key is the path relative to the classpath, with separators turned into dots and
			// the suffix removed, e.g. root/his/pub/Patient.sc becomes "his.pub.Patient".
			String id = f.getAbsolutePath().replace(this.classPath+File.separator, "").replaceAll("[\\\\/]", ".");
			e = parent.addElement("item")
					.addAttribute("key", S.substringBeforeLast(id,"."))
					.addAttribute("entityName", dicRoot.attributeValue("entityName"))
					.addAttribute("iconCls", "common_treat");
			// Uses the root element's alias attribute, otherwise the file name up to its first
			// dot.
			String text = dicRoot.attributeValue("alias", dicRoot.attributeValue("alias",S.substringBefore(f.getName(), ".")));
			e.addAttribute("text", text);
			// Only nodes inside a domain folder get this attribute; the root-level scan passes
			// null.
			if(!S.isEmpty(domain))
				e.addAttribute("domain", domain);
		}
	}

	public HashMap<String, Object> remove(Map<String, Object> req){
		// pkey is a dotted schema id, e.g. "his.Patient", which resolves to his/Patient.sc on the
		// classpath.
		String id = S.obj2String(req.get("pkey"));
		try{
			Resource r=ResourceCenter.load("classpath:", id.replaceAll("\\.", "/") + postfix,false);
			File f = r.getFile();
			f.delete();
			this.reload(id);//重新加载数据
		}catch(Exception e){
			// Errors are only logged; the result still carries code 200.
			logger.error("remove dic[{}] error.",id,e);
		}
		return setCode(200, "success", null);
	}
	
	public HashMap<String, Object> update(Map<String, Object> req){
		// data holds the schema id, its alias and an "items" list of attribute maps, as produced
		// by load.
		Map<String, Object> data = (Map<String, Object>) req.get("data");
		String id = S.obj2String(data.get("id"));
		String alias = S.obj2String(data.get("alias"));
		try{
			Resource r = ResourceCenter.load("classpath:", id.replaceAll("\\.", "/") + postfix,false);
			Document doc = XMLHelper.getDocument(r.getInputStream());
			Element define = doc.getRootElement();
			define.addAttribute("alias", alias);
			List<HashMap<String,Object>> items = (List<HashMap<String, Object>>) data.get("items");
			// Elements without an id attribute are kept, and so are those whose id appears in the
			// incoming items.
			removeItem(define,items);//删除多余的项
			for(HashMap<String,Object> m:items){
				String itemId = (String) m.get("id");
				if(StringUtils.isEmpty(itemId))
					continue;
				Element item = null;
				// The first element whose id matches is reused; if none matches, a new item
				// element is appended.
				for(Object node:define.elements("item")){
					Element candidate = (Element) node;
					if(itemId.equals(candidate.attributeValue("id"))){
						item = candidate;
						break;
					}
				}
				if(item==null)
					item = define.addElement("item");
				@SuppressWarnings("unchecked")
				Iterator<Attribute> it = item.attributeIterator();
				// Every existing attribute is removed so keys missing from the incoming map do not
				// survive.
				while(it.hasNext()){
					Attribute attr=it.next();
					it.remove();
				}
				Element oldDic = item.element("dic");
				if(oldDic != null){
					item.remove(oldDic);
				}
				for(String k:m.keySet()){
					Object o = m.get(k);
					// Keys containing "_text" after their first character hold display values
					// added by load and are never written; null and empty values are skipped.
					if(k.indexOf("_text")>0||o==null||StringUtils.isEmpty(String.valueOf(o)))
						continue;
					// The dictionary is stored as a child element with an id attribute, not as an
					// attribute.
					if("dic".equals(k)){	
						Element dic = item.element("dic");
						if(dic != null){
							item.remove(dic);
						}
						item.addElement("dic").addAttribute("id", String.valueOf(o));
					} else if ("dicRender".equals(k)){
						// The render attribute is attached only if a dic element already exists at
						// this point in the key iteration.
						Element dic = item.element("dic");
						if(dic != null){
							item.element("dic").addAttribute("render", String.valueOf(o));
						}
					} else if ("pkey".equals(k) && Boolean.valueOf(String.valueOf(o)) == false){
						//pkey为false时不写入
						continue;
					} else {
						item.addAttribute(k, String.valueOf(o));
					}
				}
			}
			// The file is rewritten in place, then the caches are reloaded.
			XMLHelper.putDocument(r.getFile(), doc);
			this.reload(id);//重新加载数据
		}catch(Exception e){
			logger.error("update schema[{}] is failed",id,e);
			// Any failure returns code 500.
			return setCode(500, "更新失败！", null);
		}
		return setCode(200, "success", null);
	}
	
	public HashMap<String, Object> create(Map<String, Object> req){
		Map<String, Object> data = (Map<String, Object>) req.get("data");
		String id = S.obj2String(data.get("id"));
		String alias = S.obj2String(data.get("alias"));
		// Each segment except the last becomes a folder, created if missing; the last segment is
		// the entity name, e.g. "his.Patient" gives classPath/his/Patient.sc with entityName
		// "Patient".
		String[]p = id.split("\\.");
		String filePath = this.classPath,entityName="";
		for(int i=0;i<p.length;i++){
			if(i==p.length-1){
				entityName = p[i];
				filePath = filePath+File.separator+entityName + postfix;
			}else{
				filePath = filePath + File.separator + p[i];
				File f = new File(filePath);
				if(!f.exists())
					f.mkdirs();
			}
		}
		Document doc = XMLHelper.createDocument();
		Element define = doc.addElement("entry").addAttribute("entityName", entityName).addAttribute("alias", alias);
		List<HashMap<String,Object>> items = (List<HashMap<String, Object>>) data.get("items");
		// Unlike update, every map yields an item element, even one without an id, and pkey is
		// written as given.
		for(HashMap<String,Object> m:items){
			Element item = define.addElement("item");
			for(String k:m.keySet()){
				Object o = m.get(k);
				if(k.indexOf("_text")>0||o==null||StringUtils.isEmpty(String.valueOf(o)))
					continue;
				if("dic".equals(k)){
					item.addElement("dic").addAttribute("id", String.valueOf(o));
				} else if ("dicRender".equals(k)){
					Element itemDic = item.element("dic");
					if(itemDic != null){
						itemDic.addAttribute("render", String.valueOf(o));
					}
				} else {
					item.addAttribute(k, String.valueOf(o));
				}
			}
		}
		File scFile = new File(filePath);
		// An existing file is left untouched and code 450 is returned; any folders created above
		// remain.
		if(scFile.exists()){
			return setCode(450, "file exists,文件已经存在", null);
		} else {
			try{
				scFile.createNewFile();
				XMLHelper.putDocument(scFile, doc);
				this.reload(id);//重新加载数据
			}catch(IOException e){
				// An IOException is only logged, and the result still carries code 200.
				logger.error("创建schema[{}]失败",id);
			}
		}
		return setCode(200, "success", null);
	}
	
	public HashMap<String, Object> load(Map<String, Object> req){
		HashMap<String,Object> schema = new HashMap<String,Object>();
		try{
			// A lookup that fails with ControllerException, or a schema that is not found, leaves
			// schema empty, yet code 200 is returned.
			Schema sc = SchemaController.instance().get(S.obj2String(req.get("pkey")));
			Schema col = SchemaController.instance().get(this.schemas);
			if(null!=sc){
				schema = this.getSchemaData(sc);
				//为字典的显示替代项
				HashMap<String, Object> colSchema = this.getSchemaData(col);
				if(colSchema.containsKey("items")){
					if(schema.containsKey("items")){
						List<HashMap<String,Object>> items = (List<HashMap<String, Object>>) colSchema.get("items");
						// For example, if an item "type" of SYS_SchemaConfig has dictionary D,
						// dics maps "type" to D's id.
						HashMap<String,String> dics = new HashMap<String,String>();//配置了字典的属性名,及其字典id
						for(Iterator<HashMap<String,Object>> it = items.iterator();it.hasNext();){
							HashMap<String,Object> si = it.next();
							if(si.containsKey("dic")){
								DictionaryIndicator d=(DictionaryIndicator)si.get("dic");
								dics.put(si.get("id")+"",d.getId());
							}
						}
						items = (List<HashMap<String, Object>>) schema.get("items");
						for(Iterator<HashMap<String,Object>> it = items.iterator();it.hasNext();){
							HashMap<String,Object> si = it.next();
							if(si.containsKey("dic")){
								DictionaryIndicator d=(DictionaryIndicator)si.get("dic");
								// Internal dictionaries are removed; other dictionaries are
								// replaced by their id, plus dicRender when a render is set.
								if(d.isInternal()==true){
									si.remove("dic");
								}else{
									si.put("dic", d.getId());
									//字典renderName,如果有
									String render = d.getRender();
									if(render!=null){
										si.put("dicRender", render);
									}
								}
							}
							HashMap<String,String> dicText = new HashMap<String,String>();
							for(Iterator iter = si.entrySet().iterator();iter.hasNext();){
								Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
								if(dics.containsKey(entry.getKey())){
									// The value of "dic" is a dictionary id, so its display text
									// is that dictionary's alias rather than an entry text.
									if(entry.getKey().equals("dic")){
										//字典项字典的显示文本直接为字典别名
										dicText.put(entry.getKey()+"_text", DictionaryController.instance().get(entry.getValue()).getAlias());
										continue;
									}
									Dictionary d = DictionaryController.instance().get(dics.get(entry.getKey()));
									// When the dictionary is missing, the remaining attributes of
									// this item are not scanned.
									if(null==d)break;
									String text = d.getText(S.obj2String(entry.getValue()));
									if(!StringUtils.isEmpty(text))
										dicText.put(entry.getKey()+"_text", text);
								}
							}
							// The texts are added after the loop because changing si while
							// iterating its entry set would throw ConcurrentModificationException.
							si.putAll(dicText);
						}
					}
				}
			}
		}catch(ControllerException e){
			logger.error("load schema[{}] is failed",S.obj2String(req.get("pkey")),e);
		}
		return setCode(200, "success", schema);
	}
	
	public HashMap<String, Object> getSchemaData(Schema sc){
		HashMap<String,Object> h = new HashMap<String,Object>();
		// Properties are copied after id and alias, so a property with either name replaces them;
		// key entries and items are set afterwards and take precedence.
		h.put("id", sc.getId());
		h.put("alias", sc.getAlias());
		HashMap<String, Object> props = sc.getProperties();
		if(props!=null){
			for(String k:props.keySet())
				h.put(k, props.get(k));
		}
		List<HashMap<String,Object>> items = new ArrayList<HashMap<String, Object>>();
		if(!StringUtils.isEmpty(sc.getKey())){
			h.put("pkey",sc.getKey());
			h.put("keyGenerator",sc.getKeyGenerator());
		}else{
			// A schema without a single key reports its key list and composite flag instead.
			h.put("pkeys", sc.getKeys());//多主键
			h.put("isCompositeKey", sc.isCompositeKey());//复合主键
		}
		// The list goes into the map before it is filled.
		h.put("items",items);
		List<SchemaItem> c = sc.getItems();
		for(SchemaItem si:c){
			HashMap<String,Object> j = this.getSchemaItemData(si);
			items.add(j);
		}
		return h;
	}
	
	public HashMap<String, Object> getSchemaItemData(SchemaItem scItem){
		HashMap<String,Object> h = new HashMap<String,Object>();
		// Properties whose names start with "_" are skipped, and the fixed fields below override
		// properties with the same name.
		HashMap<String, Object> props = scItem.getProperties();
		if(props!=null){
			Set keys=props.keySet();
			for(Iterator<String> it = keys.iterator();it.hasNext();){
				String key=it.next();
				if(key.charAt(0)=='_')continue;
				h.put(key, props.get(key));
			}
		}
		h.put("id", scItem.getId());
		h.put("alias", scItem.getAlias());
		h.put("type", scItem.getType());
		h.put("pkey", scItem.isPkey());
		h.put("generator", scItem.getKeyGenerator());
		Object defaultValue = scItem.getDefaultValue();
		// Only a Map default contributes, and only its "key" entry; any other default is omitted.
		if(defaultValue instanceof Map<?,?>){
			h.put("defaultValue", ((Map<?,?>)defaultValue).get("key"));
		}
		h.put("hidden", scItem.isHidden());
		if(scItem.getDic() != null){
			// The raw dictionary indicator is stored here; load later turns it into an id or
			// removes it.
			h.put("dic", scItem.getDic());
		}
		
		return h;
	}
	/**
	 * 删除xml结构中不存在的item，包括多余的item
	 * @param define
	 * @param items
	 */
	private void removeItem(Element define,List<HashMap<String,Object>> items){
		@SuppressWarnings("unchecked")
		List<Element> els = define.elements("item");
		for(Iterator<Element> it = els.iterator(); it.hasNext();){
			// Incoming maps with no id match no element.
			Element e = it.next();
			String eId = e.attributeValue("id");
			if(StringUtils.isEmpty(eId)){
				continue;
			}
			boolean needRemove = true;
			for(HashMap<String,Object> m:items){
				String itemId  = (String) m.get("id");
				if(StringUtils.isEmpty(itemId)){
					continue;
				} else if(itemId.equals(eId)){
					needRemove = false;
					break;
				}
			}
			if(needRemove){
				it.remove();
			}
		}
	}
	/**
	 * 重新加载schema配置数据，包括当前schema和schemalist
	 * @param schemaId
	 */
	private void reload(String schemaId){
		// Reloads the schema and then the schema list locally, then notifies watchers of both.
		SchemaController.instance().reload(schemaId);
		DictionaryController.instance().reload(SchemaConfig.SCHEMA_LIST);
	    WatchHelper.send("schemaUpdate",schemaId,0);
	    WatchHelper.send("dictionaryUpdate",SchemaConfig.SCHEMA_LIST,0);
	}
	/**
	 * 生成带返回码和消息的结果
	 * @param code
	 * @param msg
	 * @param body
	 * @return
	 */
	private HashMap<String,Object> setCode(int code,String msg,Object body){
		HashMap<String,Object> res = new HashMap<String,Object>();
		res.put("code", code);
		res.put("msg", msg);
		// remove, update and create pass null, so their results carry only code and msg.
		if(body!=null)
			res.put("body", body);
		return res;
	}
}
