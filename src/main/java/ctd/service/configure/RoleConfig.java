/*
 * Serves role configuration requests by reading, creating, rewriting and deleting role XML files
 * kept under a per-domain "roles" folder on the classpath, and by building tree data for a client.
 * execute dispatches on the request's "cmd" to one handler per command, and each handler reports
 * back through the res map's "code", "msg" and "body" entries. loadById turns a role file's
 * accredit/apps hierarchy into nested maps, using praseModule and the initOthers helpers to expand
 * "others" placeholders from the live application tree. saveOrUpdate and processApps go the other
 * way, turning submitted nested maps back into XML. Successful writes and deletes end with reload,
 * which refreshes the role and several role dictionaries and broadcasts update events; dic and
 * dic4All list the role files as dictionary documents.
 */
package ctd.service.configure;

import ctd.account.role.RoleController;
import ctd.app.Application;
import ctd.app.ApplicationController;
import ctd.app.ApplicationNode;
import ctd.app.support.Action;
import ctd.app.support.Category;
import ctd.app.support.Module;
import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.WatchHelper;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.domain.DomainBean;
import ctd.domain.DomainUtil;
import ctd.resource.ResourceCenter;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.util.AppContextHolder;
import ctd.util.FileFinder;
import ctd.util.JSONUtils;
import ctd.util.PyConverter;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class RoleConfig extends DBService {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(RoleConfig.class);
	/**
	 * Appended to a role's short id to form its file name, and used as the extension that dic and
	 * dic4All search for.
	 */
	public static final String suffix = ".re";
	/**
	 * Spliced into dotted role ids to reach the file: String.replace swaps every dot, so "d.ops"
	 * becomes "d.roles.ops", then dots turn into slashes and the suffix is added, giving
	 * "d/roles/ops.re".
	 */
	private static String roleHome = "roles";
	/**
	 * Id of the dictionary that supplies the display text for a role's pageCount attribute in
	 * loadById; setPageCountDic can replace it.
	 */
	private String pageCountDic = "platform.reg.dictionary.pageCount";
	/**
	 * Id of the dictionary that names home-page modules when the application tree gives no name,
	 * used by loadById and getIndexApps; setApp4Index can replace it.
	 */
	private String app4Index = "platform.reg.dictionary.app4RefMod";
	
	/**
	 * Routes on the "cmd" entry: a missing or empty cmd yields code 401 with "OPMissing", and any
	 * cmd not matched below returns with res left untouched. The handlers write their own code,
	 * msg and body.
	 */
	@SuppressWarnings("unchecked")
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		
		String cmd = (String) req.get("cmd");
		if (StringUtils.isEmpty(cmd)) {
			res.put("code", 401);
			res.put("msg", "OPMissing");
			return;
		}
		if (cmd.equals("loadById")) {
			loadById(req, res, ctx);
			return;
		}
		if (cmd.equals("create")) {
			doSave(req, res, ctx);
			return;
		}
		if (cmd.equals("update")) {
			doUpdate(req, res, ctx);
			return;
		}
		if (cmd.equals("remove")) {
			doRemove(req, res, ctx);
			return;
		}
		if (cmd.equals("loadIndexApps")) {
			getIndexApps(req, res, ctx);
			return;
		}
		if (cmd.equals("resetBanner")) {
			resetBanner(req, res, ctx);
			return;
		}
		if (cmd.equals("encodeAppName")) {
			encodeAppName(req, res, ctx);
			return;
		}
	}

	/**
	 * Loads the role named by body.pkey and puts into res.body its app tree ("apps"), service
	 * keys, home modules, page count, type and banner. A missing role file yields code 602; any
	 * other exception is only logged, so res then carries no code at all. Entries whose nodes no
	 * longer exist are pruned from the in-memory document and from the result, but nothing is
	 * written back to the file.
	 */
	@SuppressWarnings("unchecked")
	public void loadById(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		HashMap<String, Object> data = (HashMap<String, Object>) req.get("body");
		String domain = (String) req.get("domain");
		String pkey = (String) data.get("pkey");

		// Example: pkey "d.ops" gives roleId "d.roles.ops" and id "d/roles/ops.re", the classpath
		// resource loaded next.
		String roleId = pkey.replace(".", "." + roleHome + ".");
		String id = roleId.replaceAll("\\.", "/") + suffix;
		int code = 200;
		String msg = "success";
		try {
			Resource r = ResourceCenter.load("classpath:", id, false);
			
			Document d = XMLHelper.getDocument(r.getInputStream());
			Element root = d.getRootElement();
			HashMap<String, Object> jo = new HashMap<String, Object>();
			// Gives each app entry its domain display name, looked up by the part of the app key
			// before the first dot.
			Map<String, DomainBean> domains = DomainUtil.getAllDomains();
			
			/**
			 * 记录modules节点对应的name
			 */
			Map<String, String> allModules = new HashMap<String, String>();
			/**
			 * app节点运营右键配置的name
			 */
			String newText;
			// Without an accredit element the body gets neither "apps" nor "service".
			Element accredit = root.element("accredit");
			if (accredit != null) {// 授权管理
				/**
				 * 应用配置
				 */
				Element apps = accredit.element("apps");
				if (apps != null) {
					List<Map<String, Object>> applist = new ArrayList<Map<String, Object>>();
					jo.put("apps", applist);
					
					String key = "";
					String text = "";
					
					// Each child of apps is one app entry; an "others" child stands for every app
					// and becomes a single leaf keyed "app.others".
					for (Element app : apps.elements()) {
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
						// A ControllerException is swallowed so that appNode stays null, and the
						// app is then treated as custom, its text coming only from the name
						// attribute.
						String appKey = app.attributeValue("id");
						key = "app." + appKey;
						Application appNode = null;
						try {
							appNode = ApplicationController.instance().get(
									appKey);
						} catch (ControllerException ex) {
						}
						text = appNode == null ? null : appNode.getName();
						String aType = appNode == null ? null : appNode.getType();
						// When neither the application tree nor a name attribute gives a label,
						// the app element is dropped from the in-memory document and skipped.
						if (StringUtils.isEmpty(text)
								&& StringUtils.isEmpty(app
										.attributeValue("name"))) {
							apps.remove(app);
							continue;
						}
						boolean isCustom = appNode == null;
						Map<String, Object> apps_app = new HashMap<String, Object>();
						List<Map<String, Object>> catas = new ArrayList<Map<String, Object>>();
						// A name attribute overrides the tree's name; oldText keeps the tree's
						// name, which can be null for custom apps, so both are available to the
						// client.
						newText = app.attributeValue("name");
						if (!S.isEmpty(newText)) {
							apps_app.put("oldText", text);
							text = newText;
							apps_app.put("newText", newText);
						}
						apps_app.put("isCustom", isCustom);
						apps_app.put("id", key);
						apps_app.put("key", key);
						apps_app.put("text", text);
						apps_app.put("iconCls", "app");
						apps_app.put("type", aType);
						// A domain prefix that is not among the known domains makes this lookup
						// throw, and the exception ends the whole load in the outer catch.
						apps_app.put("domainName",
								domains.get(S.substringBefore(appKey, ".")).getDomainName());
						apps_app.put("children", catas);
						applist.add(apps_app);
						/**
						 * 应用下直接含有模块节点时，按模块解析，否则按目录解析
						 */
						if (app.element("module") != null) {
							praseModule(applist, apps_app, catas, app, appKey, allModules);
						} else {
							// Index-type apps without direct modules get no catalog entries; the
							// continue also skips the leaf check below, so they keep an empty
							// "children" list.
							if("index".equals(aType)){
								continue;
							}
							List<Element> cataEls = app.elements();
							// A lone "others" child means all catalogs: initOthers builds a
							// detached element listing the application's categories from the live
							// tree, each marked others="true", and iteration switches to that
							// element's children.
							if (cataEls != null && cataEls.size() == 1
									&& "others".equals(cataEls.get(0).getName())) {
								apps_app.put("others", true);
								Element newEl = initOthers(appKey, appKey, appKey, "app");
								cataEls = newEl.elements();
							}
							for (Element cata : cataEls) {
								String cataId = cata.attributeValue("id");
								// Catalog keys join app and catalog ids, e.g. appKey "d.x" and
								// cataId "c1" give "catalog.d.x/c1".
								key = "catalog." + appKey + "/" + cataId;
								text = "";
								String cType="";
								String ref = cata.attributeValue("ref");
								boolean isCataCustom = false;
								/**
								 * 判断新建目录
								 */
								if (S.isEmpty(ref)) {
									isCataCustom = true;
									if(!isCustom){
										ApplicationNode n = appNode.getChild(cataId);
										text = n == null ? null : n.getName();
										cType = n == null ? null : n.getType();
										isCataCustom = n == null;
									}
								} else {// 自定义引用目录
									// A ref is read as "appId/catalogId"; only its first two
									// segments are used, and a ref without a slash makes nodes[1]
									// throw into the outer catch.
									String[] nodes = ref.split("/");
									Application tempNode = null;
									try {
										tempNode = ApplicationController.instance().get(
														nodes[0]);
									} catch (ControllerException e) {
									}
									if (tempNode != null) {
										ApplicationNode n = tempNode.getChild(nodes[1]);
										text = n == null ? null : n.getName();
										cType = n == null ? null : n.getType();
									}
								}
								// Catalogs with no label from either source are dropped; when that
								// leaves the app element empty, the app entry is dropped from both
								// the element and the result list.
								if (S.isEmpty(text)
										&& S.isEmpty(cata.attributeValue("name"))) {
									// 删除不存在的目录
									app.remove(cata);
									if (app.elements().size() ==0) {
										apps.remove(app);
										applist.remove(apps_app);
									}
									continue;
								}
								Map<String, Object> apps_cata = new HashMap<String, Object>();
								List<Map<String, Object>> modules = new ArrayList<Map<String, Object>>();
								newText = cata.attributeValue("name");
								if (!S.isEmpty(newText)) {
									apps_cata.put("oldText", text);
									text = newText;
									apps_cata.put("newText", newText);
								}
								if (!S.isEmpty(cType)) {
									apps_cata.put("type", cType);
								}
								apps_cata.put("isCustom", isCataCustom);
								apps_cata.put("id", key);
								apps_cata.put("key", key);
								apps_cata.put("ref", ref);
								apps_cata.put("text", text);
								apps_cata.put("children", modules);
								apps_cata.put("others", cata.attributeValue("others"));
								apps_cata.put("iconCls", "app");
								catas.add(apps_cata);
								// praseModule fills modules and may itself remove this catalog
								// from catas and from the app element when all its modules are
								// gone.
								praseModule(catas, apps_cata, modules, cata, appKey, allModules);

								// Checked again after praseModule because that call can remove the
								// last catalog element from the app.
								if (app.elements().size() == 0) {
									apps.remove(app);
									applist.remove(apps_app);
								}
								// A catalog left without modules is sent as a leaf instead of with
								// an empty children list.
								if (modules.size() == 0) {
									apps_cata.remove("children");
									apps_cata.put("leaf", true);
								}
							}
						}
						
						// Reached for every app except index apps handled above; with no catalog
						// entries the app is marked as a leaf.
						if (catas.size() == 0) {
							apps_app.remove("children");
							apps_app.put("leaf", true);
						}
					}
				}
				/**
				 * 服务配置
				 */
				Element service = accredit.element("service");
				// Service children are collapsed into one comma-joined string, "others" included
				// literally: ids "a" and "b" followed by "others" give "a,b,others". substring(1)
				// drops the leading comma, and no children give "".
				if (service != null) {
					HashMap<String, Object> jo_service = new HashMap<String, Object>();
					jo.put("service", jo_service);
					StringBuilder key = new StringBuilder();
					
					Iterator<Element> it_service = service.elementIterator();
					while (it_service.hasNext()) {
						Element servic = (Element) it_service.next();
						if(servic.getName().equals("others")){
							key.append(",").append("others");
							continue;
						}
						String serviceId = servic.attributeValue("id");
						key.append(",").append(serviceId);
					}
					String key_value = key.length()==0?"":key.substring(1);
					jo_service.put("key", key_value);
					jo_service.put("text", key_value);
				}
			}
			/**
			 * 首页数据
			 */
			Element homePage = root.element("home");
			// Home modules are named from allModules, which praseModule filled only for modules
			// reached through the apps section, and otherwise from the app4Index dictionary. A
			// home element with no children leaves k empty, so substring(1) throws and the load
			// ends in the outer catch.
			if (homePage != null) {
				List<Element> ls = homePage.elements();
				Dictionary indexDic = DictionaryController.instance().get(
						app4Index);
				StringBuffer k = new StringBuffer();
				StringBuffer t = new StringBuffer();
				for (Element module : ls) {
					String moduleId = module.attributeValue("id");
					k.append(",").append(moduleId);
					String name = allModules.get(moduleId);
					if (S.isEmpty(name)) {
						name = indexDic.getText(moduleId);
					}
					t.append(",").append(name);
				}
				String key = k.substring(1);
				String text = t.substring(1);
				Map<String, String> indexModule = new HashMap<String, String>();
				indexModule.put("key", key);
				indexModule.put("text", text);
				jo.put("indexModule", indexModule);
			}
			/**
			 * 分页处理
			 */
			String count = root.attributeValue("pageCount");
			// When the pageCount dictionary cannot be loaded, the count entry is simply left out.
			if (!S.isEmpty(count)) {
				try {
					Dictionary pageDic = DictionaryController.instance().get(
							pageCountDic);
					Map<String,Object> pageCount = new HashMap<String,Object>();
					pageCount.put("key", count);
					pageCount.put("text", pageDic.getText(count));
					jo.put("count", pageCount);
				} catch (ControllerException e) {
				}
			}
			
			/**
			 * 角色分类
			 */
			String t = root.attributeValue("type");
			if (!S.isEmpty(t)) {
				try {
					// The role-type dictionary id is built from the request's domain plus
					// ".roletype"; a lookup failure just leaves "type" out.
					Dictionary typeDic = DictionaryController.instance().get(domain+".roletype");
					Map<String,Object> type = new HashMap<String,Object>();
					type.put("key", t);
					type.put("text", typeDic.getText(t));
					jo.put("type", type);
				} catch (ControllerException e) {
				}
			}
			
			
			// Stored even when the role has no banner attribute, in which case the value is null.
			jo.put("banner", root.attributeValue("banner"));
			res.put("body", jo);
			res.put("code", code);
			res.put("msg", msg);
		} catch (FileNotFoundException e) {
			res.put("code", 602);
			res.put("msg", "role[" + id + "] missing");
			return;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Builds module and action entries under one parent entry, where cata is either a catalog
	 * element or an app element whose modules sit directly under it. Modules and actions whose
	 * nodes cannot be found are removed from both the XML element and the result lists, and a
	 * parent emptied this way is removed as well. Each surviving module's key without its
	 * "module." prefix is recorded in indexModule with its display text, which loadById later
	 * reads for home modules.
	 */
	@SuppressWarnings("unchecked")
	private void praseModule(List<Map<String, Object>> catas,Map<String, Object> apps_cata, List<Map<String, Object>> modules, Element cata, String appKey,  Map<String, String> indexModule) {
		Application appNode = null;
		try {
			appNode = ApplicationController.instance().get(
					appKey);
		} catch (ControllerException ex) {
		}
		String cataId = cata.attributeValue("id");
		String parentId = appKey + "/" + cataId;
		// For an app element the id attribute holds the app id, so the catalog id is cut down and
		// the module keys hang straight from appKey, e.g. "module.d.x/m1".
		if("app".equals(cata.getName())){
			cataId = S.substringAfterLast(cataId, ".");
			parentId = appKey;
		}
		// The app element is kept so that a catalog emptied below can be detached from it.
		Element app = cata.getParent(); // 用于删除操作
		List<Element> ModulesEls = cata.elements();
		// A lone "others" child means every module: the synthetic element is built from this
		// catalog's own full id or, for a referenced catalog, from its ref, e.g. appKey "d.x" and
		// cataId "c1" give "d.x/c1".
		if (ModulesEls != null && ModulesEls.size() == 1
				&& "others".equals(ModulesEls.get(0).getName())) {
			apps_cata.put("others", true);
			Element newEl = null;
			String cref = cata.attributeValue("ref");
			if(S.isEmpty(cref)){
				newEl = initOthers(appKey, appKey + "/" +cataId, cataId, "catagory");
			}else{
				newEl = initOthers(S.substringBefore(cref, "/"), cref, cataId, "catagory");
			}
			if(newEl != null){
				ModulesEls = newEl.elements();
			}
		}
		for (Element module : ModulesEls) {
			String moduleId = module.attributeValue("id");
			String key = "module." + parentId + "/" + moduleId;
			String text = "";
			String ref = module.attributeValue("ref");
			// Modules of a referenced catalog inherit its ref, e.g. cataRef "d.y/c2" and moduleId
			// "m1" give ref "d.y/c2/m1"; processApps leaves such inherited refs out when saving.
			String cataRef = cata.attributeValue("ref");
			if(!S.isEmpty(cataRef) && S.isEmpty(ref)){
				ref = cataRef + "/" + moduleId;
			}
			ApplicationNode tempModuleNode = null;
			/**
			 * 处理当节点是直接节点的情况 
			 */
			if (S.isEmpty(ref)) {
				if ("app".equals(cata.getName())) {
					tempModuleNode = appNode.getChild(moduleId);
					text = tempModuleNode == null ? null : tempModuleNode.getName();
				} else {
					ApplicationNode n = appNode.getChild(cataId);
					tempModuleNode = n == null ? null : n.getChild(moduleId);
					text = tempModuleNode == null ? null : tempModuleNode
							.getName();
				}
			} else {
				// A ref is walked segment by segment, starting at the application named by its
				// first segment; any missing step leaves text null so the module is pruned below.
				String[] nodes = ref.split("/");
				ApplicationNode node = null;
				try {
					node = ApplicationController.instance().get(nodes[0]);
				} catch (ControllerException e) {
				}
				if (node != null) {
					for (int i = 1; i < nodes.length; i++) {
						node = node.getChild(nodes[i]);
						if (node == null) {
							break;
						}
					}
					if (node == null) {
						text = null;
					} else {
						tempModuleNode = node;
						text = tempModuleNode.getName();
					}
				}
			}
			
			// An unknown module is removed, and if that empties the catalog the catalog goes too,
			// from both the app element and catas.
			if (StringUtils.isEmpty(text)) {
				cata.remove(module);
				if(cata.elements().size()==0){
					app.remove(cata);
					catas.remove(apps_cata);
				}
				continue;
			}
			Map<String, Object> apps_modules = new HashMap<String, Object>();
			List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
			String newText = module.attributeValue("name");
			if (!S.isEmpty(newText)) {
				apps_modules.put("oldText", text);
				text = newText;
				apps_modules.put("newText", newText);
			}
			// The key is recorded after the override, so home modules show the custom name when
			// one is set.
			indexModule.put(S.substringAfter(key, "."), text);
			apps_modules.put("id", key);
			apps_modules.put("key", key);
			apps_modules.put("ref", ref);
			apps_modules.put("text", text);
			apps_modules.put("children", actions);
			apps_modules.put("others", module.attributeValue("others"));
			apps_modules.put("iconCls", "module");
			modules.add(apps_modules);
			List<Element> ActionEls = module.elements();
			// A lone "others" child means every action; the synthetic element lists the module's
			// actions from the live tree, using its own path or its ref.
			if (ActionEls != null && ActionEls.size() == 1
					&& "others".equals(ActionEls.get(0).getName())) {
				apps_modules.put("others", true);
				Element newEl = null;
				if(S.isEmpty(ref)){
					newEl = initOthers(appKey,  appKey + "/" +cataId + "/" +  moduleId, moduleId, "module");
				}else{
					newEl = initOthers(S.substringBefore(ref, "/"), ref, moduleId, "module");
				}
				if(newEl != null){
					ActionEls = newEl.elements();
				}
			}
			
			for (Element action : ActionEls) {
				String actionId = action.attributeValue("id");
				// Action keys extend the module path, e.g. parentId "d.x/c1", module "m1", action
				// "a1" give "action.d.x/c1/m1/a1".
				key = "action." + parentId + "/" + moduleId+"/"+actionId;
				// Actions are resolved only as children of the module node found above; when no
				// module node was found every action is pruned.
				ApplicationNode n = tempModuleNode == null ? null
						: tempModuleNode.getChild(actionId);
				text = n == null ? null : n.getName();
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
			// Pruning actions can empty the module and then the catalog, so the catalog is checked
			// again here.
			if(cata.elements().size()==0){
				app.remove(cata);
				catas.remove(apps_cata);
			}
			if (actions.size() == 0) {
				apps_modules.remove("children");
				apps_modules.put("leaf", true);
			}
		}
	}

	/**
	 * Builds a detached element named target with the given id, filled from the live tree of
	 * application appKey. If fullId is the application's own full id, every category is added with
	 * others="true" and every direct module is added with its actions. If a category's full id
	 * matches, that category's modules are added and the element is returned at once; if a module
	 * inside a category matches, its actions are added. Any exception is swallowed, and the
	 * element comes back with whatever was added before it.
	 */
	private Element initOthers(String appKey, String fullId, String id, String target) {
		Element newEl = DocumentHelper.createElement(target).addAttribute("id", id);
		try {
			Application application = ApplicationController.instance().get(appKey);
			List<ApplicationNode> items = getUnAuthorizedItems(application);
			for (ApplicationNode node : items) {
				if(node instanceof Category){
					Category c = ((Category) node);
					if(application.getFullId().equals(fullId)){
						Element cataEl  = newEl.addElement("catagory").addAttribute("id", c.getId()).addAttribute("others", "true");
						initOthersForCata(cataEl, c);
					}
					if(c.getFullId().equals(fullId)){
						initOthersForCata(newEl,c);
						return newEl;
					}
					// The module search continues with the remaining categories even after a
					// match, because only the inner loop is broken.
					List<Module> modules = getUnAuthorizedItems(c);
					for (Module m : modules) {
						if(m.getFullId().equals(fullId)){
							initOthersForModule(newEl,  m);
							break;
						}
					}
				} else{
					Module m = (Module) node;
					if(application.getFullId().equals(fullId)){
						Element moduleEl = newEl.addElement("module").addAttribute("id",m.getId());
						initOthersForModule(moduleEl,  m);
					}
				}
					
			}
		} catch (Exception e) {
		}
		return newEl;
	}
	
	/**
	 * Adds the modules of category c, each with others="true" and its actions, to cataEl. When c
	 * has a ref, the modules come instead from the category whose full id equals that ref inside
	 * the referenced application; if that application cannot be loaded, cataEl is left unchanged.
	 */
	private void initOthersForCata(Element cataEl, Category c) {
		String cRef = c.getRef();
		if(!S.isEmpty(cRef)){
			Application application = null;
			try {
				application = ApplicationController.instance().get(S.substringBefore(cRef, "/"));
			} catch (ControllerException e) {
				return;
			}
			List<ApplicationNode> items = getUnAuthorizedItems(application);
			for (ApplicationNode node : items) {
				if(node instanceof Category){
					Category cata = ((Category) node);
					if(cata.getFullId().equals(cRef)){
						List<Module> modules = getUnAuthorizedItems(cata);
						for (Module module : modules) {
							Element moduleEl = cataEl.addElement("module").addAttribute("id",module.getId()).addAttribute("others", "true");
							initOthersForModule(moduleEl,  module);
						}
						break;
					}
				}
			}
		} else {
			List<Module> modules = getUnAuthorizedItems(c);
			for (Module module : modules) {
				Element moduleEl = cataEl.addElement("module").addAttribute("id",module.getId()).addAttribute("others", "true");
				initOthersForModule(moduleEl,  module);
			}
		}
		
	}

	/**
	 * Adds one action element per action of module m. When m has a ref, the actions come from the
	 * module whose full id equals the ref, searched only among modules inside the referenced
	 * application's categories; the break ends the scan of one category, and the remaining
	 * categories are still scanned.
	 */
	private void initOthersForModule(Element moduleEl, Module m) {
		String mRef = m.getRef();
		if(S.isEmpty(mRef)){
			List<Action> actions = getUnAuthorizedItems(m);
			for (Action action : actions) {
				moduleEl.addElement("action").addAttribute("id", action.getId());
			}
		}else{
			Application application = null;
			try {
				application = ApplicationController.instance().get(S.substringBefore(mRef, "/"));
			} catch (Exception e) {
				return;
			}
			List<ApplicationNode> items = getUnAuthorizedItems(application);
			for (ApplicationNode node : items) {
				if(node instanceof Category){
					Category cata = ((Category) node); 
					List<Module> modules = getUnAuthorizedItems(cata);
					for (Module module : modules) {
						if(module.getFullId().equals(mRef)){
							List<Action> actions = getUnAuthorizedItems(module);
							for (Action action : actions) {
								moduleEl.addElement("action").addAttribute("id", action.getId());
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Creates a new role file from the request body. The short id must match [\w-]+, so "ops-1"
	 * passes while "ops.1" is rejected with 405, and a file of the same name yields 550. Other
	 * exceptions are only logged, leaving res without a code, and unlike update and remove no
	 * roleUpdate event is sent.
	 */
	@SuppressWarnings("unchecked")
	private void doSave(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		String domain = (String) req.get("domain");
		HashMap<String, Object> data = (HashMap<String, Object>) req
				.get("body");
		String id = (String) data.get("id");
		if (StringUtils.isEmpty(id)) {
			res.put("code", 610);
			res.put("msg", "id missing");
			return;
		}
		if (!id.matches("[\\w-]+")) {
			res.put("code", 405);
			res.put("msg", "角色编号只能由数字、字母、_、- 组成！");
			return;
		}
		try {
			String path = domain + java.io.File.separator + roleHome;
			String homePath = ResourceCenter.getAbstractClassPath(path);

			// mkdir creates only the last folder, so the parent directory must already exist.
			File folder = new File(homePath);
			if (!folder.exists()) {
				folder.mkdir();
			}

			File[] files = folder.listFiles();
			for (File file : files) {
				if (file.getName().equals(id + suffix)) {
					res.put("code", 550);
					res.put("msg", "角色编号已经存在");
					return;
				}
			}

			File f = new File(homePath + File.separator + id + suffix);
			Document d = DocumentHelper.createDocument();
			// The id is domain-qualified before writing, e.g. "ops" in domain "d" becomes "d.ops",
			// and the body returned carries this form.
			data.put("id", domain + "." + id);
			createRoleToXML(d, f, data);
			// Example: "d.roles.ops"; reload takes the domain from the part before the first dot.
			String fid = domain + "." + roleHome+"."+id;
			reload(fid);

			res.put("code", 200);
			res.put("msg", "success");
			res.put("body", data);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Rewrites an existing role from the request body while keeping what the client does not send:
	 * blacklisted node ids, the parent attribute and the storage element are read from the current
	 * file first. The old root is then discarded and a new one is built and written to the same
	 * path. A missing file gives code 500, and any other failure is logged and also gives 500.
	 */
	@SuppressWarnings("unchecked")
	private void doUpdate(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		HashMap<String, Object> data = (HashMap<String, Object>) req
				.get("body");
		String id = (String) data.get("id");

		if (StringUtils.isEmpty(id)) {
			res.put("code", 610);
			res.put("msg", "id missing");
			return;
		}

		String roleId = id.replace(".", "." + roleHome + ".");
		String path = roleId.replaceAll("\\.", "/") + suffix;

		try {
			Resource r = ResourceCenter.load("classpath:", path, false);
			File file = r.getFile();

			Document doc = XMLHelper.getDocument(file);
			data.put("blacklist", getAcTypes(doc));
			String parent = doc.getRootElement().attributeValue("parent");
			data.put("parent", parent);
			Element accredit = doc.getRootElement().element("accredit");
			Element storage = accredit == null ? null : accredit.element("storage");
			if (storage != null) {
				// A copy is needed because the original belongs to the old root, which is detached
				// next; dom4j refuses to add a node that still has a parent.
				data.put("storage", storage.createCopy());
			}
			// The old root is detached so that createRoleToXML can install the rebuilt one in the
			// same document.
			doc.remove(doc.getRootElement());

			createRoleToXML(doc, new File(file.getPath()), data);
		} catch (FileNotFoundException e) {
			res.put("code", 500);
			res.put("msg", "角色文件不存在");
			return;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			res.put("code", 500);
			res.put("msg", "角色保存失败");
			return;
		}

		// Reached only after a successful write, because every failure path has already returned.
		reload(roleId);
		WatchHelper.send("roleUpdate", roleId, 0);
		// These were internal carry-overs for the rebuild, and storage holds a dom4j Element, so
		// both are removed before data is returned as the body; blacklist stays in it.
		data.remove("parent");
		data.remove("storage");
		res.put("body", data);
		res.put("code", 200);
		res.put("msg", "success");
	}

	@SuppressWarnings("unchecked")
	private List<String> getAcTypes(Document doc) {
		List<String> list = new ArrayList<String>();
		List<Element> els = (List) doc.selectNodes("//*[@acType='blacklist']");
		for (Element el : els) {
			String id = el.attributeValue("id");
			if (S.isEmpty(id)) {
				String ref = el.attributeValue("ref");
				if (!S.isEmpty(ref)) {
					id = S.substringAfterLast(ref, "/");
				}
			}
			id = getFullId(el.getParent(), id);
			list.add(id);
		}
		return list;
	}

	/**
	 * Recurses upward, prepending each ancestor's id, until it reaches the "apps" element; an
	 * element with no "apps" ancestor would reach the document root, where getParent returns null.
	 */
	private String getFullId(Element el, String id) {
		if (!("apps".equals(el.getName()))) {
			id = el.attributeValue("id") + "/" + id;
			return getFullId(el.getParent(), id);
		} else
			return id;
	}

	/**
	 * Deletes a role file and its banner image, using body.roleId in dotted form such as "d.ops".
	 * Removal is refused with 500 while any manage unit type of the domain lists the role. After a
	 * failure other than a missing file, the error is only logged and reload, the roleUpdate event
	 * and code 200 still follow.
	 */
	@SuppressWarnings("unchecked")
	private void doRemove(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		String domain = (String) req.get("domain");
		Map<String, String> rec = (Map<String, String>) req.get("body");
		String id = rec.get("roleId");
		if (StringUtils.isEmpty(id)) {
			res.put("code", 610);
			res.put("msg", "id missing");
			return;
		}
		if(checkUnitType(id, domain, ctx)){
			res.put("code", 500);
			res.put("msg", "角色已关联机构类型，不允许删除");
			return;
		}
		// Same mapping as in loadById: "d.ops" becomes "d.roles.ops" and then "d/roles/ops.re".
		String roleId = id.replace(".", "." + roleHome + ".");
		String path = roleId.replaceAll("\\.", "/") + suffix;
		try {
			Resource r = ResourceCenter.load("classpath:", path, false);
			File f = new File(r.getFile().getPath());
			f.delete();
			deleteBanner(id,  rec.get("bannerDir"));
		} catch (FileNotFoundException e) {
			res.put("code", 500);
			res.put("msg", "角色文件不存在");
			return;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		reload(roleId);
		WatchHelper.send("roleUpdate", roleId,0);
		res.put("code", 200);
		res.put("msg", "success");
	}
	
	@SuppressWarnings("unchecked")
	private void resetBanner(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		HashMap<String, Object> data = (HashMap<String, Object>) req
				.get("body");
		String id = (String) data.get("id");
		if (StringUtils.isEmpty(id)) {
			res.put("code", 610);
			res.put("msg", "id missing");
			return;
		}

		String roleId = id.replace(".", "." + roleHome + ".");
		String path = roleId.replaceAll("\\.", "/") + suffix;
		try {
			Resource r = ResourceCenter.load("classpath:", path, false);
			File file = r.getFile();
			Document doc = XMLHelper.getDocument(file);
			Element root = doc.getRootElement();
			Attribute banner = root.attribute("banner");
			if(banner != null){
				root.remove(banner);
			}
			XMLHelper.putDocument(file, doc);
			deleteBanner(id,  (String)data.get("bannerDir"));
		} catch (FileNotFoundException e) {
			res.put("code", 500);
			res.put("msg", "角色文件不存在");
			return;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		reload(roleId);
		WatchHelper.send("roleUpdate", roleId, 0);
		res.put("code", 200);
		res.put("msg", "success");
	}

	/**
	 * Resolves dir against the web application's real path through the current HTTP request taken
	 * from the context, and deletes the first file whose name contains the role id with dots
	 * turned into underscores, e.g. "d.ops" gives "d_ops". At most one file is deleted, and
	 * nothing happens when the path is not a directory.
	 */
	private void deleteBanner(String id,  String dir) {
		HttpServletRequest request = (HttpServletRequest) ContextUtils.get("$httpRequest");
		String bannerPath = request.getRealPath("/" + dir);
		File file = new File(bannerPath);
		if (file.isDirectory()) {
			File[] fs = file.listFiles();
			for (File f : fs) {
				String name = f.getName();
				if(name.contains(id.replaceAll("\\.", "\\_"))){
					f.delete();
					return;
				}
			}
		}

	}

	/**
	 * 
	 * 1: 在根目录创建一级目录，抽取拼音首字母作为id，例如：app.[domain].t.T
	 * 2: 建立在app节点下，生成二级节点,格式例如：catalog.[domain].a.A/b
	 * 3：建立在二级节点下，生成三级节点，module.[parentId]/[name]
	 * 
	 */
	private void encodeAppName(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		// Builds an id from the first letters of appName. With no parentApp, domain "d" and
		// letters "xt" the result has the form "app.d.xt.XT". With a parent, the parent's level
		// prefix decides the new node's level: an "app." parent produces a "catalog." id and any
		// other parent produces a "module." id with the "module" icon, each followed by "/" and
		// the letters.
		String appName = (String)req.get("appName");
		String parentApp = (String)req.get("parentApp");
		String domain = (String)req.get("domain");
		Map<String, String> body = new HashMap<String, String>();
		String iconCls = "app"; 
		String firstLetters = PyConverter.getFirstLetter(appName);
		String fullId = "";
		if(S.isEmpty(parentApp)){
			fullId = S.join(new Object[]{"app", domain, firstLetters,firstLetters.toUpperCase()},".");
		}else {
			String level = S.substringBefore(parentApp, ".");
			String appId = S.substringAfter(parentApp, ".");
			if("app".equals(level)){
				appId = S.join(new String[]{"catalog",".",appId});
			}else{
				appId = S.join(new String[]{"module",".",appId});
				iconCls = "module";
			}
			fullId = S.join(new String[]{appId,"/",firstLetters});
		}
		body.put("fullId", fullId);
		body.put("iconCls", iconCls);
		res.put("body", body);
		res.put("code", 200);
		res.put("msg", "success");
	}

	/**
	 * Reads the roleId column of BASE_ManageUnitType rows for the domain through the Hibernate
	 * session stored in the context as "$dbSession"; each value is a comma-separated list. Only an
	 * exact match counts, so "d.ops,d.adm" matches "d.adm" but not "d.ad". A missing session or a
	 * query failure is raised as DataAccessException.
	 */
	private boolean checkUnitType(String id, String domain, Context ctx) throws DataAccessException {
		
		StringBuffer hql = new StringBuffer();
		hql.append("select roleId from ").append("BASE_ManageUnitType").append(" where ").append("domain").append("=?");
		Session ss = null;
		if (ctx.has("$dbSession")){
			ss = (Session) ctx.get("$dbSession");
			try {
				List<String> ls = (List<String>)(ss.createQuery(hql.toString()).setParameter(0,domain).list());
				for (String role : ls) {
					if(!S.isEmpty(role)){
						String[] roles = role.split(",");
						for (String roleId : roles) {
							if(id.equals(roleId)){
								return true;
							}
						}
					}
				}
				return false;
			} catch (Exception e) {
				throw new DataAccessException(e.getMessage(), e);
			}
		}else
			throw new DataAccessException("MissingDatebaseConnection");
	}
	
	/**
	 * Installs the root built from data, stamps it with the current time as "version" and gives
	 * the file the same last-modified time, so the two agree. An audit line built from the client
	 * IP in the context is logged only when data has a "content" entry.
	 */
	private void createRoleToXML(Document doc, File f,
			HashMap<String, Object> data) throws IOException {
		long ver = System.currentTimeMillis();
		doc.setRootElement(saveOrUpdate(data));
		doc.getRootElement().addAttribute("version", String.valueOf(ver));
		XMLHelper.putDocument(f, doc);
		f.setLastModified(ver);
		
		String IP = (String) ContextUtils.get("$ClientIpAddress"); // 获取用户IP地址
		if(data.containsKey("content")){
		LOGGER.info(JSONUtils.toString(UserUtilService.getLogData("3", IP, null, (Map<String, Object>)data.get("content"))));
		}
	}

	@SuppressWarnings("unchecked")
	private Element saveOrUpdate(HashMap<String, Object> data) {
		Element root = DocumentHelper.createElement("role");
		root.addAttribute("id", (String) data.get("id"));
		root.addAttribute("name", (String) data.get("name"));
		String parent = (String) data.get("parent");
		if (!S.isEmpty(parent)) {
			root.addAttribute("parent", parent);
		}
		root.addAttribute("pageCount", (String) data.get("count"));
		String banner = (String) data.get("banner");
		if(!S.isEmpty(banner)){
			root.addAttribute("banner",banner);
		}
		Element accredit = root.addElement("accredit");
		List<Map<String, Object>> apps = (List<Map<String, Object>>) data
				.get("apps");
		if (apps != null && apps.size() > 0) {
			List<String> blacklist = (List<String>) data.get("blacklist");
			Element el_apps = accredit.addElement("apps");
			processApps(el_apps, apps, blacklist);
		}
		Element el = (Element) data.get("storage");
		if (el != null) {
			accredit.add(el);
		} else {
			Element storage = accredit.addElement("storage");
			storage.addAttribute("acType", "whitelist");
			storage.addElement("others").addAttribute("acValue", "1111");
		}
		
		String indexModule = (String) data
				.get("indexModule");
		if(!S.isEmpty(indexModule)){
			Element homePage = root.addElement("home");
			String[] arr_modules = indexModule.split(",");
			for(int i=0;i<arr_modules.length;i++){
				homePage.addElement("module").addAttribute("id",arr_modules[i]);
			}
		}
		
		Map<String, String> type = (Map<String, String>) data.get("type");
		if(type!=null){
			if(!S.isEmpty(type.get("key"))){
				root.addAttribute("type", type.get("key"));
			}
		}
		
		Map<String, String> categorytype = (Map<String, String>) data.get("categorytype");
		if(categorytype!=null){
			if(!S.isEmpty(categorytype.get("key"))){
				root.addAttribute("categorytype", categorytype.get("key"));
			}
		}
		
		return root;
	}

	@SuppressWarnings("unchecked")
	private void processApps(Element apps,
			List<Map<String, Object>> values, List<String> blacklist) {
		for (Map<String, Object> m : values) {
			String id = (String) m.get("id");
			String type = S.substringBefore(id, ".");
			if("catalog".equals(type)){
				type="catagory";
			}
			String aId = S.substringAfter(id, ".");
			Element app = apps
					.addElement(type)
					.addAttribute("id", "app".equals(type) ? aId : S.substringAfterLast(aId, "/"));
			
			if (blacklist != null && blacklist.contains(aId)) {
				app.addAttribute("acType", "blacklist");
			}
			String ref = (String) m.get("ref");
			
			// A ref is written only when it differs from the parent's ref plus one segment, so a
			// child of a parent with ref "d.y/c2" omits ref "d.y/c2/m1", which praseModule
			// rebuilds from the parent. Top-level entries hang under "apps", which has no ref, so
			// theirs are always written.
			if (!S.isEmpty(ref)) {
				Element parentEl =  app.getParent();
				if(parentEl != null){
					String pref1 = parentEl.attributeValue("ref");
					String pref2 = S.substringBeforeLast(ref, "/");
					if(!pref2.equals(pref1)){
						app.addAttribute("ref", ref);
					}
				}
			}
			try{
				// A custom name is stored only when it differs from the node's name in the live
				// tree; if the lookup fails the name is stored anyway.
				String name = (String)m.get("name");
				if(!S.isEmpty(name)){
					String appId = S.isEmpty(ref)?id:S.substringBefore(id, ".")+"."+ref;
					String text=null;
					String key = null;
					if (appId.startsWith("app."))
						key= appId.substring(4);
					if (appId.startsWith("catalog."))
						key= appId.substring(8);
					if (appId.startsWith("module."))
						key= appId.substring(7);
					String[] nodes = key.split("/");
					ApplicationNode n = null;
					try {
						n = ApplicationController.instance().get(nodes[0]);
						for (int i = 1; i < nodes.length; i++) {
							n = n.getChild(nodes[i]);
							if (n == null) {
								break;
							}
						}
						if(n!=null){
							text = n.getName();
						}
						if(!name.equals(text)){
							app.addAttribute("name", name);
						}
					}catch(Exception e){
						app.addAttribute("name", name);
					}
				}
				// An index-type app is saved with a single "others" child and its submitted
				// children are skipped; loadById likewise lists no catalogs for such apps.
				if (id.startsWith("app.")) {
					Application n = ApplicationController.instance().get(id.substring(4));
					if(n!= null && "index".equals(n.getType())){
						app.addElement("others");
						continue;
					}
				}
			} catch(Exception e){
				
			}
			List<Map<String, Object>> children = (List<Map<String, Object>>) m
					.get("children");
			if (children != null && children.size() > 0) {
				processApps(app, children, blacklist);
			}
		}
	}

	/**
	 * Reloads the role first and then the role-related dictionaries, then sends one
	 * dictionaryUpdate event per dictionary and the same ids. The domain comes from the part of id
	 * before the first dot, e.g. "d.roles.ops" gives "d".
	 */
	private void reload(String id) {
		RoleController.instance().reload(id);
		String domain = S.substringBefore(id, ".");
		DictionaryController.instance().reload(
				domain +ConfigDicConstants.ROLE_LIST);
		DictionaryController.instance().reload(
				domain + ConfigDicConstants.PositionDic);
		DictionaryController.instance().reload(
				ConfigDicConstants.DomainRoleDic);
		DictionaryController.instance().reload(
				ConfigDicConstants.ROLELISTALL);
		DictionaryController.instance().reload(
				ConfigDicConstants.Applist4index);
		
		WatchHelper.send("dictionaryUpdate", domain + ConfigDicConstants.ROLE_LIST, 0);
		WatchHelper.send("dictionaryUpdate", domain + ConfigDicConstants.PositionDic, 0);
		WatchHelper.send("dictionaryUpdate", ConfigDicConstants.DomainRoleDic, 0);
		WatchHelper.send("dictionaryUpdate", ConfigDicConstants.ROLELISTALL, 0);
		WatchHelper.send("dictionaryUpdate", ConfigDicConstants.Applist4index, 0);
	}

	/**
	 * @param domain 为空时使用AppContextHolder.getName()
	 */
	public Document dic(String domain) throws ControllerException {
		// Lists the domain's role files as a "dic" document with one item per role, holding its
		// key, text (the id when no name is set), parent and a "user" icon. The TreeMap keys items
		// by role id, so they come out sorted and a duplicate id keeps the last file read. Ids
		// containing "base" are skipped, and errors are logged with whatever was built so far
		// returned.
		if (S.isEmpty(domain)) {
			domain = AppContextHolder.getName();
		}
		Document doc = XMLHelper.createDocument();
		Element root = doc.addElement("dic");
		TreeMap<String, Element> temp = new TreeMap<String, Element>();
		String path = domain + java.io.File.separator + roleHome;
		try {
			String rolePath = ResourceCenter.getAbstractClassPath(path);
			List<File> files = FileFinder.search(rolePath, suffix);
			for (File file : files) {
				Document d = XMLHelper.getDocument(file);
				if(d!=null){
					Element el = d.getRootElement();
					String key = el.attributeValue("id");
					if(key.contains("base")){
						continue;
					}
					String text = el.attributeValue("name", key);
					String parentId = el.attributeValue("parent");
					Element el_tmp = DocumentHelper.createElement("item");
					el_tmp.addAttribute("key", key).addAttribute("text", text).addAttribute("parent", parentId)
							.addAttribute("iconCls", "user");
					temp.put(key, el_tmp);
				}
			}
			Iterator<String> it = temp.keySet().iterator();
			while (it.hasNext()) {
				String id = (String) it.next();
				Element e = temp.get(id);
				root.add(e);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return doc;
	}

	/**
	 * Builds one item per known domain with its roles nested under it, skipping ids that contain
	 * "base"; a domain with no role files gets leaf="false". Any error is logged and stops the
	 * scan, returning the document as built so far.
	 */
	public Document dic4All() {
		Document doc = XMLHelper.createDocument();
		Element root = doc.addElement("dic");
		try {
			Map<String, DomainBean> domains = DomainUtil.getAllDomains();
			for (String domain : domains.keySet()) {
				Element l1 = root
						.addElement("item")
						.addAttribute("key", domain)
						.addAttribute("text", domains.get(domain).getDomainName()).addAttribute("domain", domain);
				String path = domain + java.io.File.separator + roleHome;
				String rolePath = ResourceCenter.getAbstractClassPath(path);
				List<File> files = FileFinder.search(rolePath, suffix);
				if(files.size()==0){
					l1.addAttribute("leaf", "false");
				}
				for (File file : files) {
					Document d = XMLHelper.getDocument(file);
					if(d!=null){
						Element el = d.getRootElement();
						String key = el.attributeValue("id");
						if(key.contains("base")){
							continue;
						}
						l1.addElement("item").addAttribute("key", key)
								.addAttribute("text", el.attributeValue("name", key))
								.addAttribute("parent", el.attributeValue("parent")).addAttribute("iconCls", "user").addAttribute("domain", domain);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return doc;
	}
	
	/**
	 * Turns the flat list in body.apps into an app, catalog and module tree in three passes, so
	 * each parent exists before its children look it up: hm_cata maps an app id to its id and
	 * children list, and hm_module maps "appId/catalogId" the same way. When the list contains an
	 * index-type app, that app's direct modules are first appended to the same request list. Any
	 * exception is logged, and code 200 is still returned with the tree built so far.
	 */
	public void getIndexApps(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		Map<String,Object> data = (Map<String, Object>) req.get("body");
		List<Map<String,String>> items = (List<Map<String,String>>)data.get("apps");
		Map<String,Object> hm_cata = new HashMap<String,Object>();
		Map<String,Object> hm_module = new HashMap<String,Object>();
		List<Map<String,Object>> apps = new ArrayList<Map<String,Object>>();
		try{
			String indexId = "";
			for (Map<String,String> m : items) {
				String v = m.get("id");
				if(v.startsWith("app.")){
					String k =S.substring(v, 4);
					try{
						Application n = ApplicationController.instance().get(k);
						if(n!=null && "index".equals(n.getType())){
							indexId = k;
						}
					}catch(Exception e){
					}
				}
			}
			if(!S.isEmpty(indexId)){
				Application app = ApplicationController.instance().get(indexId);
				for (ApplicationNode node : getUnAuthorizedItems(app)) {
					if(node instanceof Module){
						Module m = (Module)node;
						Map<String,String> module = new HashMap<String,String>();
						module.put("id", "module."+app.getId()+"/"+m.getId());
						module.put("name", m.getName());
						items.add(module);
					}
				}
			}
			for (Map<String,String> m : items) {
				String v = m.get("id");
				String name = m.get("name");
				if(v.startsWith("app.")){
					Map<String,Object> app_item = new HashMap<String,Object>();
					List<Map<String,Object>> children = new ArrayList<Map<String,Object>>();
					String aId =S.substring(v, 4);
					if(S.isEmpty(name)){
						Application appNode = ApplicationController.instance().get(aId);
						name = appNode.getName();
					}
					app_item.put("id", aId);
					app_item.put("key", aId);
					app_item.put("text", name);
					app_item.put("iconCls", "app");
					app_item.put("children", children);
					apps.add(app_item);
					hm_cata.put(S.substringAfter(v, "."), new Object[]{aId,children});
				}
			} 
		
			for (Map<String,String> m : items) {
				String v = m.get("id");
				String name = m.get("name");
				if(v.startsWith("catalog.")){
					Map<String,Object> cata_item = new HashMap<String,Object>();
					List<Map<String,Object>> children = new ArrayList<Map<String,Object>>();
					String ref = null;
					if(v.contains("-")){
						ref = "catalog."+S.substringAfter(v, "-");
						v = S.substringBefore(v, "-");
					}
					// Example: "catalog.d.x/c1" gives appId "d.x" and catalogId "c1"; an id
					// carrying "-" is first split into this part and a ref.
					int index = v.lastIndexOf("/");
					String appId =v.substring(8,index);
					String catalogId =v.substring(index+1);
					Object[] co = (Object[]) hm_cata.get(appId);
					List<Map<String,Object>> catas = (List<Map<String,Object>>)co[1];
					if(catas == null){
						continue;
					}
					if(S.isEmpty(name)){
						if(!S.isEmpty(ref)){
							String [] nodes = ref.split("/");
							ApplicationNode n = ApplicationController.instance().get(nodes[0]);
							for (int i=1;i<nodes.length;i++) {
								n = n.getChild(nodes[i]);
								if (n==null) break;
							}
							if (n!=null){
								name = n.getName();
							}
						}
						else{
							Application n = ApplicationController.instance().get(appId);
							name = n.getChild(catalogId).getName();
						}
					}
					String cId = co[0]+"/"+catalogId;
					cata_item.put("id", cId);
					cata_item.put("key", cId);
					cata_item.put("text", name);
					cata_item.put("iconCls", "app");
					cata_item.put("children", children);
					catas.add(cata_item);
					hm_module.put(appId+"/"+catalogId, new Object[]{cId,children});
				}
			} 

			for (Map<String,String> m : items) {
				String v = m.get("id");
				String name = m.get("name");
				if(v.startsWith("module.")){
					Map<String,Object> module_item = new HashMap<String,Object>();
					String ref = null;
					if(v.contains("-")){
						ref = S.substringAfter(v, "-");
						v = S.substringBefore(v, "-");
					}
					// Example: "module.d.x/c1/m1" gives cataId "d.x/c1" and moduleId "m1"; when no
					// catalog has that key, the id is retried as an app id, for modules sitting
					// directly under an app.
					int index = v.lastIndexOf("/");
					String cataId =v.substring(7,index);
					String moduleId =v.substring(index+1);
					Object[] mo = (Object[])hm_module.get(cataId);
					if(mo == null){
						mo =  (Object[]) hm_cata.get(cataId);
					}
					List<Map<String,Object>> modules =(List<Map<String,Object>>) mo[1];
					if(modules == null){
						continue;
					}
					String mId = mo[0]+"/"+moduleId;
					if(S.isEmpty(name)){
						String k = mId;
						if(!S.isEmpty(ref)){
							k=ref;
						}
						String[] nodes = k.split("/");
						ApplicationNode n = ApplicationController.instance().get(nodes[0]);
						for (int i=1;i<nodes.length;i++) {
							n = n.getChild(nodes[i]);
							if (n==null) break;
						}
						if (n!=null){
							name = n.getName();
						}
						
					}
					// When the tree gives no name, the text comes from the app4Index dictionary,
					// keyed by the module's built id.
					if(S.isEmpty(name)){
						name = DictionaryController.instance().get(app4Index).getText(mId);
					}
					module_item.put("id", mId);
					module_item.put("key", mId);
					module_item.put("text", name);
					module_item.put("iconCls", "module");
					module_item.put("leaf", true);
					modules.add(module_item);
				}
			} 
			
		}catch(Exception e){
			LOGGER.error(e.getMessage(), e);
		}
		res.put("body", apps);
		res.put("code", 200);
		res.put("msg", "success");
	}

	/**
	 * Returns every child of the node in its items() order, with no filtering; the cast to T is
	 * unchecked, so a child of the wrong type only fails where the caller uses it.
	 */
	private <T extends ApplicationNode> List<T> getUnAuthorizedItems(
			ApplicationNode node) {
		List<T> ls = new ArrayList<T>();
		Collection<ApplicationNode> c = node.items().values();
		for (ApplicationNode item : c) {
			ls.add((T)item);
		}
		return ls;
	}

	/**
	 * Replaces the dictionary id that loadById uses for page count text.
	 */
	public void setPageCountDic(String pageCountDic) {
		this.pageCountDic = pageCountDic;
	}

	/**
	 * Replaces the dictionary id that loadById and getIndexApps use for home module names.
	 */
	public void setApp4Index(String app4Index) {
		this.app4Index = app4Index;
	}
}
