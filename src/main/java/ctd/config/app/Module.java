/*
 * Represents one module element. The constructor reads id, type and check, builds an Action for
 * each action child, and parses initArgs/arg entries into typed values. data merges the element's
 * attributes with those parsed args. A module sits under either an Application or a Catalog, and
 * getFullId uses whichever link is set. It is a leaf of the application tree, so its child methods
 * do nothing.
 */
package ctd.config.app;

import ctd.app.ApplicationNode;
import ctd.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Module implements ApplicationNode{
	/**
	 * Shared by all modules to parse JSON-valued init args.
	 */
	private static ObjectMapper jsonMapper = new ObjectMapper();
	private static final Logger logger = LoggerFactory.getLogger(Module.class);

    private Element define;
    private HashMap<String,Object> initArgs = new HashMap<String,Object>();
    
    private HashMap<String,Action> actions = new LinkedHashMap<String,Action>();
    
    private String id;
    private Application application;
    /**
     * Set only for modules inside a catalog; null means the module belongs directly to an
     * application.
     */
    private Catalog calalog = null;
    
    private int index;//Module在Application中排列位置
    private int type;//0:主菜单，1:二级菜单
    private int check;
    private String name;
    public static final int MAIN_TYPE = 0;
    public static final int SUB_TYPE = 1;
    
    public void setIndex(int n){
    	this.index = n;
    }
    
    public void setApp(Application app){
    	this.application = app;
    }
    
    public void setCatalog(Catalog cata){
    	this.calalog = cata;
    }
    
    public int getIndex(){
    	return this.index;
    }
    
    
    public int getType(){
    	return this.type;
    }
    
    public int getCheck(){
    	return this.check;
    }
    
    public String getFullId(){
    	// Example: catalog full id "a.c" and module "m" give "a.c.m"; without a catalog, app "a"
    	// gives "a.m".
    	if(this.calalog!=null){
    		return calalog.getFullId()+"."+this.id;
    	}else{
    		return application.getId()+"."+this.id;
    	}
    }
    
    @SuppressWarnings("unchecked")
	public Module(Element define){
    	this.define = define;
    	this.id = define.attributeValue("id");
    	type = Integer.parseInt(define.attributeValue("type", "0"));
    	check = Integer.parseInt(define.attributeValue("check", "0"));
    	
    	if(define!=null){
			List<Element> els = define.elements("action");
			int n = els.size();
			for(int i=0;i<n;i++){
				Element el = els.get(i);
				String id = el.attributeValue("id");
				Action ac =new Action(el);
				ac.setModule(this);
				this.actions.put(id, ac);
			}
			
			// Args with empty or whitespace-only text are skipped, so their name never appears in
			// initArgs.
			els = (List) define.selectNodes("initArgs/arg");
			for(Element el:els){
				String name = el.attributeValue("name");
				String s = el.getText();
				if(s!=null){
					s = s.trim();
				}
				if(StringUtils.isEmpty(s)){
					continue;
				}
				Object v = s;
				// Matches digits, at most one dot, then optional digits. Examples: "12" becomes
				// Integer 12, "3.5" becomes Double 3.5, and "7." becomes Double 7.0. Signed values
				// and a leading dot stay strings. Digit strings too large for int throw
				// NumberFormatException outside the try.
				if(s.matches("^\\d+[.]{0,1}\\d*$")){
					if(s.indexOf(".")>0){
						v = Double.parseDouble(s);
					}else{
						v = Integer.parseInt(s);
					}
				}else{
					try{
						// The converted text is parsed as a map or a list. On failure the error is
						// logged and the value stays the original trimmed string, because v was
						// set before s was replaced.
						if(s.startsWith("{")){
							s = JsonUtil.convertToStr(s);
							v = jsonMapper.readValue(s, HashMap.class);
						}else if(s.startsWith("[")){
							s = JsonUtil.convertToStr(s);
							v = jsonMapper.readValue(s, List.class);
						}				
					}catch(Exception e){
						logger.error("Module["+this.id+"] initArg["+name+"] parse error:"+e.getMessage());
					}
				}
				// If a name repeats, the last arg wins.
				this.initArgs.put(name, v);
			}
    	}
    }
    
    public Action getAction(String id){
    	if(this.actions.containsKey(id)){
    		return this.actions.get(id);
    	}
    	return null;
    }
    
    public List<Action> getAllActions(){
    	List<Action> ls = new ArrayList<Action>();
    	ls.addAll(this.actions.values());
    	return ls;
    }
    
    
    public String getId() {
        return id;
    }
    
    
    public HashMap<String,Object> data(){
    	HashMap<String,Object> h = new HashMap<String,Object>();
    	List<Attribute> attrs = define.attributes();
    	for(Attribute attr:attrs){
    		h.put(attr.getName(), attr.getText());
    	}
    	
    	// Init args overwrite attributes of the same name.
    	Iterator<String> it = this.initArgs.keySet().iterator();
    	while(it.hasNext()){
    		String name = it.next();
    		h.put(name, this.initArgs.get(name));
    	}
    	return h;
    }

    public void setId(String id){
    	this.id = id;
    }

    public String getName(){
    	// A name from setName wins over the title attribute.
    	return name != null ? name : define.attributeValue("title");
    }

    public void setName(String name){
    	this.name = name;
    }

    public String getIconCls(){
    	return define.attributeValue("iconCls");
    }

    /**
     * 模块下没有应用节点(其操作不是菜单节点)
     */
    public ApplicationNode getChild(String id){
    	return null;
    }

    public void appendChild(ApplicationNode node){
    }

    public void clearItems(){
    }

    public ApplicationNode copy(){
    	// The constructor rebuilds actions and init args from the element. id, name, index and
    	// both parent links are then copied.
    	Module m = new Module(define);
    	m.id = id;
    	m.name = name;
    	m.index = index;
    	m.application = application;
    	m.calalog = calalog;
    	return m;
    }
}
