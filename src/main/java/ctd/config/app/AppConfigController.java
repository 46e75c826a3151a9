/*
 * Loads the application definition document and caches one Application per top-level app element,
 * keyed by id. One lazily created instance is shared through instance(). Module and catalog
 * lookups locate the element by id with XPath, then go through the cached Application of its
 * parent. Two converters turn a domain's definition into dictionary XML trees: the current
 * domain's document comes from memory, any other domain's from its file. reset also reloads two
 * dependent dictionaries.
 */
package ctd.config.app;

import ctd.config.Config;
import ctd.config.SingleConfigController;
import ctd.dictionary.Dictionaries;
import ctd.util.DomainUtil;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppConfigController extends SingleConfigController{
	private static final long serialVersionUID = 4278083384538365442L;
	private static final Logger logger = LoggerFactory.getLogger(AppConfigController.class);
	
    private static AppConfigController ac;
    
    private AppConfigController(){
    	// This catalog name appears in reset log lines and in the config messages sent for this
    	// controller.
    	this.calalog = "application";
	}
    
    /**
     * Created on the first call and reused afterwards.
     */
    public static AppConfigController instance(){
    	if(ac==null){
    		ac = new AppConfigController();
    	}
    	return ac;
    }
    
    public void reset(){
    	super.reset();
    	// The parent reset has already rebuilt the cache. These two dictionary entries are then
    	// reloaded through Dictionaries.
    	Dictionaries.instance().reload("applist");
    	Dictionaries.instance().reload("applist4config");
    }

	@Override
	public void setDefineDoc(Document doc) {
		// Stored even when null, so getters that check defineDoc return null afterwards.
		this.defineDoc = doc;
		
		if(this.defineDoc==null){
			logger.error("can't init ctrl from file: {}" + this.ctrlFilename);
			return;
		}
		
		Element root = this.defineDoc.getRootElement();
		if(root!=null){
			// Only direct app children are read. The cache is not cleared here, so a later app
			// with the same id overwrites the earlier one, and stale ids are removed only by
			// reset.
			List<Element> els = root.elements("app");
			for(Element el:els){
				String id = el.attributeValue("id");
				Application app = new Application();
				app.setDefineElement(el);
				this.cache.put(id, app);
			}
		}
	}
	
	public String getTitle(){
		if(this.defineDoc==null){
			return null;
		}
		return this.defineDoc.getRootElement().attributeValue("title");
	}
	
	@SuppressWarnings("unchecked")
	public Module findModule(String id){
		if(this.defineDoc == null){
			return null;
		}
		Element root = this.defineDoc.getRootElement();
		// Searches the whole document and takes the first match. The parent is either a catalog or
		// an app. Example: for a module "m" inside catalog "c", findCatalog("c") succeeds and
		// c.module("m") answers. For a module directly under app "a", findCatalog("a") is null, so
		// the cached Application "a" answers.
		Element el = (Element)root.selectSingleNode("//module[@id='"+id+"']");
		if(el==null){
			return null;
		}
		String pid = el.getParent().attributeValue("id");
		Catalog c = findCatalog(pid);
		if(c==null){
			return ((Application)this.cache.get(pid)).module(id);
		}else{
			return c.module(id);
		}
	}
	
	public Catalog findCatalog(String id){
		if(this.defineDoc == null){
			return null;
		}
		Element root = this.defineDoc.getRootElement();
		Element el = (Element)root.selectSingleNode("//catalog[@id='"+id+"']");
		if(el==null){
			return null;
		}
		// The parent of a catalog element is taken to be an app whose Application is in the cache.
		String aId = el.getParent().attributeValue("id");
		return ((Application)this.cache.get(aId)).catalog(id);
	}
	
	public Application getApplication(String id){
		// Returns null for an unknown id.
		if(this.cache.containsKey(id)){
			return (Application)this.cache.get(id);
		}
		return null;
	}
	public List<Application> getAllApplications(){
		// A new list in cache insertion order, which is document order after a fresh load.
		List<Application> ls = new ArrayList<Application>();
		Collection<Config> c = this.cache.values();
		for(Config ec:c){
			ls.add((Application)ec);
		}
		return ls;
	}
	
	/**
	 * Builds a three-level tree: one item for the domain, using DomainUtil's domain name and
	 * target "apps", then its apps, then each app's catalogs. Modules and actions are left out.
	 * Targets hold the element names "app" and "catalog", and a missing app type becomes "".
	 */
	public Document convertToDictionary4Config(String domain) {
		Document appDoc = this.getDefineDocByDomain(domain);
		Element defineRoot = appDoc.getRootElement();
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("dic");
		Element domainEL = root.addElement("item");
		domainEL.addAttribute("key", domain);
		domainEL.addAttribute("text", DomainUtil.getAllDomains().get(domain).getDomainName());
		domainEL.addAttribute("target", "apps");
		List<Element> apps = defineRoot.elements("app");
		for(Element app:apps){
			String aId = app.attributeValue("id");
			Element l1 = domainEL.addElement("item");
			l1.addAttribute("key", aId);
			l1.addAttribute("text", app.attributeValue("title"));
			l1.addAttribute("type", app.attributeValue("type", ""));
			l1.addAttribute("iconCls","app");
			l1.addAttribute("target", app.getName());
			List<Element> cs = app.elements("catalog");
			for(Element catalog:cs){
				String cid = catalog.attributeValue("id");
				Element l2 = l1.addElement("item");
				l2.addAttribute("key", cid);
				l2.addAttribute("text", catalog.attributeValue("title"));
				l2.addAttribute("iconCls","module");
				l2.addAttribute("target", catalog.getName());
			}
		}
		return doc;
	}
	
	/**
	 * Builds a tree under a root item with class XMLDictionary. Keys are prefixed by kind.
	 * Example: app "a", catalog "c", module "m", action "x" give app.a, catalog.a.c, module.c.m
	 * and action.m.x. Only modules inside catalogs are listed. Action text comes from the name
	 * attribute, not title.
	 */
	public Document convertToDictionaryXML(String domain) {
		Document appDoc = this.getDefineDocByDomain(domain);
		Element defineRoot = appDoc.getRootElement();
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("item");
		root.addAttribute("class", "XMLDictionary");
		List<Element> apps = defineRoot.elements("app");
		for(Element app:apps){
			String aId = app.attributeValue("id");
			Element l1 = root.addElement("item");
			l1.addAttribute("key", "app."+aId);
			l1.addAttribute("text", app.attributeValue("title"));
			l1.addAttribute("iconCls","app");
			List<Element> catalogs = app.elements("catalog");
			for(Element catalog:catalogs){
				String cId = catalog.attributeValue("id");
				Element c = l1.addElement("item");
				c.addAttribute("key", "catalog."+aId+"."+cId);
				c.addAttribute("text",catalog.attributeValue("title"));
				c.addAttribute("iconCls", "app");
				List<Element> modules = catalog.elements("module");
				for(Element module:modules){
					String mId = module.attributeValue("id");
					Element m = c.addElement("item");
					m.addAttribute("key", "module."+cId+"."+mId);
					m.addAttribute("text", module.attributeValue("title"));
					m.addAttribute("iconCls", "module");
					List<Element> actions = module.elements("action");
					for(Element action:actions){
						String actionId = action.attributeValue("id");
						Element ac = m.addElement("item");
						ac.addAttribute("actionId",actionId);
						ac.addAttribute("key", "action."+mId+"."+actionId);
						ac.addAttribute("text", action.attributeValue("name"));
						ac.addAttribute("iconCls", "action");
					}
				}
			}
		}
		return doc;
	}
	
	public Document getDefineDocByDomain(String domain){
		// The current domain uses the in-memory document, which may be null. Other domains read
		// the file at getDomainCtrlFilename's path and record that path in a filename attribute on
		// the root. The result is null when the file can't be read.
		if(DomainUtil.isCurrentDomain(domain)){
			if(this.defineDoc==null){
				return null;
			}
			return this.defineDoc;
		}else{
			String filePath = getDomainCtrlFilename(domain);
			File f = new File(filePath);
			Document doc = XMLHelper.getDocument(f);
			if(doc!=null){
				doc.getRootElement().addAttribute("filename", filePath);
			}
			return doc;
		}
	}
}
