package ctd.config.app;

import ctd.config.ElementConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class Application extends ElementConfig{
    private Element define;
    
    private HashMap<String,Catalog>catalogs = new LinkedHashMap<String,Catalog>();
    private HashMap<String,Module>modules = new LinkedHashMap<String,Module>();
    private boolean isCatalog = false;

    public void setDefineElement(Element define){
		this.define = define;
		if(define!=null){
			this.id = define.attributeValue("id");
			
			List<Element> catas = define.elements("catalog");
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

}
