/*
 * Wraps one action element of a module. The id comes from the element's id attribute, and data
 * returns every attribute as name to text.
 */
package ctd.config.app;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class Action {
    private Element define;
    private String id;
    
    private Module module;
    
    public Action(Element define){
        this.define = define;
        this.id = define.attributeValue("id");
    }
    
    public void setModule(Module m){
    	this.module = m;
    }
    
    /**
     * Joins the owning module's full id, ".", and this id. setModule must run first; Module's
     * constructor does this for each of its actions.
     */
    public String getFullId(){
    	return module.getFullId()+"."+this.id;
    }
    public String getId(){
        return id;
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
