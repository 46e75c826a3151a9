/*
 * Manages role definitions stored as XML: each role has its own file, and a per-domain "roles"
 * index document holds one role entry per role, carrying its id and alias. execute dispatches on
 * the "cmd" request value to loadById, doSave, doUpdate or doRemove, and every outcome is reported
 * through the x-response-code and x-response-msg entries of res. Writes go the same way each time:
 * saveOrUpdate and processApps build the role element, createRoleToXML persists it, saveToRolesDoc
 * rewrites the index, and reload refreshes the RolesController and dictionary caches. loadById
 * turns a role's permission tree into nested maps labelled from the "applist" dictionary, and dic
 * builds a parent/child tree of all roles.
 */
package ctd.configure;

import ctd.accredit.Organization;
import ctd.accredit.RolesController;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.util.DomainUtil;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RoleConfig implements Service {
	
	protected static final String suffix = ".xml";
	
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		// A missing or empty cmd yields 401 "OPMissing"; a cmd that matches no branch falls
		// through and leaves res untouched.
		String cmd = (String) req.get("cmd");
		if (StringUtils.isEmpty(cmd)) {
			res.put("x-response-code", 401);
			res.put("x-response-msg", "OPMissing");
			return;
		}
		if (cmd.equals("loadById")) {
			loadById(req, res, ctx);
		} else if (cmd.equals("create")) {
			doSave(req, res, ctx);
		} else if (cmd.equals("update")) {
			doUpdate(req, res, ctx);
		} else if (cmd.equals("remove")) {
			doRemove(req, res, ctx);
		}
	}
	
	/**
	 * Returns the domain's index document as held by RolesController; callers change its root in
	 * place and then persist it with saveToRolesDoc.
	 */
	private Document getRolesDoc(String domain){
		String id = DomainUtil.getIdWithDomain("roles", domain);
		return(RolesController.instance().getConfigDoc(id));
	}
	
	/**
	 * 修改角色信息, 修改roles文件中role的alias属性
	 * @param req
	 * @param res
	 * @throws ServiceException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void doUpdate(Map<String, Object> req, Map<String, Object> res,Context ctx) throws ServiceException{
		// Rewrites an existing role file from the request body, keeping its storage section, then
		// syncs the alias in the index and refreshes the caches.
		String domain = (String) req.get("domain");
		Element define = getRolesDoc(domain).getRootElement();
		HashMap<String,Object> data=(HashMap)req.get("body");
		String id = (String) data.get("id");
		String apps = (String) data.get("apps");
		if (StringUtils.isEmpty(id)) {
			res.put("x-response-code", 610);
			res.put("x-response-msg", "id missing");
			return;
		}
		if(StringUtils.isEmpty(apps)){
			res.put("x-response-code", 612);
			res.put("x-response-msg", "请为角色选择菜单权限");
			return;
		}
		String fid=DomainUtil.getIdWithDomain(id,domain);
		// 判断角色文件是否已存在
		String filename = RolesController.instance().getConfigFilename(fid);
		// Update only works on a role whose file is already known to the controller; otherwise it
		// replies 500.
		if (filename==null) {
			res.put("x-response-code", 500);
			res.put("x-response-msg", "角色文件不存在");
			return;
		}
		Document doc = RolesController.instance().getConfigDoc(fid);
		// The existing storage element is copied so the rebuilt role keeps it, because
		// saveOrUpdate otherwise writes a default storage section; a copy is needed because the
		// original still belongs to the old root.
		Element storage = (Element) doc.getRootElement().selectSingleNode("accredit/storage");
		if (storage != null) {
			data.put("storage", storage.createCopy());
		}
		// The old root is removed so createRoleToXML can set a fresh root on the same Document
		// object the controller returned.
		doc.remove(doc.getRootElement());
		createRoleToXML(doc, new File(filename), data);
		// The Element put in data only serves saveOrUpdate and is removed before data is returned
		// as the response body.
		data.remove("storage");
		Element el = findRole(define, id);
		// The index alias follows the role's new name.
		el.addAttribute("alias", (String) data.get("name"));
		saveToRolesDoc(domain, define);
		this.reload(domain, fid);
		Organization.instance().updateRoleAlias(id, doc.getRootElement());
		res.put("body",data);
		res.put("x-response-code", 200);
		res.put("x-response-msg", "success");
	}
	
    private void doSave(Map<String, Object> req, Map<String, Object> res,Context ctx)  {
    	String domain = (String) req.get("domain");
    	Element define = getRolesDoc(domain).getRootElement();
		@SuppressWarnings("unchecked")
		HashMap<String,Object> data=(HashMap)req.get("body");
		String id = (String) data.get("id");
		String apps = (String) data.get("apps");
		if (StringUtils.isEmpty(id)){
				res.put("x-response-code", 610);
				res.put("x-response-msg", "id missing");
				return;
			}
		// The id must be one or more letters, digits, underscores or hyphens: "nurse_2" and
		// "ward-a" pass, "a.b" gets 405.
		if (!id.toString().matches("[\\w-]+")) {//角色编号只能由数字、字母、_、- 组成
			res.put("x-response-code", 405);
			res.put("x-response-msg", "角色编号只能由数字、字母、_、- 组成！");
			return;
		}
		// A create with no apps replies 610, where the same case in doUpdate replies 612.
		if(StringUtils.isEmpty(apps)){
			res.put("x-response-code", 610);
			res.put("x-response-msg", "请为角色选择菜单权限");
			return;
		}
		String fid=DomainUtil.getIdWithDomain(id,domain);
		// 判断角色文件是否已存在
		String filename = RolesController.instance().getConfigFilename(fid);
		// Create rejects an id whose role file the controller already knows (550); the index
		// itself is not searched for a matching entry.
		if (filename!=null) {
			res.put("x-response-code", 550);
			res.put("x-response-msg", "角色编号已经存在");
			return;
		}
		// The role file goes into the domain's config directory as id plus ".xml", as built by
		// getFileNameByDomain.
		File f = new File(getFileNameByDomain(domain, id));
		Document d = DocumentHelper.createDocument();
		createRoleToXML(d, f, data);
		// The role is appended to the index with its id and an alias taken from the body's name.
		Element newRole = define.addElement("role");
		newRole.addAttribute("id", id).addAttribute("alias", (String) data.get("name"));
		saveToRolesDoc(domain, define);
		this.reload(domain, fid);
		res.put("x-response-code", 200);
		res.put("x-response-msg", "success");
		res.put("body",data);
    }
  
    private void doRemove(Map<String, Object> req, Map<String, Object> res,Context ctx) throws ServiceException  {
    	String domain = (String) req.get("domain");
    	Element define = getRolesDoc(domain).getRootElement();
		// For remove, the body is the role id string itself, not a map.
		String id = (String) req.get("body");
		if (StringUtils.isEmpty(id)) {
			res.put("x-response-code", 610);
			res.put("x-response-msg", "id missing");
			return;
		}
		// A role named in any unitType dictionary item's roles list cannot be removed.
		if(this.checkUnitType(id, domain)){
			res.put("x-response-code", 500);
			res.put("x-response-msg", "角色已关联机构类型，不允许删除");
			return;
		}
		String fid=DomainUtil.getIdWithDomain(id,domain);
		String filename = RolesController.instance().getConfigFilename(fid);
		if (filename==null) {
			res.put("x-response-code", 500);
			res.put("x-response-msg", "remove fail");
			return;
		}
		File f = new File(filename);
		// The result of the delete is not checked; the index entry is still removed and caches
		// reloaded.
		f.delete();
		// 清除在roles文件中的信息
		Element el = findRole(define, id);
		// A role missing from the index is tolerated; the index is still saved.
		if (el != null) {
			define.remove(el);
		}
		saveToRolesDoc(domain, define);
		this.reload(domain, fid);
		res.put("x-response-code", 200);
		res.put("x-response-msg", "success");
    }
    
    // first role child whose id attribute equals the given id
    private Element findRole(Element define, String id){
    	for (Element role : define.elements("role")) {
    		if (id.equals(role.attributeValue("id"))) {
    			return role;
    		}
    	}
    	return null;
    }
    
    /**
     * Scans each child of the domain's unitType dictionary configuration and splits its roles
     * attribute on commas; a match must be exact, so with roles="doctor,nurse" the id "nurse"
     * matches but "nur" does not, and a token " nurse" with a space would not match either.
     */
    private boolean checkUnitType(String id, String domain){
		String docId = DomainUtil.getIdWithDomain("unitType", domain);
		Document doc = Dictionaries.instance().getConfigDoc(docId);
		Element root = doc.getRootElement();
		if (root != null) {
			@SuppressWarnings("unchecked")
			Iterator<Element> it = root.elementIterator();
			while (it.hasNext()) {
				Element item = it.next();
				String roles = item.attributeValue("roles");
				String[] st = roles.split(",");
				List<String> roleList = Arrays.asList(st);
				if(roleList.contains(id)){
					return true;
				}
			}
		}
    	return false;
    }
    
	/**
	 * Builds a tree of maps from the role's accredit/apps and accredit/service sections, using the
	 * applist dictionary for labels. Entries the dictionary has no text for are removed from both
	 * the XML and the result, and the pruned document is then written back to the role file.
	 */
	public void loadById(Map<String, Object> req, Map<String, Object> res,Context ctx){
		String domain = (String) req.get("domain");
		@SuppressWarnings("unchecked")
		HashMap<String,Object> data=(HashMap)req.get("body");
		String pkey = (String)data.get("pkey");
		String id=DomainUtil.getIdWithDomain(pkey, domain);
		int code = 200;
		String msg = "success";
		// Labels come from the applist dictionary, so without it nothing can be shown and the
		// reply is 402.
		Dictionary dic = getDictionary("applist",domain);
		if (dic == null){
			res.put("x-response-code", 402);
			res.put("x-response-msg", "applist missing");
			return;
		}
		Document d = RolesController.instance().getConfigDoc(id);
		if (d == null){
			res.put("x-response-code", 602);
			res.put("x-response-msg", "role[" + id + "] missing");
			return;
		}
		Element root = d.getRootElement();
		HashMap<String, Object> jo = new HashMap<String, Object>();
		Element accredit = root.element("accredit");
		if (accredit != null){
			Element apps = accredit.element("apps");
			if (apps != null){
				String key = "", text = "";
				List<Map<String, Object>> applist =new ArrayList<Map<String, Object>>();
				jo.put("apps", applist);
				
				// Keys follow the format processApps parses: for app a1, catalog c1, module m1 and
				// action save they are app.a1, catalog.a1.c1, module.c1.m1 and action.m1.save;
				// module keys carry the catalog id and action keys the module id, not the app id.
				for (Element app : apps.elements()) {
					// An "others" child is a wildcard shown as a leaf with the text "所有" and needs
					// no dictionary lookup.
					if ("others".equals(app.getName())) {
						key = "app.others";
						text = "所有";
						Map<String, Object> apps_app = new HashMap<String, Object>();
						apps_app.put("id", key);
						apps_app.put("key", key);
						apps_app.put("text", "所有");
						apps_app.put("leaf", true);
						applist.add(apps_app);
						continue;
					}
					
					String appId = app.attributeValue("id");
					key = "app." + appId;
					text = dic.getText("app." + appId);
					
					// An app with no dictionary text is removed from the XML and left out of the
					// result.
					if (StringUtils.isEmpty(text)) {
						apps.remove(app);
						continue;
					}
					Map<String, Object> apps_app = new HashMap<String, Object>();
					List<Map<String, Object>> catas=new ArrayList<Map<String,Object>>();
					apps_app.put("id", key);
					apps_app.put("key", key);
					apps_app.put("text", text);
					apps_app.put("iconCls", "app");
					apps_app.put("children", catas);
					applist.add(apps_app);
					for(Element cata : app.elements()) {
						if ("others".equals(cata.getName())) {
							key = "catalog." + appId + ".others";
							text = "所有";
							Map<String, Object> apps_cata = new HashMap<String, Object>();
							apps_cata.put("id", key);
							apps_cata.put("key", key);
							apps_cata.put("text", text);
							apps_cata.put("leaf", true);
							catas.add(apps_cata);
							continue;
						}
						
						String cataId = cata.attributeValue("id");
						key = "catalog." + appId + "." + cataId;
						text = dic.getText("catalog." + appId + "." + cataId);
						
						// An unlabelled catalog is removed; if that leaves its app empty, the app
						// is removed from the XML and from applist too.
						if (StringUtils.isEmpty(text)) {
							app.remove(cata);
							if(app.elements().size()==0){
								apps.remove(app);
								applist.remove(apps_app);
							}
							continue;
						}
						Map<String, Object> apps_cata = new HashMap<String, Object>();
						List<Map<String, Object>> modules=new ArrayList<Map<String,Object>>();
						apps_cata.put("id", key);
						apps_cata.put("key", key);
						apps_cata.put("text", text);
						apps_cata.put("children", modules);
						apps_cata.put("iconCls", "app");
						catas.add(apps_cata);
						for (Element module : cata.elements()) {
							if ("others".equals(module.getName())) {
								key = "module." + cataId + ".others";
								text = "所有";
								Map<String, Object> apps_modules = new HashMap<String, Object>();
								apps_modules.put("id", key);
								apps_modules.put("key", key);
								apps_modules.put("text", text);
								apps_modules.put("leaf", true);
								modules.add(apps_modules);
								continue;
							}
							
							String moduleId = module.attributeValue("id");
							key = "module." + cataId + "." + moduleId;
							text = dic.getText("module." + cataId + "." + moduleId);
							
							// The same pruning applies one level down: an unlabelled module goes,
							// and a catalog it leaves empty goes with it.
							if (StringUtils.isEmpty(text)) {
								cata.remove(module);
								if(cata.elements().size()==0){
									app.remove(cata);
									catas.remove(apps_cata);
								}
								continue;
							}
							Map<String, Object> apps_modules = new HashMap<String, Object>();
							List<Map<String, Object>> actions=new ArrayList<Map<String,Object>>();
							apps_modules.put("id", key);
							apps_modules.put("key", key);
							apps_modules.put("text", text);
							apps_modules.put("children", actions);
							apps_modules.put("iconCls", "module");
							modules.add(apps_modules);
							for (Element action : module.elements()) {
								if ("others".equals(action.getName())) {
									key = "action." + moduleId + ".others";
									text = "所有";
									Map<String, Object> apps_actions = new HashMap<String, Object>();
									apps_actions.put("id", key);
									apps_actions.put("key", key);
									apps_actions.put("text", text);
									apps_actions.put("leaf", true);
									actions.add(apps_actions);
									continue;
								}
								
								String actionId = action.attributeValue("id");
								key = "action." + moduleId + "." + actionId;
								text = dic.getText("action." + moduleId + "." + actionId);
								
								if (StringUtils.isEmpty(text)) {
									module.remove(action);
									if(module.elements().size()==0){
										cata.remove(module);
										modules.remove(apps_modules);
									}
									continue;
								}
								Map<String, Object> apps_actions = new HashMap<String, Object>();
								apps_actions.put("id", key);
								apps_actions.put("key", key);
								apps_actions.put("text", text);
								apps_actions.put("leaf", true);
								apps_actions.put("iconCls", "action");
								actions.add(apps_actions);
							}
							// After its actions are processed, a catalog left with no child
							// elements is removed from the app and from catas.
							if(cata.elements().size()==0){
								app.remove(cata);
								catas.remove(apps_cata);
							}
							// A node whose children list ends up empty is turned into a leaf; the
							// same is done for catalogs and apps below.
							if(actions.size()==0){
								apps_modules.remove("children");
								apps_modules.put("leaf", true);
							}
						}
						if(app.elements().size()==0){
							apps.remove(app);
							applist.remove(apps_app);
						}
						if(modules.size()==0){
							apps_cata.remove("children");
							apps_cata.put("leaf", true);
						}
					}
					if(catas.size()==0){
						apps_app.remove("children");
						apps_app.put("leaf", true);
					}
				}
			}
			Element service = accredit.element("service");
			if (service != null){
				HashMap<String, Object> jo_service = new HashMap<String, Object>();
				jo.put("service", jo_service);
				// Service ids are joined with a leading comma each time, then the first comma is
				// cut: children others and svc1 give ",others,svc1" and then "others,svc1"; no
				// children give "".
				StringBuilder key = new StringBuilder();
				for (@SuppressWarnings("unchecked")
				Iterator<Element> it_service = service.elementIterator(); it_service.hasNext();) {
					Element servic = it_service.next();
					if (servic.getName().equals("others")) {
						key.append(",").append("others");
						continue;
					}
					
					String serviceId = servic.attributeValue("id");
					key.append(",").append(serviceId);
				}
				String key_value=key.length() == 0 ? "" : key.substring(1);
				jo_service.put("key", key_value);
				jo_service.put("text", key_value);
			}
		}
		// The document is written back even when nothing was pruned or accredit is absent, so a
		// load can change the role file on disk.
		XMLHelper.putDocument(getFileNameByDomain(domain,pkey), d);
		res.put("body", jo);
		res.put("x-response-code", code);
		res.put("x-response-msg", msg);
	}
	
	/**
	 * Builds a "dic" document whose items nest each role under its parent role, with a "base" item
	 * for basic users at the top. The domain comes from the "$fromDomain" context value, which
	 * getDictionary sets for domains other than the current one, and is "" when absent.
	 */
	public Document dic(){
		Object od = ContextUtils.get("$fromDomain");
		String domain= od!= null ? (String) od : "";
		String rolesId = DomainUtil.getIdWithDomain("roles", domain);
		Element define = RolesController.instance().getConfigDoc(rolesId).getRootElement();
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("dic");
		Element base = root.addElement("item").addAttribute("key", "base").addAttribute("text", "基本用户");
		base.addAttribute("iconCls", "user");
		// The TreeMap keys items by role id, so parents are attached to children in sorted id
		// order, not index order.
		TreeMap<String, Element> temp = new TreeMap<String, Element>();
		temp.put("base", base);
		if (define != null) {
			for (@SuppressWarnings("unchecked")
			Iterator<Element> it = define.elementIterator("role"); it.hasNext();) {
				Element role = it.next();
				String rid = role.attributeValue("id");
				String fid=DomainUtil.getIdWithDomain(rid, domain);
				// A "base" role in the index is skipped so the built-in base item is kept, and
				// roles whose file cannot be loaded are left out.
				if (!rid.equals("base")) {
					Document d = RolesController.instance().getConfigDoc(fid);
					if (d != null){
					Element el = d.getRootElement();
					String key = rid;
					// The item text falls back to the role id when the file has no name, and the
					// parent falls back to "base".
					String text = el.attributeValue("name", rid);
					String parentId = el.attributeValue("parent", "base");
					Element el_tmp = DocumentHelper.createElement("item");
					el_tmp.addAttribute("key", key).addAttribute("text", text).addAttribute("parent", parentId).addAttribute("iconCls", "user");
					temp.put(key, el_tmp);
				}
			}
		}
			// Second pass: each item is attached under its parent's item, or under base when the
			// parent is not among the roles; a role whose parent is "doctor" nests under the
			// doctor item if that role exists.
			for (Iterator<String> it = temp.keySet().iterator(); it.hasNext();) {
				String id = it.next();
				if (id.equals("base"))
					continue;
				Element e = temp.get(id);
				String parentId = e.attributeValue("parent");
				Element parentEle = temp.get(parentId);
				if (parentEle == null) {
					parentEle = temp.get("base");
				}
				parentEle.add(e);
			}
		}
		return doc;
	}
	
	/**
	 * Writes the whole document owning the index element to the domain's roles.xml.
	 */
	private void saveToRolesDoc(String domain, Element define){
		String roleFileName = RoleConfig.this.getFileNameByDomain(domain, "roles");
		File file = new File(roleFileName);
		XMLHelper.putDocument(file, define.getDocument());
	}
	
	/**
	 * For the current domain the controller's home path is used as is; for another domain the
	 * first "WEB-INF" followed by one or more '/', ',' or '\' characters and "config" is replaced
	 * with "WEB-INF/" plus the domain, so ".../WEB-INF/config" becomes ".../WEB-INF/d2" for domain
	 * d2, and then the separator, id and ".xml" are appended.
	 */
	private String getFileNameByDomain(String domain, String id){
		String homePath=RolesController.instance().getHomePath();
		 if(!DomainUtil.isCurrentDomain(domain)){
			homePath = homePath.replaceFirst("WEB-INF[/,\\\\]+config", "WEB-INF/"+domain);
		}
		return homePath+File.separator+ id +".xml";
	}
					
	/**
	 * Rebuilds the permission tree from the flat key list in four passes, apps, catalogs, modules,
	 * then actions, so each parent exists before its children whatever order the keys arrive in. A
	 * key whose parent was not selected is dropped. Catalogs and modules are looked up by their
	 * own id alone, so two catalogs with the same id under different apps share one map entry, the
	 * later one winning.
	 */
	private Element processApps(Element apps, String[] values) {
		HashMap<String, Element> hm_apps = new HashMap<String, Element>();
		HashMap<String, Element> hm_catalogs = new HashMap<String, Element>();
		HashMap<String, Element> hm_modules = new HashMap<String, Element>();
		
		for (int i = 0; i < values.length; i ++) {
			String v = values[i];
			
			if (v.startsWith("app.")) {
				// Cuts off the four characters of "app.".
				String appId = v.substring(4);
				if (appId.equals("others")) {
					apps.addElement("others");
				} else {
					Element app = apps.addElement("app").addAttribute("id", appId);
					hm_apps.put(appId, app);
				}
			}
		}
		for (int i = 0; i < values.length; i ++) {
			String v = values[i];
			
			if (v.startsWith("catalog.")) {
				// Splitting at the last dot keeps dots in the parent id: "catalog.a1.c1" gives app
				// "a1" and catalog "c1", and "catalog.x.y.c1" gives app "x.y".
				int index = v.lastIndexOf(".");
				String appId = v.substring(8, index);
				String catalogId = v.substring(index + 1);
				Element app = hm_apps.get(appId);
				if (app != null) {
					if (catalogId.equals("others")) {
						app.addElement("others");
					} else {
						Element ca = app.addElement("catalog").addAttribute("id", catalogId);
						hm_catalogs.put(catalogId, ca);
					}
				}
			}
		}
		for (int i = 0; i < values.length; i ++) {
			String v = values[i];
			
			if (v.startsWith("module.")) {
				int index = v.lastIndexOf(".");
				String cataId = v.substring(7, index);
				String moduleId = v.substring(index + 1);
				Element cata = hm_catalogs.get(cataId);
				if (cata != null) {
					if (moduleId.equals("others")) {
						cata.addElement("others");
					} else {
						Element module = cata.addElement("module").addAttribute("id", moduleId);
						hm_modules.put(moduleId, module);
					}
				}
			}
		}
		for (int i = 0; i < values.length; i ++) {
			String v = values[i];
			
			if (v.startsWith("action.")) {
				int index = v.lastIndexOf(".");
				String moduleId = v.substring(7, index);
				String actionId = v.substring(index + 1);
				Element module = hm_modules.get(moduleId);
				if (module != null) {
					if (actionId.equals("others")) {
						module.addElement("others");
					} else {
						module.addElement("action").addAttribute("id", actionId);
					}
				}
			}
		}
		
		return apps;
	}
		
	/**
	 * The one timestamp is used both as the root's version attribute and as the file's
	 * modification time, so the two match. setRootElement expects a document without a root:
	 * doSave passes a new document and doUpdate removes the old root first.
	 */
	private void createRoleToXML(Document doc, File f, HashMap<String,Object> data) {
		long ver = System.currentTimeMillis();
		doc.setRootElement(this.saveOrUpdate(data));
		doc.getRootElement().addAttribute("version", String.valueOf(ver));
		XMLHelper.putDocument(f, doc);
		f.setLastModified(ver);
	}

	/**
	 * Builds the role element: the name, a parent that defaults to "base", and an accredit section
	 * with apps only when apps are given. The service section is always a whitelist containing
	 * "others". Storage is the element carried over in data, or else a default whitelist.
	 */
	private Element saveOrUpdate(HashMap<String,Object> data) {
		Element root = DocumentHelper.createElement("role");
		root.addAttribute("name", (String) data.get("name"));
		if (!StringUtils.isEmpty((String) data.get("parent"))){
			root.addAttribute("parent", (String) data.get("parent"));
		}else{
			root.addAttribute("parent", "base");
		}
		Element accredit = root.addElement("accredit");
		
		String apps = (String) data.get("apps");
		if (!StringUtils.isEmpty(apps)) {
			Element el_apps = accredit.addElement("apps");
			String[] arr_apps = apps.split(",");
			this.processApps(el_apps, arr_apps);
		}
		
		Element el_service = accredit.addElement("service");
		el_service.addAttribute("acType", "whitelist");
		el_service.addElement("others");
		
		Element el = (Element) data.get("storage");
		if (el != null) {
			accredit.add(el);
		} else {
			Element storage = accredit.addElement("storage");
			storage.addAttribute("acType", "whitelist");
			storage.addElement("others").addAttribute("acValue", "1111");
		}
		
		return root;
	}
	
	/**
	 * The current domain reloads the role under DomainUtil.getId(id) and the plain rolelist and
	 * positionDic dictionaries; other domains reload under domain-qualified ids. The DomainRoleDic
	 * dictionary is reloaded in both cases.
	 */
	private void reload(String domain, String id){
		if (DomainUtil.isCurrentDomain(domain)) {
			RolesController.instance().reload(DomainUtil.getId(id));
			Dictionaries.instance().reload("rolelist");
			Dictionaries.instance().reload("positionDic");
		} else {
			RolesController.instance().reload(id);
			Dictionaries.instance().reload(DomainUtil.getIdWithDomain("rolelist", domain));
			Dictionaries.instance().reload(DomainUtil.getIdWithDomain("positionDic", domain));
		}
		
		Dictionaries.instance().reload(ConfigDicConstants.DomainRoleDic);
	}
	
	/**
	 * For another domain, "$fromDomain" is put into the context before the lookup, which is the
	 * value dic() reads to pick its domain.
	 */
	private Dictionary getDictionary(String id,String domain){
		String applist = DomainUtil.getIdWithDomain(id, domain);
		if(DomainUtil.isCurrentDomain(domain)){
			return Dictionaries.instance().getDic(id);
		}else{
			ContextUtils.put("$fromDomain", domain);
			return Dictionaries.instance().getDic(applist);
		}
		
	}
	
}
