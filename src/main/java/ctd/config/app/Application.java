/*
 * Represents one app element, both as a config and as a node of the application tree. Its children
 * are catalogs when the element has any catalog child; otherwise they are the modules placed
 * directly under it. isCatalog records which, and lookups, listings and getChild follow that
 * choice. Children sit in LinkedHashMaps, so listings keep document order. The tree can also be
 * edited through appendChild and clearItems, and copy rebuilds a node from the same element.
 */
package ctd.config.app;

import ctd.app.ApplicationNode;
import ctd.config.ElementConfig;
import ctd.controller.Configurable;
import ctd.util.AppContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class Application extends ElementConfig implements ApplicationNode, Configurable{
    /**
     * This field hides ElementConfig.define. The overriding setDefineElement and getDefineElement
     * use only this one.
     */
    private Element define;
    
    private HashMap<String,Catalog>catalogs = new LinkedHashMap<String,Catalog>();
    private HashMap<String,Module>modules = new LinkedHashMap<String,Module>();
    private boolean isCatalog = false;
    private String name;

    public void setDefineElement(Element define){
		this.define = define;
		if(define!=null){
			this.id = define.attributeValue("id");
			
			List<Element> catas = define.elements("catalog");
			// When catalogs exist, modules placed directly under the app are not read at all.
			// Example: an app with one catalog and two direct modules lists only that catalog's
			// modules.
			if(catas.size()>0){
				isCatalog = true;
				for(Element el:catas){
					String id = el.attributeValue("id");
					Catalog catalog = new Catalog(el);
					catalog.setApp(this);
					this.catalogs.put(id, catalog);
				}
				
			}else{
				List<Element> els = define.elements("module");
				int n = els.size();
				for(int i=0;i<n;i++){
					Element el = els.get(i);
					String id = el.attributeValue("id");
					Module module =new Module(el);
					// 0-based position among the direct module elements.
					module.setIndex(i);
					module.setApp(this);
					this.modules.put(id, module);
				}
			}
		}
    }
    
    public Element getDefineElement(){
		return define;
    }
    
    public Catalog catalog(String id){
    	if(this.catalogs.containsKey(id)){
    		return this.catalogs.get(id);
    	}
    	return null;
    }
    
    public List<Catalog> getAllCatalogs(){
    	List<Catalog> ls = new ArrayList<Catalog>();
    	ls.addAll(this.catalogs.values());
    	return ls;
    }
    
    public boolean hasCatalog(){
    	return isCatalog;
    }
    
    public Module module(String id){
    	// Catalogs are searched in order, so a module id shared by two catalogs resolves to the
    	// earlier one.
    	if(isCatalog){
    		Iterator<Catalog> it = this.catalogs.values().iterator();
    		while(it.hasNext()){
    			Catalog c = it.next();
    			Module m = c.module(id);
    			if(m!=null){
    				return m;
    			}
    		}
    	}else{
        	if(this.modules.containsKey(id)){
        		return this.modules.get(id);
        	}
    	}
    	return null;
    }
    
    public List<Module> getAllModules(){
    	List<Module> ls = new ArrayList<Module>();
    	if(isCatalog){
    		Iterator<Catalog> it = this.catalogs.values().iterator();
    		while(it.hasNext()){
    			Catalog c = it.next();
    			ls.addAll(c.getAllModules());
    		}
    	}else{
        	ls.addAll(this.modules.values());    		
    	}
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

    public String getType(){
    	return define == null ? null : define.attributeValue("type");
    }

    public String getName(){
    	// A name from setName wins, then the title attribute. Without both, the result is null.
    	return name != null || define == null ? name : define.attributeValue("title");
    }

    public void setName(String name){
    	this.name = name;
    }

    /**
     * 带应用域的标识:域.应用
     */
    public String getFullId(){
    	String domain = AppContextHolder.getName();
    	// Uses the current context name, or the config server name when that is null or empty.
    	// Example: context "hr" and id "crm" give "hr.crm".
    	return (domain == null || domain.isEmpty() ? AppContextHolder.getConfigServerName() : domain) + "." + id;
    }

    /**
     * 下级节点:目录,没有目录时为模块
     */
    public List<ApplicationNode> getItems(){
    	List<ApplicationNode> ls = new ArrayList<ApplicationNode>();
    	ls.addAll(isCatalog ? catalogs.values() : modules.values());
    	return ls;
    }

    public ApplicationNode getChild(String id){
    	return isCatalog ? catalogs.get(id) : modules.get(id);
    }

    public void appendChild(ApplicationNode node){
    	// Appending a Catalog switches to catalog mode, so any modules already held stop being
    	// listed. Every other node is cast to Module.
    	if(node instanceof Catalog){
    		isCatalog = true;
    		catalogs.put(node.getId(), (Catalog)node);
    	}else{
    		modules.put(node.getId(), (Module)node);
    	}
    }

    /**
     * isCatalog keeps its value.
     */
    public void clearItems(){
    	catalogs.clear();
    	modules.clear();
    }

    public ApplicationNode copy(){
    	Application app = new Application();
    	// setDefineElement rebuilds catalogs and modules from the element, so nodes appended by
    	// hand are not carried over; id, name and lastModify are.
    	app.setDefineElement(define);
    	app.id = id;
    	app.name = name;
    	app.lastModify = lastModify;
    	return app;
    }
}
