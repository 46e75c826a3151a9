/*
 * Represents one catalog element inside an app. It builds a Module for each direct module child,
 * sets each module's index to its document position, and links each module back to this catalog.
 * The type comes from the type attribute and defaults to 0 (MAIN_TYPE). The owning Application,
 * set through setApp, is needed by getFullId.
 */
package ctd.config.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import ctd.app.ApplicationNode;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class Catalog implements ApplicationNode {
    private Element define;
    private String id;
    
    private Application application;
    private int type;
    private String name;
    public static final int MAIN_TYPE = 0;
    
    private HashMap<String,Module>modules = new LinkedHashMap<String,Module>();
    
    public Catalog(Element define){
		this.define = define;
		if(define!=null){
			this.id = define.attributeValue("id");
			// A non-numeric type throws NumberFormatException.
			type = Integer.parseInt(define.attributeValue("type", "0"));
			List<Element> els = define.elements("module");
			int n = els.size();
			for(int i=0;i<n;i++){
				Element el = els.get(i);
				String id = el.attributeValue("id");
				Module module =new Module(el);
				module.setIndex(i);
				module.setCatalog(this);
				this.modules.put(id, module);
			}
		}
    }
    
    public Element getDefineElement(){
		return define;
    }
    
    public String getId(){
    	return this.id;
    }
    
    public void setApp(Application app){
    	this.application = app;
    }
    
    public int getType(){
    	return this.type;
    }
    
    public String getFullId(){
    	// Example: app "a" and catalog "c" give "a.c".
    	return application.getId()+"."+this.id;
    }
    
    public Module module(String id){
    	if(this.modules.containsKey(id)){
    		return this.modules.get(id);
    	}
    	return null;
    }
    
    public List<Module> getAllModules(){
    	List<Module> ls = new ArrayList<Module>();
    	ls.addAll(this.modules.values());
    	return ls;
    }
    
    public HashMap<String,Object> data(){
    	HashMap<String,Object> h = new HashMap<String,Object>();
    	List<Attribute> attrs = define.attributes();
    	for(Attribute attr:attrs){
    		h.put(attr.getName(), attr.getText());
    	}
    	return h;
    }

    public void setId(String id){
    	this.id = id;
    }

    public String getName(){
    	return name != null || define == null ? name : define.attributeValue("title");
    }

    public void setName(String name){
    	this.name = name;
    }

    public ApplicationNode getChild(String id){
    	return module(id);
    }

    public void appendChild(ApplicationNode node){
    	// Any other node type fails the Module cast, and a node with an existing id replaces the
    	// earlier one.
    	modules.put(node.getId(), (Module)node);
    }

    public void clearItems(){
    	modules.clear();
    }

    public ApplicationNode copy(){
    	// The constructor re-reads modules from the element, so the copied modules point to the
    	// new catalog and hand-appended ones are dropped. id, name and application are then
    	// carried over.
    	Catalog c = new Catalog(define);
    	c.id = id;
    	c.name = name;
    	c.application = application;
    	return c;
    }
}
