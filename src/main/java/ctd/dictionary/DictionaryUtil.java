/*
 * Edits dictionary definitions that live either in XML files or in Hibernate tables. XML edits
 * read the file found through Dictionaries.getConfigFilename for the id's domain. They change the
 * root attributes, the properties/p children or the item elements, set the root version attribute
 * to the current milliseconds, and write the whole document back. Table edits apply to
 * TableDictionary instances that report isSupportRemote. They open a session from the
 * mySessionFactory bean, look rows up by the key field through HQL, convert values through schema
 * items and commit, rolling back before rethrowing on failure. In the XML paths, property names
 * pass validatePropName before they are written.
 */
package ctd.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.dao.exception.QueryDataAccessException;
import ctd.dictionary.TableDictionary;
import ctd.dictionary.XMLDictionary;
import ctd.resource.ResourceCenter;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.config.schema.SchemaItem;
import ctd.service.core.ServiceException;
import ctd.util.AppContextHolder;
import ctd.util.DomainUtil;
import ctd.util.S;
import ctd.util.converter.ConversionUtils;
import ctd.util.exp.ExpException;
import ctd.util.exp.ExpressionProcessor;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.mapping.PersistentClass;
import org.jaxen.SimpleVariableContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;

public class DictionaryUtil {
	private static String postfix = ".dic";
	
	/**
	 * Rewrites a dictionary file's header: props supplies properties and attrs supplies root
	 * attributes. The dictionary's current properties p are read first. Any name present in p but
	 * missing from props is deleted from the file after the props loop.
	 */
	public static void updateDictionary(String id,HashMap<String,Object> attrs,HashMap<String,Object> props) throws Exception{
		Dictionary dic=DictionaryController.instance().get(id);
		HashMap<String,Object> p=dic.getProperties();
		Resource r=new FileSystemResource(Dictionaries.instance().getConfigFilename(id, DomainUtil.getDomainById(id)));
		Document doc=XMLHelper.getDocument(r.getInputStream());
		Element root=doc.getRootElement();
		Element properties=(Element)root.selectSingleNode("properties");
		if(properties==null){
			properties=root.addElement("properties");
		}
		if(props!=null&&props.size()>0){
			for(String k:props.keySet()){
				if(!validatePropName(k)){
					throw new Exception("属性项中[属性]不能包含特殊符号并且以数字开头");
				}
				Object value=props.get(k);
				// A String value updates the root attribute when the root already has one of that
				// name. Otherwise it becomes the text of a properties/p element with that name,
				// created if absent.
				if(value instanceof String){
					String v=S.obj2String(value);
					if(root.attributeValue(k)==null){
						// k has passed validatePropName, so it holds only letters, digits and
						// dots, which keeps this quoted predicate well formed.
						Element ls=(Element)properties.selectSingleNode("p[@name='"+k+"']");
						if(ls==null){
							ls=properties.addElement("p").addAttribute("name", k);
						}
						ls.setText(v);
					}else{
						root.addAttribute(k, v);
					}
				}else if(value instanceof Map){
					Map<String,String> v=(Map<String,String>)value;
					Element ls=(Element)properties.selectSingleNode("p[@name='"+k+"']");
					if(ls!=null){
						properties.remove(ls);
					}
					ls=properties.addElement("p").addAttribute("name", k);
					for(String s : v.keySet()){
						ls.addAttribute(s, v.get(s));
					}
				}
				else{
					throw new Exception("属性值类型错误");
				}
				// Taking each handled name out of p leaves only names that props omitted. For
				// example, p {a,b} with props {a} deletes b below.
				if(p!=null){
					p.remove(k);
				}
			}
		}
		if(p!=null){
			for(String key:p.keySet()){
				Attribute attr=root.attribute(key);
				if(attr!=null){
					root.remove(attr);
				}
				Element ls=(Element)properties.selectSingleNode("p[@name='"+key+"']");
				if(ls!=null){
					properties.remove(ls);
				}
			}
		}
		// Non-String attribute values are skipped. checkDicAttr removes the attribute for an empty
		// value and sets it otherwise.
		for(String key:attrs.keySet()){
			if(!(attrs.get(key) instanceof String)){
				continue;
			}
			checkDicAttr(attrs.get(key),key,root);
		}
		long ver = System.currentTimeMillis();
		doc.getRootElement().addAttribute("version", String.valueOf(ver));
		XMLHelper.putDocument(r.getFile(), doc);
	}
	
	/**
	 * Builds a fresh dic document from the same attrs and props shapes as updateDictionary, and
	 * refuses to overwrite an existing file.
	 */
	public static void createDictionary(String id,HashMap<String,Object> attrs,HashMap<String,Object> props)throws Exception{
		if(StringUtils.isEmpty(id)){
			throw new Exception("保存字典失败,丢失id");
		}
		Document doc=XMLHelper.createDocument();
		Element root=doc.addElement("dic");	
		for(String key:attrs.keySet()){
			if(!(attrs.get(key) instanceof String)){
				continue;
			}
			checkDicAttr(attrs.get(key),key,root);
		}
		long ver = System.currentTimeMillis();
		doc.getRootElement().addAttribute("version", String.valueOf(ver));
		if(props!=null&&props.size()>0){
			Element properties=root.addElement("properties");
			for(String k:props.keySet()){
				if(!validatePropName(k)){
					throw new Exception("属性项中[属性]不能包含特殊符号并且以数字开头");
				}
				Object value=props.get(k);
				if(value instanceof String){
					String v=S.obj2String(value);
				    // A String property always appends a new p element; props is a map, so a name
				    // cannot repeat.
				    properties.addElement("p").addAttribute("name", k).setText(v);
				}else if(value instanceof Map){
					Map<String,String> v=(Map<String,String>)value;
					// A Map property reuses a p element of the same name if one exists and adds
					// its entries as attributes.
					Element ls=(Element)properties.selectSingleNode("p[@name='"+k+"']");
					if(ls==null){
						ls=properties.addElement("p").addAttribute("name", k);
					}
					for(String s : v.keySet()){
						ls.addAttribute(s, v.get(s));
					}
				}else{
					throw new Exception("属性值类型错误");
				}
			}
		}
		// The existence check comes after the document is built, so a validation exception leaves
		// no file behind.
		File dicFile=new File(Dictionaries.instance().getConfigFilename(id, DomainUtil.getDomainById(id)));
		if(dicFile.exists()){
			throw new Exception("此字典已经存在");
		}else{
			dicFile.createNewFile();
		}
		XMLHelper.putDocument(dicFile, doc);
	}
	
	/**
	 * Updates one row, found by key, in the entity named by the schema id. It returns without
	 * change when the dictionary does not support remote edits. The row receives the new text and
	 * every props entry, and then each updatable schema item is recomputed.
	 */
	public static void updateTableDicItem(String id,String key,String text,HashMap<String,String> props ,String schemaId)throws Exception{
		SessionFactory sf=AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		Session ss=null;
		try{
			TableDictionary dic=(TableDictionary)DictionaryController.instance().get(id);
			if(!dic.isSupportRemote()){
				return;
			}
			ss=sf.openSession();
			ss.getTransaction().begin();
			Schema sc=SchemaController.instance().getSchema(schemaId);
			// Both the entity name and the table name come from the schema id; the dictionary's
			// own entity name is not used here.
			String entryName=sc.getId();
			String tableName=sc.getId();
			String keyField = dic.getKeyField();
			SchemaItem keyItem = sc.item(keyField);
			if(keyItem == null)
				throw new QueryDataAccessException("LookupFieldNotDefined:{schema:" + entryName + ",fName:" + keyField + "}");
			StringBuffer hql=new StringBuffer("from ")
			.append(tableName)
			.append(" where ")
			.append(keyField).append("=:").append(keyField);
			Query q=ss.createQuery(hql.toString());
			// The key string is converted to the key item's type before binding. A failed
			// conversion surfaces through the message check in the catch block.
			q.setParameter(dic.getKeyField(), keyItem.getTypeValue(key));
			List<Map<String,Object>> rec=q.list();
			// Exactly one row must match; zero or several rows abort before anything is changed.
			if(rec==null||rec.isEmpty()){
				throw new Exception("dic item not find by key:" +key);
			}else if(rec.size()>1){
				throw new Exception("dic have a duplicate key ");
			}
			Map<String,Object> r=rec.get(0);
			r.put(dic.getTextField(), text);
			r.putAll(props);
			List<SchemaItem> items=sc.getAllItemsList();
			for(SchemaItem it:items){
				// Items marked not updatable are skipped and keep the values the loaded row and
				// props gave them. Evaluated items take their expression result; the others have
				// their current value converted by getTypeValue.
				if(!it.canUpdate())continue;
				String fid=it.getId();
				Object ov=r.get(fid);
				Object v=null;
				if(it.isEvalValue()){
					try {
						v=ExpressionProcessor.instance().run(it.exp());
					} catch (ExpException e) {
						throw new ServiceException(e);
					}
					r.put(fid, it.getTypeValue(v));
				}else if(ov!=null)
					r.put(fid, it.getTypeValue(ov));
			}
			ss.update(r);
			ss.getTransaction().commit();
		}catch(Exception e){
			if(ss!=null&&ss.isOpen()){
				Transaction tc=ss.getTransaction();
				if(tc.isActive())
					tc.rollback();
			}
			// Conversion errors are recognised by message prefix and rethrown as a plain
			// parameter-type error. Every other exception propagates unchanged after the rollback.
			if(e.getMessage()!=null&&e.getMessage().startsWith("Failed to convert from")){
				throw new Exception("参数类型有错误");
			}
			throw e;
		}finally{
			if(ss!=null&&ss.isOpen()){
				ss.close();
			}
		}
	}
	
	

	/**
	 * Rewrites the attributes of the item with the given key, and an empty text keeps the existing
	 * text. With non-null props every attribute is cleared first, so only key, text and the props
	 * entries remain. With null props, other attributes survive.
	 */
	public static void updateXMLDicItem(String id,String key,String text,HashMap<String,String> props )throws Exception{
		Resource r=new FileSystemResource(Dictionaries.instance().getConfigFilename(id, DomainUtil.getDomainById(id)));
		Document doc=XMLHelper.getDocument(r.getInputStream());
		// The key is bound as an XPath variable through selectNode rather than spliced into the
		// expression, and the match may sit at any depth.
		Element item=selectNode(doc,"//item[@key=$key]","key",key);
		if(item!=null){
			if(S.isEmpty(text)){
				text=item.attributeValue("text");
			}
			if(props!=null){
				Iterator<Attribute> it=item.attributeIterator();
				while(it.hasNext()){
					Attribute attr=it.next();
					it.remove();
				}
				item.addAttribute("key", key).addAttribute("text", text);
				for(String k:props.keySet()){
					if(!validatePropName(k)){
						throw new Exception("属性项中[属性]不能包含特殊符号并且以数字开头");
					}
					String value=props.get(k);
					item.addAttribute(k, value);
				}
			}else{
				item.addAttribute("key", key).addAttribute("text", text);
			}
		}else{
			throw new Exception("找不到相应字典项");
		}
		long ver = System.currentTimeMillis();
		doc.getRootElement().addAttribute("version", String.valueOf(ver));
		XMLHelper.putDocument(r.getFile(), doc);
	}
	
	
	/* 创建操作 */
	public static void createXMLDicItem(String id,String key,String text,String parentKey,HashMap<String,String> props )throws Exception{
		// Adds an item after checking that no item anywhere in the document already uses the key.
		Resource r=new FileSystemResource(Dictionaries.instance().getConfigFilename(id, DomainUtil.getDomainById(id)));
		Document doc=XMLHelper.getDocument(r.getInputStream());
		Element find=selectNode(doc,"//item[@key=$key]","key",key);
		if(find!=null){
			throw new Exception("字典项的key已经存在");
		}
		Element parent=null;
		// An empty or null parentKey attaches the item directly under the root. Otherwise the
		// parent is the item with that key, at any depth.
		if(StringUtils.isEmpty(parentKey)){
			parent=doc.getRootElement();
		}else{
			parent=selectNode(doc,"//item[@key=$key]","key",parentKey);
			if(parent==null){
				throw new Exception("找不到相应父字典项");
			}
		}
		Element item=parent.addElement("item").addAttribute("key", key).addAttribute("text", text);
		if(props!=null){
			for(String k:props.keySet()){
				if(!validatePropName(k)){
					throw new Exception("属性项中[属性]不能包含特殊符号并且以数字开头");
				}
				String value=props.get(k);
				item.addAttribute(k, value);
			}
		}
		long ver = System.currentTimeMillis();
		doc.getRootElement().addAttribute("version", String.valueOf(ver));
		XMLHelper.putDocument(r.getFile(), doc);
	}
	
	/**
	 * Inserts a row into the entity named by the schema id after confirming that no row has the
	 * same key. The row starts from key, text and props. Unlike the update path, every schema item
	 * is processed here, so evaluated items are always computed.
	 */
	public static void createTableDicItem(String id,String key,String text,String parentKey,HashMap<String,String> props ,String schemaId)throws Exception{
		SessionFactory sf=AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		Session ss=null;
		try{
			TableDictionary dic=(TableDictionary)DictionaryController.instance().get(id);
			if(!dic.isSupportRemote()){
				return;
			}
			ss=sf.openSession();
			ss.beginTransaction();
			Schema sc=SchemaController.instance().getSchema(schemaId);
			String entryName=sc.getId();
			String tableName=sc.getId();		
			String keyField = dic.getKeyField();
			
			SchemaItem keyItem = sc.item(keyField);
			if(keyItem == null)
				throw new QueryDataAccessException("LookupFieldNotDefined:{schema:" + entryName + ",fName:" + keyField + "}");
			
			StringBuffer hql=new StringBuffer("from ")
			.append(tableName)
			.append(" where ")
			.append(keyField).append("=:").append(keyField);
			Query q=ss.createQuery(hql.toString());
			q.setParameter(dic.getKeyField(), keyItem.getTypeValue(key));
			List<Map<String,Object>> rec=q.list();
			if(rec.size()>0){
				throw new Exception("key值已经存在");
			}
			Map<String,Object> map=new HashMap<String,Object>();
			map.put(dic.getKeyField(),key);
			map.put(dic.getTextField(), text);
			map.putAll(props);
			// The parent column is set only when the dictionary defines a parent field and
			// parentKey is non-empty.
			if(!StringUtils.isEmpty(dic.getParent())&&!StringUtils.isEmpty(parentKey)){
				map.put(dic.getParent(), parentKey);
			}
			List<SchemaItem> items=sc.getAllItemsList();
			for(SchemaItem it:items){
				String fid=it.getId();
				Object ov=map.get(fid);
				Object v=null;
				if(it.isEvalValue()){
					try {
						v=ExpressionProcessor.instance().run(it.exp());
					} catch (ExpException e) {
						throw new ServiceException(e);
					}
					map.put(fid, it.getTypeValue(v));
				}else if(ov!=null)
					map.put(fid, it.getTypeValue(ov));
			}
			// Saving under an explicit entity name stores the map as a dynamic-map entity.
			ss.save(tableName, map);
			ss.getTransaction().commit();
		}catch(Exception e){
			if(ss!=null&&ss.isOpen()){
				Transaction tc=ss.getTransaction();
				if(tc.isActive()){
					tc.rollback();
				}
			}
			if(e.getMessage()!=null&&e.getMessage().startsWith("Failed to convert from")){
				throw new Exception("参数类型有错误");
			}
			throw e;
		}finally{
			if(ss!=null&&ss.isOpen()){
				ss.close();
			}
		}
	}
	
	
	/* 删除操作 */
	public static void removeXMLDicItem(String id,String key,String text)throws Exception{
		// Removes the item with the given key, which must also match text when text is non-empty.
		// The whole element is detached from its parent, so any nested items go with it.
		Resource r=new FileSystemResource(Dictionaries.instance().getConfigFilename(id, DomainUtil.getDomainById(id)));
		Document doc=XMLHelper.getDocument(r.getInputStream());
		Element item;
		if(S.isEmpty(text)){
			item=selectNode(doc,"//item[@key=$key]","key",key);
		}else{
			 item=selectNode(doc,"//item[@key=$key and @text=$text]","key",key,"text",text);
		}
		if(item==null)
			throw new Exception("未找到指定字典项");
		if(item!=null){
			item.getParent().remove(item);
		}
		long ver = System.currentTimeMillis();
		doc.getRootElement().addAttribute("version", String.valueOf(ver));
		XMLHelper.putDocument(r.getFile(), doc);
	}
	
	/**
	 * Deletes the row whose key, and text when given, match, using the dictionary's own entity
	 * name. When the dictionary defines a parent field, a row whose parent column holds this key
	 * blocks the delete. No matching row is not an error, and the transaction commits unchanged.
	 */
	public static void removeTableDicItem(String id,String key,String text)throws Exception{
		SessionFactory sf=AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		Session ss=null;
		try{
			TableDictionary dic=(TableDictionary)DictionaryController.instance().get(id);
			if(!dic.isSupportRemote()){
				return;
			}
			ss=sf.openSession();
			ss.beginTransaction();
			String entry=dic.getEntityName();
			StringBuffer sql=new StringBuffer("from ")
			.append(entry)
			.append(" where ")
			.append(dic.getKeyField()+"=:key");
			if(!S.isEmpty(text)){
				sql.append(" and ")
				.append(dic.getTextField()+"=:text");
			}
			Query q=ss.createQuery(sql.toString());
			q.setString("key", key);
			if(!S.isEmpty(text)){
				q.setString("text", text);
			}
			if(q.list().size()>0){
				Map<String,Object> r=(Map)q.list().get(0);
				if(!S.isEmpty(dic.getParent())){
					q=ss.createQuery("from "+entry+" where "+dic.getParent()+"=:key");
					q.setString("key", key);
					if(q.list().size()>0){
						throw new Exception("此字典项下有子字典项,不允许删除");
					}
				}
				ss.delete(r);
			}
			ss.getTransaction().commit();
		}catch(Exception e){
				if(ss!=null){
					ss.getTransaction().rollback();
				}
				throw e;
		}finally{
			if(ss!=null&&ss.isOpen()){
				ss.close();
			}
		}
	}
	
	/**
	 * Deletes the dictionary's file. Any exception from path lookup or file access is rewrapped
	 * with the id.
	 */
	public static void removeDictionary(String id)throws Exception{
		try{
			Resource r=new FileSystemResource(Dictionaries.instance().getConfigFilename(id, DomainUtil.getDomainById(id)));
			File f=r.getFile();
			f.delete();
		}catch(Exception e){
			throw new Exception("删除字典["+id+"]失败");
		}
	}
	
	/**
	 * Accepts names made of letters, digits and dots whose first character is not a digit. Dots
	 * become a letter before the isAlphanumeric test. For example, "a.b1" passes, "1a" fails the
	 * regex, and "a-b" fails isAlphanumeric. An empty name fails the regex, which needs at least
	 * one character.
	 */
	private static boolean validatePropName(String name){
		boolean r=false;
		if (StringUtils.isAlphanumeric(name.replaceAll("\\.", "a"))&&name.matches("[^0-9](.)*")){
			return true;
		}
		return r;
	}
	
	private static void checkDicAttr(Object o,String attr,Element e){
		String attrValue=S.obj2String(o);
		if(S.isEmpty(attrValue)){
			Attribute a=e.attribute(attr);
			if(a!=null){
				e.remove(a);
			}
		}else{
			e.addAttribute(attr, attrValue);
		}
	}

	/* 以XPath变量传入取值,不直接拼接到表达式中;参数为 名称,值 成对出现 */
	private static Element selectNode(Node context,String expr,String... nameValues){
		// Arguments after expr are name/value pairs bound as XPath variables; for example,
		// "key","k1" makes $key equal k1. A trailing unpaired name is ignored by the i+1 bound.
		// The first match is returned, or null.
		XPath xpath=context.createXPath(expr);
		SimpleVariableContext vars=new SimpleVariableContext();
		for(int i=0;i+1<nameValues.length;i+=2){
			vars.setVariableValue(nameValues[i], String.valueOf(nameValues[i+1]));
		}
		xpath.setVariableContext(vars);
		return (Element)xpath.selectSingleNode(context);
	}

	/**
	 * Replaces a dictionary's contents with doc. The dictionary is reloaded first to learn its
	 * type. If it is missing, dic stays null and the file is written as for an XML dictionary. For
	 * a TableDictionary, the document is parsed into items, all rows of the entity are deleted,
	 * and each item is saved as a map.
	 */
	public static void registerDictionary(String id, Document doc) throws Exception {
		SessionFactory sf=AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		Session ss=null;
		try{
			Dictionary dic = null;
			try {
				DictionaryController.instance().reload(id);
				 dic = DictionaryController.instance().get(id);
			} catch (ControllerException e) {
				//没找到时dic为null,按XML字典处理
			}
			if (dic == null || dic instanceof XMLDictionary) {
				String fileName=Dictionaries.instance().getConfigFilename(id, DomainUtil.getDomainById(id));
				XMLHelper.putDocument(new File(fileName), doc);
			}
			if(dic instanceof TableDictionary) {
				Dictionary tabDic = DictionaryLocalLoader.parseDocument(id,doc,0L);
				String entityName=((TableDictionary) dic).getEntityName();
				// The & prefix fetches the Spring factory bean itself, which exposes the Hibernate
				// Configuration and its class mappings.
				LocalSessionFactoryBean lf= AppContextHolder.getBean("&mySessionFactory",LocalSessionFactoryBean.class);
				PersistentClass pc=lf.getConfiguration().getClassMapping(entityName);
				ss=sf.openSession();
				ss.beginTransaction();
				// The bulk delete runs in the same transaction as the inserts, so a failed insert
				// rolls back to the previous rows.
				Query q=ss.createQuery("delete from "+entityName);
				q.executeUpdate();
		        String keyName=((TableDictionary) dic).getKeyField();
		        String textName=((TableDictionary) dic).getTextField();
				for (DictionaryItem it : tabDic.itemsList()) {
					Map<String, Object> data = new HashedMap();
					data.put(keyName,it.getKey());
					data.put(textName,it.getText());
					for (Map.Entry<String, Object> entry : it.getProperties().entrySet()) {
						// Empty property values are skipped, leaving those columns unset.
						if(!StringUtils.isEmpty(S.obj2String(entry.getValue()))) {
						data.put(entry.getKey(), entry.getValue());
						// The mapped property's Hibernate type name selects the target class; an
						// unknown type name keeps the raw value.
						Class type=getJaveType(pc.getProperty(entry.getKey()).getType().getName());
						if(type!=null){
							data.put(entry.getKey(), ConversionUtils.convert(entry.getValue(), type));
						}
					}
				}
				ss.save(entityName, data);
			}
			ss.getTransaction().commit();
		}
	}catch(Exception e){
		e.printStackTrace();
		if(ss!=null){
			ss.getTransaction().rollback();
		}
		// The cause is only printed, and callers receive a generic registration failure naming the
		// id.
		throw new Exception("注册字典["+id+"]失败");
	}finally{
		if(ss!=null&&ss.isOpen()){
			ss.close();}
		}
	}




	/**
	 * Maps Hibernate basic type names to Java classes for ConversionUtils. Date, time and
	 * timestamp all give Date; text, blob and clob give String; any other name gives null.
	 */
	private static Class getJaveType(String type){
		switch(type){
			case "integer":return Integer.class;
			case "short":return Short.class;
			case "long":return Long.class;
			case "float":return Float.class;
			case "double":return Double.class;
			case "boolean":return Boolean.class;
			case "string":return String.class;
			case "date":return Date.class;
			case "time":return Date.class;
			case "timestamp":return Date.class;
			case "calendar":return Calendar.class;
			case "calendar_date":return Calendar.class;
			case "text":return String.class;
			case "byte":return Byte.class;
			case "timezone":return TimeZone.class;
			case "blob":return String.class;
			case "clob":return String.class;
			default:return null;
		}
	}
}
