/*
 * Turns one field-definition XML element into a schema field. It reads the element's attributes
 * with defaults, collects them into a string property map, and records the field's dictionary
 * binding, its server-side assignment expression and its key-generation rules. An inline
 * dictionary body is copied into its own document and registered with the shared Dictionaries
 * registry, and reloadSchemaItemDic repeats that step later from the saved element.
 * getDisplayValue looks codes up through that registry, getTypeValue converts raw values through
 * TypeValueUtil, and data() exports the public properties together with the dictionary settings.
 */
package ctd.config.schema;

import ctd.config.Sortable;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.TableDictionary;
import ctd.util.MapperUtil;
import ctd.util.xml.XMLHelper;
import ctd.validator.ValidateException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaItem implements Serializable,Sortable{

	private static final long serialVersionUID = 6897333228422613116L;

	private static final Logger LOGGER = LoggerFactory.getLogger(SchemaItem.class);

	private List exp;
	private HashMap<String,String> props;
	private boolean assignOnServer;
	private boolean canUpdate;
	private int displayMode;
	private HashMap<String,String> dic;
	private Element dicDoc;
	
	private String id;
	private String alias;
	private String type;
	private String assignType;
	private String defaultValue;
	private int index;
	private Element define;
	private boolean isVirtual;
	private boolean isRequired;
	private boolean isRef;
	private boolean isGenerate;
	private boolean notCover;
	private String schemaName;
	private List<HashMap<String, String>> keyRule = new ArrayList<HashMap<String, String>>();

	/**
	 * A null element returns at once, which leaves id, props and dic null and keyRule empty.
	 */
	public SchemaItem(Element define,int index){
		if(define==null)
			return;
		this.define = define;
		this.index = index;
		this.id = define.attributeValue("id");
		this.alias = define.attributeValue("alias",this.id);
		this.type = define.attributeValue("type","string");
		this.canUpdate = Boolean.parseBoolean(define.attributeValue("update","true"));
		this.displayMode = Integer.parseInt(define.attributeValue("display","3"));
		this.notCover = Boolean.parseBoolean(define.attributeValue("not-cover","false"));
		// A hidden field is forced to display mode 0, and display="0" is also written back into
		// the element itself.
		if( Boolean.parseBoolean(define.attributeValue("hidden","false")))
		{
			this.displayMode = 0;
			define.addAttribute("display", "0");
		}
		this.isVirtual = Boolean.parseBoolean(define.attributeValue("virtual","false"));
		this.isGenerate = Boolean.parseBoolean(define.attributeValue("isGenerate","true"));
		String notNull = define.attributeValue("not-null","false"); //数据库字段是否允许为空
		// "1" counts as true here, and any value other than a case-insensitive "true" gives false.
		if(notNull.equals("1"))
		{
			notNull = "true";
		}
		this.isRequired = Boolean.parseBoolean(notNull);
		String ref = define.attributeValue("ref","");
		// Any non-empty ref attribute marks the field as a reference, whatever its value.
		if(ref.equals("")){
			ref = "false";
		}else{
			ref = "true";
		}
		this.isRef = Boolean.parseBoolean(ref);
		
		props = new HashMap<String, String>();
		props.put("type",type);
		this.defaultValue = define.attributeValue("defaultValue");
		// The defaultValue attribute takes precedence over the text of a defaultValue child
		// element.
		if(defaultValue==null){
			Element df = define.element("defaultValue");
			if(df!=null){
				defaultValue = df.getText();
			}
		}
		
		Element el = define.element("dic");
		String dicId = null;
		if(el!=null){
			dic = new HashMap<String, String>();
			dicId = el.attributeValue("id","");
			// A dic element without an id uses the field id when it has no children. When it has
			// children it is an inline dictionary: for root id "patient" and field "sex" it
			// becomes "patient_sex" and is registered from a deep copy, so the schema tree keeps
			// its own element.
			if(dicId.equals("")){		
				int n = el.elements().size();
				if(n==0)
					dicId = id;	
				else{
					dic.put("internal", "1");
					dicDoc = el;
					dicId=el.getDocument().getRootElement().attributeValue("id")+"_"+id;
					Element dicRoot=el.createCopy();
					dicRoot.addAttribute("id", dicId);
					Document doc = DocumentHelper.createDocument(dicRoot);
					Dictionaries.instance().registerDic(dicId,doc);
				}
			}			
			// Keys starting with "_" are internal, and data() leaves them out.
			props.put("_dicId", dicId);
			dic.put("id", dicId);
			XMLHelper.ConvertAttrs(el, props, "_dic");
			XMLHelper.ConvertAttrs(el, dic, "");
		}else{
			// The short form, a dic attribute, only supplies the dictionary id.
			dicId = define.attributeValue("dic");
			if(dicId!=null){
				dic = new HashMap<String, String>();
				dic.put("id", dicId);
			}
		}
		
		el = define.element("set");
		if(el!=null){
			assignType = el.attributeValue("type","exp");
			// run defaults to "server", and any other value disables server-side assignment. The
			// expression is parsed only for type "exp". A parse failure is logged and leaves exp
			// null.
			assignOnServer = el.attributeValue("run","server").equals("server");
			XMLHelper.ConvertAttrs(el, props, "_assign");
			if(assignType.equals("exp")){
				try {
					exp = (List)MapperUtil.parse(el.getText().trim(),List.class);
				} catch (Exception e) {
					LOGGER.error("SchemaItem exp parse error:" + e.getMessage());
				}
			}
		}
		el=define.element("key");
		if(el!=null){
			List<Element> rules = el.elements();
			// Each child of the key element becomes one rule map holding its attributes, plus its
			// trimmed text under "text" when that text is non-empty.
			for (Element rel : rules) {
				HashMap<String,String> rule = new HashMap<String,String>();
				Iterator<Attribute> it = rel.attributeIterator();
				while(it.hasNext()){
					Attribute att = it.next();
					rule.put(att.getName(), att.getText());
				}
				String text = rel.getText();
				if(!"".equals(text)&&text!=null){
					rule.put("text", text.trim());
				}
				keyRule.add(rule);
			}
		}
		
		XMLHelper.ConvertAttrs(define, props, "");
	}
	
	//是否产生键值
	public boolean isGenerate() {
		// True only when at least one key rule exists and the isGenerate attribute is not set to
		// false; it defaults to true.
		return  keyRule.size() > 0 && isGenerate;
	}
	//获取键值规则
	public List<HashMap<String, String>> getKeyRules() {
		return keyRule;
	}
	
	public HashMap<String,String> getPropertys(){
		return props;
	}
	
	public boolean hasProperty(String name){
		return props.containsKey(name);
	}
	
	public String getProperty(String name){
		return props.get(name);
	}
	
	/**
	 * Checks for the key rather than the value, so a key stored with a null value returns null,
	 * not def.
	 */
	public String getProperty(String name, String def){
		if(!this.hasProperty(name)) {
			return def;
		}else {
			return props.get(name);
		}
	}
	
	//对定义进行动态修改
	public void setProperty(String name, String value) {
		props.put(name, value);
	}
	
	public int getIndex(){
		return index;
	}
	
	public void setIndex(int i){
		index = i;
	}
	
	public String getId(){
		return id;
	}
	
	public String getType(){
		return type;
	}
	
	public int getStaticType(){
		return TypeValueUtil.getStaticType(type);
	}
	
	public String getDefaultValue(){
		return defaultValue;
	}
	
	public List exp(){
		return exp;
	}
	
	public boolean canUpdate(){
		return canUpdate;
	}
	
	public boolean isVirtual(){
		return isVirtual;
	}
	
	public boolean isRequired(){
		return isRequired;
	}
	
	public int displayMode(){
		return displayMode;
	}

	/**
	 * Reports the run="server" flag from the set element.
	 */
	public boolean isEvalValue(){
		return assignOnServer;
	}
	
	public boolean isNotCover(){
		return notCover;
	}
	
	public boolean isCodedValue(){
		return dic!=null;
	}
	
	public Dictionary getRefDic(){
		if(!isCodedValue())
			return null;
		else 
			return Dictionaries.instance().getDic(dic.get("id"));
	}
	
	/**
	 * Returns String.valueOf(v) when the field has no dictionary or the dictionary is not
	 * registered. A table dictionary with a code rule and showWholeText="true" builds the whole
	 * text. Comma-separated keys are translated one by one, so "1,2" gives "text1,text2".
	 */
	public String getDisplayValue(Object v){
		if(dic==null)
			return String.valueOf(v);
		int ipt = 0;
		if(dic.containsKey("includeParentMinLen"))
			ipt = Integer.parseInt(dic.get("includeParentMinLen"));
		Dictionary d = Dictionaries.instance().getDic(dic.get("id"));
		if(d==null)
			return String.valueOf(v);
		if(d instanceof TableDictionary){
			TableDictionary td = (TableDictionary) d;
			if(td.hasCodeRule()&&"true".equals(td.getProperty("showWholeText")))
				return td.getWholeText(String.valueOf(v),ipt);
		}
		String key = String.valueOf(v);
		String text = "";
		if(key.indexOf(",")==-1){
			text = d.getText(key);
			// With includeParentMinLen set, ancestors are prefixed while the parent key is at
			// least that long. For example, with a minimum of 2, key "0101" with parent "01" gives
			// "text01-text0101", and the loop stops at the shorter or empty parent.
			if(ipt>0){
				DictionaryItem di=d.getItem(key);
				if(di==null){
					return text;
				}
				String pkey= di.getProperty("parent");
				while(pkey!=null&&pkey!=""&&pkey.length()>=ipt){
					di=d.getItem(pkey);
					text = di.getText()+"-"+text;
					pkey= di.getProperty("parent");
				}
			}
		}else{
			String[] keys = key.split(",");
			StringBuffer sb = new StringBuffer();
			for(String s : keys){
				sb.append(",").append(d.getText(s));
			}
			text = sb.substring(1);
		}
		return text;
	}
	
	/**
	 * The exception is tagged with this item and its schema name before it is rethrown, so callers
	 * can tell which field failed.
	 */
	public Object getTypeValue(Object v) throws ValidateException{
		try {
			return TypeValueUtil.typeValue(type, v);
		} catch(ValidateException e) {
			e.setItem(this);
			e.setSchemaName(this.schemaName);
			throw e;
		}
	}
	
	//重新加载字段的字典定义
	public Dictionary reloadSchemaItemDic(){
		Dictionary schemaDic=null;
		String dicId = null;
		Element el=dicDoc;
		if(el!=null){
			dic = new HashMap<String, String>();
			dicId = el.attributeValue("id","");
			// The saved element normally has no id, because the id was added to the copy. The
			// generated id is accepted here as well.
			if(dicId.equals(define.getDocument().getRootElement().attributeValue("id")+"_"+id)||dicId.equals("")){		
				int n = el.elements().size();
				if(n==0){
					dicId = id;	
				}
				else{
					dic.put("internal", "1");
					dicId=define.getDocument().getRootElement().attributeValue("id")+"_"+id;
					Element dicRoot=el.createCopy();
					dicRoot.addAttribute("id", dicId);
					Document doc = DocumentHelper.createDocument(dicRoot);
					schemaDic=Dictionaries.instance().registerDic(dicId,doc);
				}
			}			
			props.put("_dicId", dicId);
			dic.put("id", dicId);
			XMLHelper.ConvertAttrs(el, props, "_dic");
			XMLHelper.ConvertAttrs(el, dic, "");
		}else{
			dicId = define.attributeValue("dic");
			if(dicId!=null){
				dic = new HashMap<String, String>();
				dic.put("id", dicId);
			}
		}		
		return schemaDic;
	}
	
	/**
	 * Builds a fresh map, so callers can edit it without touching props. evalOnServer is added
	 * only when the field is assigned on the server.
	 */
	public HashMap<String,Object> data(){
		HashMap<String,Object> h = new HashMap<String,Object>();
		Set keys = props.keySet();
		Iterator<String> it = keys.iterator();
		while(it.hasNext()){
			String key = it.next();
			if(key.charAt(0)=='_')
				continue;
			h.put(key, props.get(key));
		}
		if(dic!=null)
			h.put("dic", dic);
		if(assignOnServer)
			h.put("evalOnServer", true);
		return h;
	}
	
	public Element defineXML(){
		return define;
	}
	
	public String getAlias(){
		return this.alias;
	}
	
	public boolean isRef(){
		return this.isRef;
	}
	
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
}
