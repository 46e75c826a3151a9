/*
 * Reads and edits XML application definitions kept as .app files on the class path. Each file is a
 * tree: an application root, catagory children and module leaves, where modules hold properties/p
 * and action elements. A catagory or module may carry a ref attribute that points into another app
 * file instead of holding its own content. execute sends each request, by its cmd, to one load,
 * save or remove handler, and every handler reports through setCode as code, msg and an optional
 * body. Handlers that change a file persist it through reload, which also refreshes the related
 * dictionaries and applications, and then broadcast applicationUpdate. The dic* builders turn the
 * same files into dic/item trees, resolving refs with praseRefCatalog and praseRefModule.
 */
package ctd.service.configure;

import ctd.account.UserRoleToken;
import ctd.account.organ.Organ;
import ctd.account.organ.OrganController;
import ctd.app.Application;
import ctd.app.ApplicationController;
import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.WatchHelper;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.DictionaryController;
import ctd.domain.DomainBean;
import ctd.domain.DomainUtil;
import ctd.resource.ResourceCenter;
import ctd.service.configure.dictionary.ConfigDictionary;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.util.AppContextHolder;
import ctd.util.FileFinder;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Implements Service, so every request enters through execute. Apart from the static index cache,
 * all state is held in instance fields that name dictionaries and can be replaced through the
 * setters.
 */
public class ApplicationConfig implements Service {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationConfig.class);

    /**
     * File suffix for application definitions. Every id-to-path conversion in this class replaces
     * dots with slashes and then appends this suffix, so 'dom.crm.Crm' becomes 'dom/crm/Crm.app'.
     */
    private static final String POSTFIX = ".app";
    /**
     * An icon class is kept only when iconPath + iconCls + iconPostfix loads from the class path.
     * Otherwise defaultIconCls is used, so with an icon 'M1' the file tried is
     * app/desktop/images/icons/M1.gif.
     */
    private static String defaultIconCls = "E01";
    private static String iconPath = "app/desktop/images/icons/";
    private static String iconPostfix = ".gif";
    /**
     * Static cache shared by every instance and call. saveApp stores the entryName text of the
     * index-type app under key 'index' the first time it handles an app. Later calls reuse that
     * value, and nothing in this class refreshes or removes it.
     */
    private static final Map<String, Object> index = new HashMap<String, Object>();

    /**
     * Dictionary ids reloaded and broadcast by reload. cataTypeDic and appTypeDic provide display
     * text for types in loadApps. Each id can be replaced through its setter.
     */
    private String applist = "platform.reg.dictionary.applist";
    private String app4refmod = "platform.reg.dictionary.app4RefMod";
    private String app4refcata = "platform.reg.dictionary.applist4RefCata";
    private String cataTypeDic = "platform.reg.dictionary.catalogType";
    private String appTypeDic = "platform.reg.dictionary.appType";

    /**
     * Apps whose type attribute equals this value are skipped by dic4Unit, dic4RefCata, dic4RefMod
     * and processApps, and therefore also by dic and dic4All. dic4config still lists them.
     */
    private static final String TYPE = "3";

    /**
     * Dispatches on the cmd entry of req. A missing or empty cmd answers 401 with CMDMissing. An
     * unknown cmd returns without writing anything to res, so the caller receives res exactly as
     * it was passed in.
     */
    @SuppressWarnings("unchecked")
    public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
        String cmd = (String) req.get("cmd");
        if (StringUtils.isEmpty(cmd)) {
            res.put("code", 401);
            res.put("msg", "CMDMissing");
            return;
        }
        if (cmd.equals("loadAllModules")) {
            loadAllModules(req, res, ctx);
            return;
        } else if (cmd.equals("loadApps")) {
            loadApps(req, res, ctx);
            return;
        } else if (cmd.equals("loadArgs")) {
            loadArgsAndActions(req, res, ctx);
            return;
        } else if (cmd.equals("saveModule")) {
            saveModule(req, res, ctx);
            return;
        } else if (cmd.equals("saveApp")) {
            saveApp(req, res, ctx);
            return;
        } else if (cmd.equals("remove")) {
            remove(req, res, ctx);
            return;
        }
    }

    /**
     * Adds, updates or links modules inside the app file named by body appId. The target node is
     * looked up first from parentId, then as a catagory carrying body ref, and finally falls back
     * to the application root. When isCustom is true, one module is edited from body fields. When
     * it is false, a comma-separated list of module refs is attached. The response body is the
     * list ms with one record per module that the client should show.
     */
    public void saveModule(Map<String, Object> req, Map<String, Object> res, Context ctx) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = (HashMap<String, Object>) req.get("body");
        if (map == null) {
            setCode(res, 403, "NoSaveDataFound", null);
            return;
        }
        String domain = (String) req.get("domain");
        // body must contain isCustom and appId. Unboxing a missing isCustom, or calling replaceAll
        // on a missing appId, throws before any file is read.
        boolean isCustom = (Boolean) map.get("isCustom");

        String appId = (String) map.get("appId");
        String path = appId.replaceAll("\\.", "/") + POSTFIX;
        Document define = null;
        String fileName = null;
        try {
            // fileName is kept so that reload writes the edited document back to the same file.
            // Spring's Resource.getFile throws when the resource is not a plain file, and the
            // catch turns that, like any load or parse failure, into a 403 answer.
            Resource r = ResourceCenter.load("classpath:", path, false);
            fileName = r.getFile().getPath();
            define = XMLHelper.getDocument(r.getInputStream());
        } catch (Exception e) {
            setCode(res, 403, path + "文件不存在,请重新配置", null);
            return;
        }
        Element root = define.getRootElement();
        String parentId = (String) map.get("parentId");
        // Searches the whole document for any element whose id matches the value S.substringAfter
        // extracts from parentId. The element name is not checked, so either a catagory or the
        // application root can match.
        Element app = (Element) root.selectSingleNode("//*[@id='" + S.substringAfter(parentId, "/") + "']");
        if (app == null) {
            String ref = (String) map.get("ref");
            if (!S.isEmpty(ref)) {
                app = (Element) root.selectSingleNode("catagory[@ref='" + ref + "']");
            }
            if (app == null) {
                app = root;
            }
        }
        // When the target node is a catagory that refers to another app's catalog, the code first
        // replaces it with a local copy so that the edit cannot reach the other file. The copy
        // keeps the local id and name, or takes the referenced ones when those are empty. It holds
        // one module per referenced module, each with ref set to ref + '/' + module id. addElement
        // appends the copy as the last child of root, so the catalog moves to the end of the file.
        String ref = app.attributeValue("ref");
        if (!S.isEmpty(ref)) {
            try {
                String refPath = S.substringBefore(ref, "/").replaceAll("\\.", "/") + POSTFIX;
                Resource r = ResourceCenter.load("classpath:", refPath, false);
                Element cRoot = XMLHelper.getDocument(r.getInputStream()).getRootElement();
                String refCataId = S.substringAfter(ref, "/");
                Element refCata = (Element) cRoot.selectSingleNode("catagory[@id='" + refCataId + "']");
                // If the referenced catalog does not exist, refCata is null. The exception that
                // follows ends in the same 403 answer, and the document is left unsaved.
                List<Element> modules = refCata.elements("module");
                Element newCata = root.addElement("catagory");
                String id = app.attributeValue("id");
                String name = app.attributeValue("name");
                newCata.addAttribute("id", S.isEmpty(id) ? refCata.attributeValue("id") : id).addAttribute("name", S.isEmpty(name) ? refCata.attributeValue("name") : name);
                for (Element module : modules) {
                    newCata.addElement("module").addAttribute("id", module.attributeValue("id")).addAttribute("ref", ref + "/" + module.attributeValue("id"));
                }
                root.remove(app);
                app = newCata;
            } catch (Exception e) {
                setCode(res, 403, path + "文件不存在,请重新配置", null);
                return;
            }
        }
        // op is read only in the custom branch, and only the value 'create' triggers the duplicate
        // check. Any other value, including null, updates the module in place.
        String op = (String) map.get("op");
        List<Map<String, Object>> ms = new ArrayList<Map<String, Object>>();
        if (isCustom) {
            String id = ((String) map.get("id")).trim();
            // The duplicate check searches every module in this file, not only the target node.
            // When the id is taken, the answer is 703 with the submitted body returned unchanged.
            if (op.equals("create") && root.selectSingleNode("//module[@id='" + id + "']") != null) {
                setCode(res, 703, "标识符已存在，请重新输入", map);
                return;
            }

            Element module = null;
            Boolean isRef = (Boolean) map.get("isRef");
            // The isRef path only renames an existing ref module, matched by its ref attribute, by
            // setting its id, name and iconCls. It never creates a module, so when nothing matches
            // the document is unchanged, yet refData is still put into the response. isRef must be
            // present, since a null Boolean fails when unboxed.
            if (isRef) {
                String moduleRef = (String) map.get("moduleRef");
                if (S.isEmpty(moduleRef)) {
                    // Without moduleRef the reference is rebuilt from body ref and the module id.
                    // For example, ref 'dom.crm.Crm/C1' and id 'M1' give 'dom.crm.Crm/C1/M1'.
                    moduleRef = (String) map.get("ref") + "/" + id;
                }
                if (!S.isEmpty(moduleRef)) {
                    module = (Element) app.selectSingleNode("module[@ref='" + moduleRef + "']");
                    if (module != null) {
                        module.addAttribute("id", id).addAttribute("name", ((String) map.get("title")).trim()).addAttribute("iconCls",
                                ifNullString(map.get("iconCls")).trim());
                    }
                    map.put("refData", moduleRef);
                }
            } else {
                // In the non-ref path the module is looked up by id among the direct children of
                // the target node. If none is found a new module is appended, and then its
                // attributes are overwritten from the body. title, script and iconCls must be
                // present, because each is trimmed without a null check.
                module = (Element) app.selectSingleNode("module[@id='" + id + "']");
                if (module == null) {
                    module = app.addElement("module");
                }
                module.addAttribute("id", id).addAttribute("name", ((String) map.get("title")).trim()).addAttribute("script", ((String) map.get("script")).trim())
                        .addAttribute("iconCls", ((String) map.get("iconCls")).trim());
                // Every child element is removed before args and actions are written again. The
                // body must therefore carry the full lists, because leaving out args or actions
                // deletes the existing ones.
                List<Element> els = module.elements();
                for (Element e : els) {
                    module.remove(e);
                }
                List<HashMap<String, Object>> args = (List<HashMap<String, Object>>) map.get("args");
                List<HashMap<String, Object>> actions = (List<HashMap<String, Object>>) map.get("actions");
                if (args != null) {
                    Element as = module.addElement("properties");
                    for (HashMap<String, Object> m : args) {
                        // Each arg becomes a p element whose name is the trimmed name and whose
                        // text is stored as CDATA. A missing text is written as an empty CDATA
                        // section through ifNullString.
                        as.addElement("p").addAttribute("name", ((String) m.get("name")).trim()).addCDATA(ifNullString(m.get("text")).trim());
                    }
                }
                if (actions != null) {
                    for (HashMap<String, Object> m : actions) {
                        // Actions are appended in list order. id is required, while a missing name
                        // or iconCls becomes an empty attribute.
                        module.addElement("action").addAttribute("id", ((String) m.get("id")).trim())
                                .addAttribute("name", ifNullString(m.get("name")).trim()).addAttribute("iconCls", ifNullString(m.get("iconCls")).trim());
                    }
                }

            }
            // The same body map is returned as the only entry of ms, now with fullId (parentId +
            // '/' + id) and target 'module' so the client can place the node.
            map.put("fullId", parentId + "/" + id);
            map.put("target", "module");
            ms.add(map);
        } else {
            // refModules must be present; it holds refs of the form appId/moduleId or
            // appId/catalogId/moduleId. A ref that already exists in the target node as a module
            // ref is skipped and produces no record.
            String refModules = (String) map.get("refModules");
            String[] modules = refModules.split(",");
            for (String moduleId : modules) {
                Element m = (Element) app.selectSingleNode("module[@ref='" + moduleId + "']");
                if (m == null) {
                    Map<String, Object> refMap = new HashMap<String, Object>();
                    // The ref module is appended before its source is checked. A ref whose source
                    // cannot be read is therefore still saved into the document, but it
                    // contributes no record to the response.
                    app.addElement("module").addAttribute("ref", moduleId);
                    String[] ids = moduleId.split("/");
                    String aId = ids[0];
                    Element refMod = null;
                    try {
                        Resource r = ResourceCenter.load("classpath:", aId.replaceAll("\\.", "/") + POSTFIX, false);
                        Element defineRoot = XMLHelper.getDocument(r.getInputStream()).getRootElement();
                        // Two parts name a module directly under the source app's root. Otherwise
                        // the second and third parts name the catalog and the module, so
                        // 'dom.crm.Crm/C1/M1' splits into ['dom.crm.Crm', 'C1', 'M1']. A ref with
                        // no slash fails on ids[1] inside the try and is skipped.
                        if (ids.length == 2) {
                            refMod = (Element) defineRoot.selectSingleNode("module[@id='" + ids[1] + "']");
                            refMap.put("fullId", parentId + "/" + ids[1]);
                        } else {
                            Element c = (Element) defineRoot.selectSingleNode("catagory[@id='" + ids[1] + "']");
                            refMod = (Element) c.selectSingleNode("module[@id='" + ids[2] + "']");
                            refMap.put("fullId", parentId + "/" + ids[2]);
                        }
                    } catch (Exception e) {
                        continue;
                    }

                    if (refMod != null) {
                        String iconCls = refMod.attributeValue("iconCls");
                        // The icon falls back first to the module id and then to defaultIconCls
                        // when no icon file with that name loads.
                        try {
                            iconCls = S.isEmpty(iconCls) ? refMod.attributeValue("id") : iconCls;
                            ResourceCenter.load("classpath:", iconPath + iconCls + iconPostfix);
                        } catch (Exception e) {
                            iconCls = defaultIconCls;
                        }
                        refMap.put("id", S.substringAfterLast(moduleId, "/"));
                        refMap.put("title", refMod.attributeValue("name"));
                        refMap.put("script", refMod.attributeValue("script"));
                        refMap.put("iconCls", iconCls);
                        refMap.put("target", "module");
                        refMap.put("refData", moduleId);
                        ms.add(refMap);
                    }

                }
            }
        }

        // Writes the file and refreshes dictionaries and applications. It then announces the root
        // id of the edited file so that listeners can reload that application.
        reload(define, fileName, domain);
        WatchHelper.send("applicationUpdate", define.getRootElement().attributeValue("id"), 0);
        setCode(res, 200, "success", ms);
    }

    /**
     * Creates or updates either an application (target 'app', stored in its own file) or a
     * catagory inside a parent app (when parentId is given). Existence is checked against the
     * define document of the domain's Applist4config dictionary, not against the files. For apps,
     * the properties are rewritten and, on update, the tree is reshaped to match the type. For
     * catalogs with refData, a ref is stored and attributes equal to the source's are dropped. The
     * body is returned with fullId and childCount.
     */
    public void saveApp(Map<String, Object> req, Map<String, Object> res, Context ctx) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = (HashMap<String, Object>) req.get("body");
        if (map == null) {
            setCode(res, 403, "NoSaveDataFound", null);
            return;
        }
        String domain = (String) req.get("domain");
        Document define = null;
        try {
            // The dictionary id is domain + ConfigDicConstants.Applist4config. If the lookup
            // throws ControllerException, the answer is 403 and nothing is written.
            ConfigDictionary dic = (ConfigDictionary) DictionaryController.instance().get(domain + ConfigDicConstants.Applist4config);
            define = dic.getDefineDoc();
        } catch (ControllerException e) {
            setCode(res, 403, "字典applist4config不存在,请重新配置", null);
            return;
        }
        Element root = define.getRootElement();
        String id = ((String) map.get("id")).trim();
        String cId = id;
        String target = (String) map.get("target");
        String op = (String) map.get("op");
        String ref = (String) map.get("refData");
        String parentId = (String) map.get("parentId");
        // For a new app with id 'Crm' in domain 'dom', fullId is 'dom.crm.Crm': the lower-cased id
        // serves as the folder and the original id as the file name. For a catalog, fullId is
        // parentId + '/' + id.
        String fullId = domain + "." + id.toLowerCase() + "." + id;
        if (target.equals("catagory")) {
            fullId = parentId + "/" + id;
        }
        // On update, the client's fullId replaces id. Any id containing a dot is then split with
        // S.substringBeforeLast and S.substringAfterLast around its last dot, the second part is
        // upper-cased, and the joined result becomes both id and fullId.
        if ("update".equals(op)) {
            id = (String) map.get("fullId");
        }
        if (id.contains(".")) {
            String _s1 = S.substringBeforeLast(id, ".");
            String _s2 = S.substringAfterLast(id, ".");
            id = _s1 + "." + _s2.toUpperCase();
            fullId = id;
        }       
        // The dictionary lookup is skipped when id equals S.substringAfter(ref, "/"). In that case
        // app stays null, and the catalog is later found or created in the parent file.
        String xpath = "//item[@key='" + fullId + "']";
        if (!S.isEmpty(ref)) {
            if (id.equals(S.substringAfter(ref, "/"))) {
                xpath = null;
            }
        }
        Element app = null;
        if (!S.isEmpty(xpath)) {
            app = (Element) root.selectSingleNode(xpath);
            // Only create rejects an existing item, with 703. On update the dictionary item only
            // tells the code that the app exists: it is replaced further down by the parent
            // catagory or by the root of the app file.
            if ("create".equals(op) && app != null) {
                setCode(res, 703, "标识符已存在，请重新输入。", map);
                return;
            }
        }
        String type = (String) map.get("type");
        if ("app".equals(target)) {
            // The first app save caches the entryName of the item typed 'index'. Any failure is
            // swallowed and leaves the cache empty, so a later call tries again.
            if (!index.containsKey("index")) {
                Element indexEl = (Element) root.selectSingleNode("//item[@type='index']");
                if (indexEl != null) {
                    String key = indexEl.attributeValue("key");
                    try {
                        String indexPath = key.replaceAll("\\.", "/") + POSTFIX;
                        Resource r = ResourceCenter.load("classpath:", indexPath, false);
                        Element indexRoot = XMLHelper.getDocument(r.getInputStream()).getRootElement();
                        Element clone = (Element) indexRoot.selectSingleNode("properties/p[@name='entryName']");
                        index.put("index", clone.getText());
                    } catch (Exception e) {
                    }
                }
            }
            // Only one app may have type 'index'. If an item of that type already exists with a
            // key different from id, saving another app as index answers 703.
            Element el = (Element) root.selectSingleNode("//item[@type='" + type + "']");
            if ("index".equals(type) && el != null && !id.equals(el.attributeValue("key"))) {
                setCode(res, 703, "首页类型已存在，请重新选择类型。", map);
                return;
            }
        }
        Document doc = null;
        String fileName = null;
        // With parentId set, the edit takes place in the parent app's file. Create appends a new
        // catagory carrying id, while update finds the existing catagory by cId, the id as the
        // client sent it, or failing that by ref.
        if (parentId != null) {
            String path = null;
            try {
                path = (String) parentId.replaceAll("\\.", "/") + POSTFIX;
                Resource r = ResourceCenter.load("classpath:", path, false);
                fileName = r.getFile().getPath();
                doc = XMLHelper.getDocument(r.getInputStream());

            } catch (Exception e) {
                setCode(res, 403, path + "文件不存在,请重新配置", null);
                return;
            }
            Element parent = doc.getRootElement();
            if ("create".equals(op) && app == null) {
                app = parent.addElement("catagory");
                app.addAttribute("id", id);
            } else {
                app = (Element) parent.selectSingleNode("//catagory[@id='" + cId + "']");

                if (app == null) {
                    app = (Element) parent.selectSingleNode("//catagory[@ref='" + ref + "']");
                }

            }
        } else {
            // Without parentId the app has its own file under the domain's class path folder: the
            // folder is the lower-cased id and the file is id + POSTFIX. A dotted id, as on
            // update, takes its folder from S.substringBeforeLast with dots turned into slashes,
            // keeps only the S.substringAfterLast part as id, and writes that id back into the
            // body.
            String path = null;

            try {
                path = (String) ResourceCenter.getAbstractClassPath(domain + File.separator + id.toLowerCase());
              
                if(id.contains(".")){
            	   path = (String) ResourceCenter.getAbstractClassPath(S.substringBeforeLast(id, ".").replaceAll("\\.", "/") );     
                   id=S.substringAfterLast(id, ".");
                   map.put("id", id);
                }
                fileName = path + File.separator + id + POSTFIX;
            } catch (URISyntaxException e) {
                setCode(res, 403, path + "路径不存在,请重新配置", null);
                return;
            }

            // A new app gets a fresh document whose application root has id fullId. File.mkdir
            // creates only the last folder level, so the domain folder must already exist.
            if (app == null) {
                doc = XMLHelper.createDocument();
                new File(path).mkdir();
                app = doc.addElement("application");
                app.addAttribute("id", fullId);
            } else {
                try {
                    doc = XMLHelper.getDocument(new File(fileName));
                    app = doc.getRootElement();
                } catch (Exception e) {
                	LOGGER.info(e.getMessage());
                }
            }

        }
        // title is required. The name attribute is overwritten on every save.
        String title = ((String) map.get("title")).trim();
        app.addAttribute("name", title);

        // The type attribute is removed first and then written again only when it is not 'none',
        // so sending 'none' clears the element's type.
        Attribute att = app.attribute("type");
        if (att != null) {
            app.remove(app.attribute("type"));
        }
        if (!"none".equals(type)) {
            app.addAttribute("type", type);
        }
        // pageCount is added only when it is non-empty. An empty value leaves any existing
        // pageCount in place, except in the index/laytwo update branch below.
        String pageCount = (String) map.get("pageCount");
        if (!S.isEmpty(pageCount)) {
            app.addAttribute("pageCount", pageCount);
        }
        if ("app".equals(target)) {
            // The properties element is reused or created, and its p children are rebuilt from the
            // body's props list (p_key, p_value). Entries with an empty value are dropped, so
            // clearing a value deletes that property. props must be present.
            Element args = app.element("properties");
            if (args == null) {
                args = app.addElement("properties");
            }
            List<Element> els = args.elements("p");
            for (Element e : els) {
                args.remove(e);
            }
            @SuppressWarnings("unchecked")
            List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map.get("props");
            for (HashMap<String, Object> m : list) {
                String key = ((String) m.get("p_key")).trim();
                String text = ifNullString(m.get("p_value")).trim();
                if (!S.isEmpty(text)) {
                    args.addElement("p").addAttribute("name", key).addCDATA(text);
                }
            }
            // On update the layout is adjusted to the type. For types other than index and laytwo,
            // loose modules are moved into a new catagory with id id + '_CATA' and any entryName
            // is dropped. For index and laytwo, a single catagory is flattened back into the root
            // and pageCount is removed; an index app also gets the cached entryName when it has
            // none. For example, app 'Crm' with three root modules saved with another type gains
            // catagory 'Crm_CATA' holding those three.
            if ("update".equals(op)) {
                String entryName = (String) index.get("index");
                Element el = (Element) args.selectSingleNode("p[@name='entryName']");
                List<Element> catas = (List) app.selectNodes("//catagory");
                List<Element> modules = (List) app.selectNodes("//module");
                if (!"index".equals(type) && !"laytwo".equals(type)) {
                    if (catas.size() == 0 && modules.size() > 0) {
                        Element catalog = app.addElement("catagory").addAttribute("id", id + "_CATA").addAttribute("name", app.attributeValue("name"));
                        for (Element module : modules) {
                            catalog.add((Element) module.clone());
                            app.remove(module);
                        }
                    }
                    if (el != null) {
                        args.remove(el);
                    }
                } else {
                    if (catas.size() == 1) {
                        for (Element module : modules) {
                            app.add((Element) module.clone());
                        }
                        app.remove(catas.get(0));
                    }
                    if ("index".equals(type) && !S.isEmpty(entryName) && el == null) {
                        args.addElement("p").addAttribute("name", "entryName").addText(entryName);
                    }
                    Attribute pc = app.attribute("pageCount");
                    if (pc != null) {
                        app.remove(pc);
                    }
                }
            }
        } else if (!S.isEmpty(ref)) {
            // A ref catalog stores only what differs from its source. id and name are removed when
            // they equal the source's, and childCount reports the source's module count. Any
            // failure is swallowed, and childCount then defaults to 0.
            String appId = S.substringBefore(ref, "/");
            String cataId = S.substringAfter(ref, "/");
            try {
                Resource r = ResourceCenter.load("classpath:", appId.replaceAll("\\.", "/") + POSTFIX, false);
                Element appRoot = XMLHelper.getDocument(r.getInputStream()).getRootElement();
                Element ca = (Element) appRoot.selectSingleNode("//catagory[@id='" + cataId + "']");
                if (cataId.equals(id)) {
                    app.remove(app.attribute("id"));
                }
                if (ca.attributeValue("name").equals(title)) {
                    app.remove(app.attribute("name"));
                }
                app.addAttribute("ref", ref);
                map.put("childCount", ca.elements("module").size());
            } catch (Exception e) {
            }

        }
        // Persists the document and announces its root id. For a catalog edit, that is the id of
        // the parent app.
        reload(doc, fileName, domain);
        WatchHelper.send("applicationUpdate", doc.getRootElement().attributeValue("id"), 0);
        // The response carries the fullId computed above, not the one the client sent.
        map.put("fullId", fullId);
        if (!map.containsKey("childCount")) {
            map.put("childCount", 0);
        }
        setCode(res, 200, "success", map);
    }

    /**
     * Deletes either a whole app (target 'app') or a catagory or module. A catagory or module is
     * located by id, then by ref, then by a top-level catagory matching cataRef, and the answer is
     * 706 when none matches. Removing an app also deletes its entry from the installedApps section
     * of every .org file. A module on an index-type parent is refused with 702 while SYS_HomePage
     * rows still point at it.
     */
    public void remove(Map<String, Object> req, Map<String, Object> res, Context ctx) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = (HashMap<String, Object>) req.get("body");
        if (map == null) {
            setCode(res, 403, "NoSaveDataFound", null);
            return;
        }
        String domain = (String) req.get("domain");
        String fullId = (String) map.get("fullId");
        // The app file is derived from S.substringBefore(fullId, "/"), with dots turned into
        // slashes and POSTFIX appended. body must contain fullId.
        String ID = S.substringBefore(fullId, "/");
        String path = ID.replaceAll("\\.", "/") + POSTFIX;
        Document define = null;
        String fileName = null;
        File file = null;
        try {
            Resource r = ResourceCenter.load("classpath:", path, false);
            file = r.getFile();
            fileName = file.getPath();
            define = XMLHelper.getDocument(r.getInputStream());
        } catch (Exception e) {
            setCode(res, 403, path + "文件不存在,请重新配置", null);
            return;
        }
        Element root = define.getRootElement();
        String target = (String) map.get("target");
        String id = (String) map.get("id");
        Element el = root;
        if (!"app".equals(target)) {
            // Searches the whole document for an element named by target with the given id. target
            // must therefore be an element name such as catagory or module.
            el = (Element) root.selectSingleNode("//" + target + "[@id='" + id + "']");
            String ref = (String) map.get("ref");
            if (el == null && !S.isEmpty(ref)) {
                el = (Element) root.selectSingleNode("//" + target + "[@ref='" + ref + "']");
            }
        }
        if (el == null) {
            String refCata = (String) map.get("cataRef");
            if (!S.isEmpty(refCata)) {
                el = (Element) root.selectSingleNode("catagory[@ref='" + refCata + "']");
            }
            if (el == null) {
                setCode(res, 706, "node has been removed on server.", null);
                return;
            }
        }
        String ref = el.attributeValue("ref");
        // A module that belongs to a ref catalog exists only in the source app. The ref catalog is
        // therefore first expanded into a local catagory, keeping the local id and name or taking
        // the source's, with module refs of the form ref + '/' + id. el is then pointed at the
        // module with the requested id so that only that module is removed below.
        if (!S.isEmpty(ref) && el.getName().equals("catagory") && target.equals("module")) {
            try {
                String refPath = S.substringBefore(ref, "/").replaceAll("\\.", "/") + POSTFIX;
                Resource r = ResourceCenter.load("classpath:", refPath, false);
                Element cRoot = XMLHelper.getDocument(r.getInputStream()).getRootElement();
                String refCataId = S.substringAfter(ref, "/");
                Element c = (Element) cRoot.selectSingleNode("catagory[@id='" + refCataId + "']");
                List<Element> modules = (List) c.selectNodes("module");
                String oldId = el.attributeValue("id");
                String oldName = el.attributeValue("name");
                Element newCata = root.addElement("catagory").addAttribute("id", S.isEmpty(oldId) ? c.attributeValue("id") : oldId).addAttribute("name", S.isEmpty(oldName) ? c.attributeValue("name") : oldName);
                for (Element module : modules) {
                    newCata.addElement("module").addAttribute("id", module.attributeValue("id")).addAttribute("ref", ref + "/" + module.attributeValue("id"));
                }
                root.remove(el);
                el = (Element) newCata.selectSingleNode("//" + target + "[@id='" + id + "']");
            } catch (Exception e) {
            }
        }
        if ("app".equals(target)) {
            try {
                // The app id matched in .org files is rebuilt from path: slashes become dots
                // again, and S.substringBeforeLast(..., ".") is applied to the result.
                String appId = S.substringBeforeLast(path.replaceAll("/", "\\."), ".");
                // Every .org file under the class path that lists this app in installedApps is
                // rewritten without it. Any exception ends this sweep silently, and the file
                // deletion still goes ahead.
                List<File> organs = FileFinder.search(ResourceCenter.getAbstractClassPath(), ".org");
                for (File organ : organs) {
                    Document doc = XMLHelper.getDocument(organ);
                    Element organRoot = doc.getRootElement().element("installedApps");
                    if (organRoot != null) {
                        Element app = (Element) organRoot.selectSingleNode("//app[@id='" + appId + "']");
                        if (app != null) {
                            organRoot.remove(app);
                            XMLHelper.putDocument(organ, doc);
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Deletes the file and then its parent folder. File.delete does nothing on a folder
            // that still has files, so the folder remains when it holds other files. define is set
            // to null so that reload skips writing the deleted file but still refreshes
            // dictionaries.
            File dir = file.getParentFile();
            file.delete();
            dir.delete();

            define = null;
        } else {
            Element pel = el.getParent();
            if (pel == null) {
                setCode(res, 701, "parentNode missing.", null);
                return;
            }
            // pel.attributeValue returns "" when the parent has no type, so the home page check
            // below runs only for parents explicitly typed 'index'.
            String type = pel.attributeValue("type", "");

            if ("index".equals(type) && "module".equals(target)) {
                long totalCount = 0;
                try {
                    // Counts home page rows whose moduleId equals parent id + '/' + module id. If
                    // the query throws DataAccessException, the count stays 0 and removal goes
                    // ahead.
                    totalCount = TotalCountUtil.getTotalCount("SYS_HomePage", "moduleId", pel.attributeValue("id") + "/" + id);
                } catch (DataAccessException e) {
                }
                if (totalCount > 0) {
                    setCode(res, 702, "当前模块已经在首页中显示,不允许删除", null);
                    return;
                }
            }
            pel.remove(el);
        }
        reload(define, fileName, domain);
        // root was read before any removal, so its id is still available when the whole app file
        // has been deleted.
        WatchHelper.send("applicationUpdate", root.attributeValue("id"), 0);
        setCode(res, 200, "success", null);
    }

    /**
     * With target 'apps', lists every .app file under the domain folder as app records. Otherwise
     * lists the catagory children of the app named by req id. Each record has id, fullId, title,
     * childCount, type as a {key, text} map, and target, plus pageCount except for index types;
     * app records add props and ref catalogs add refData. domain defaults to AppContextHolder's
     * name and then to the config server name.
     */
    @SuppressWarnings("unchecked")
    public void loadApps(Map<String, Object> req, Map<String, Object> res, Context ctx) {
        List<Element> apps = new ArrayList<Element>();
        List<HashMap<String, Object>> ls = new ArrayList<HashMap<String, Object>>();
        String domain = (String) req.get("domain");
        if(S.isEmpty(domain)){
        	domain = AppContextHolder.getName();
        }
        if(S.isEmpty(domain)){
        	domain = AppContextHolder.getConfigServerName();
        }
        String tag = (String) req.get("target");
        if ("apps".equals(tag)) {
            try {
                Resource r = ResourceCenter.load("classpath:", domain, false);
                List<File> applist = FileFinder.search(r.getFile().getPath(), POSTFIX);
                for (File file : applist) {
                    Element app = XMLHelper.getDocument(file).getRootElement();
                    apps.add(app);
                }

            } catch (Exception e) {
                setCode(res, 403, domain + "文件不存在,请重新配置", null);
                return;
            }

        } else {
            // For catalog listing, req id must be an app id such as 'dom.crm.Crm', which is turned
            // into the path 'dom/crm/Crm.app'.
            String id = (String) req.get("id");
            String path = id.replaceAll("\\.", "/") + POSTFIX;
            try {
                Resource r = ResourceCenter.load("classpath:", path, false);
                Document doc = XMLHelper.getDocument(r.getInputStream());
                apps = (List<Element>) doc.getRootElement().elements("catagory");

            } catch (Exception e) {
                setCode(res, 701, "[" + id + "+]Node missing.", null);
                return;
            }
        }
        for (Element app : apps) {
            HashMap<String, Object> rec = new HashMap<String, Object>();
            String id = app.attributeValue("id");
            String fullId = app.attributeValue("id");
            String title = app.attributeValue("name");
            String type = app.attributeValue("type", "");
            String ref = app.attributeValue("ref", "");
            int childCount = 0;
            if ("apps".equals(tag)) {
                // App records show id shortened with S.substringAfterLast(id, ".") while fullId
                // keeps the whole id attribute. props maps each p name to its text.
                id = S.substringAfterLast(id, ".");
                List<Element> props = (List) (List<Element>) app.selectNodes("properties/p");
                Map<String, Object> map = new HashMap<String, Object>();
                for (Element e : props) {
                    map.put(e.attributeValue("name"), e.getText());
                }
                rec.put("props", map);
                // index and laytwo apps hold their modules directly and other types hold
                // catagories, so childCount counts whichever child kind the layout uses.
                if ("index".equals(type) || "laytwo".equals(type)) {
                    childCount = app.elements("module").size();
                } else {
                    childCount = app.elements("catagory").size();
                }
            } else {
                childCount = app.elements("module").size();
                // For a ref catalog, the module count comes from the source, and empty id, title
                // and type are filled from it. fullId is the parent app id + '/' + id, for example
                // 'dom.crm.Crm/C1'.
                if (!S.isEmpty(ref)) {
                    Element ca = praseRefCatalog(ref);
                    if (ca != null) {
                        childCount = ca.elements("module").size();
                        if (S.isEmpty(id)) {
                            id = ca.attributeValue("id");
                        }
                        if (S.isEmpty(title)) {
                            title = ca.attributeValue("name");
                        }
                        if (S.isEmpty(type)) {
                            type = ca.attributeValue("type", "");
                        }
                    }
                    rec.put("refData", ref);
                }
                fullId = app.getParent().attributeValue("id") + "/" + id;
            }
            rec.put("childCount", childCount);
            rec.put("id", id);
            rec.put("fullId", fullId);
            rec.put("title", title);
            // A missing type is reported as 'none'. Its text comes from cataTypeDic for catagory
            // elements and from appTypeDic for everything else.
            if (S.isEmpty(type)) {
                type = "none";
            }
            Map<String, String> m = new HashMap<String, String>();
            m.put("key", type);
            if ("catagory".equals(app.getName())) {
                m.put("text", DictionaryController.instance().getDic(cataTypeDic).getText(type));
            } else {
                m.put("text", DictionaryController.instance().getDic(appTypeDic).getText(type));
            }
            if (!"index".equals(type)) {
                String pageCount = app.attributeValue("pageCount");
                rec.put("pageCount", pageCount);
            }
            rec.put("type", m);
            String target = app.getName();
            // 'application' elements are reported as target 'app', the same value saveApp and
            // remove check for.
            rec.put("target", "application".equals(target) ? "app" : target);
            ls.add(rec);
        }
        setCode(res, 200, "success", ls);
    }

    /**
     * Lists the modules of the node given by req id, either an app id or appId/catalogId. Ref
     * catalogs and ref modules are resolved to their sources. A ref module whose source cannot be
     * found is removed from the file, which is then saved. Each record has id, fullId = id + '/' +
     * module id, title, type, script, iconCls and target.
     */
    @SuppressWarnings("unchecked")
    public void loadAllModules(Map<String, Object> req, Map<String, Object> res, Context ctx) {
        List<HashMap<String, Object>> ls = new ArrayList<HashMap<String, Object>>();
       
        String domain = (String) req.get("domain");
        if(S.isEmpty(domain)){
        	domain = AppContextHolder.getName();
        }
        if(S.isEmpty(domain)){
        	domain = AppContextHolder.getConfigServerName();
        }
        String id = (String) req.get("id");
        String parentId = (String) req.get("parent");
        // req parent is required. When it contains a dot it is reduced with S.substringAfterLast.
        // If the result equals domain, the node is a top-level app and the whole id names the
        // file; otherwise appId names it.
        parentId = parentId.indexOf(".")>-1 ? S.substringAfterLast(parentId, ".") : parentId;
        String path = null;
        String appId = S.substringBefore(id, "/");
        if (!S.isEmpty(appId)) {
            path = appId.replaceAll("\\.", "/") + POSTFIX;
        }
        if(domain.equals(parentId)){
            path = id.replaceAll("\\.", "/") + POSTFIX;   	
        }
        try {
            Resource r = ResourceCenter.load("classpath:", path, false);
            Document define = XMLHelper.getDocument(r.getInputStream());
            Element defineRoot = define.getRootElement();
            // Uses the part after the slash when id has one, else id itself. Any element with that
            // id matches, including the application root.
            String ID = id.indexOf("/") > -1 ? S.substringAfter(id, "/") : id;
            Element c = (Element) defineRoot.selectSingleNode("//*[@id='" + ID + "']");
            String ref = (String) req.get("ref");
            if (c == null) {
                if (!S.isEmpty(ref)) {
                    c = (Element) defineRoot.selectSingleNode("//catagory[@ref='" + ref + "']");
                }
                if (c == null) {
                    setCode(res, 701, "[" + id + "+]Node missing.", null);
                    return;
                }
            }
            // A ref catalog is replaced by its source, so its modules are listed from the other
            // app. The answer is 701 when that source cannot be loaded.
            String cRef = c.attributeValue("ref", "");
            if (!S.isEmpty(cRef)) {
                c = praseRefCatalog(cRef);
                if (c == null) {
                    setCode(res, 701, "[" + id + "+]Node missing.", null);
                    return;
                }
            }
            List<Element> modules = (List<Element>) c.elements("module");
            boolean isChanged = false;
            for (Element m : modules) {
                HashMap<String, Object> rec = new HashMap<String, Object>();
                String mid = m.attributeValue("id");
                String mName = m.attributeValue("name");
                String type = m.attributeValue("type");
                String iconCls = m.attributeValue("iconCls");
                String mRef = m.attributeValue("ref");
                // A ref module takes empty id, name, type and iconCls from its source. m then
                // points at the source, so script and target also come from there.
                if (!S.isEmpty(mRef)) {
                    Element refMode = praseRefModule(mRef);
                    if (refMode == null) {
                        c.remove(m);
                        isChanged = true;
                        continue;
                    }
                    if (S.isEmpty(mid)) {
                        mid = refMode.attributeValue("id");
                    }
                    if (S.isEmpty(mName)) {
                        mName = refMode.attributeValue("name");
                    }
                    if (S.isEmpty(type)) {
                        type = refMode.attributeValue("type");
                    }
                    if (S.isEmpty(iconCls)) {
                        iconCls = refMode.attributeValue("iconCls");
                    }

                    m = refMode;
                    rec.put("refData", mRef);
                }
                try {
                    // Only FileNotFoundException selects the default icon. Any other load failure
                    // reaches the outer catch and turns the whole answer into 403.
                    iconCls = S.isEmpty(iconCls) ? m.attributeValue("id") : iconCls;
                    ResourceCenter.load("classpath:", iconPath + iconCls + iconPostfix);
                } catch (FileNotFoundException e) {
                    iconCls = defaultIconCls;
                }
                rec.put("id", mid);
                rec.put("fullId", id + "/" + mid);
                rec.put("title", mName);
                rec.put("type", type);
                rec.put("script", m.attributeValue("script"));
                rec.put("iconCls", iconCls);
                rec.put("target", m.getName());
                ls.add(rec);
            }
            // The file is rewritten, together with the full dictionary refresh, only when a dead
            // ref module was dropped.
            if (isChanged) {
                reload(define, r.getFile().getPath(), domain);
            }
        } catch (Exception e) {
            setCode(res, 403, path + "文件不存在,请重新配置", null);
            return;
        }

        setCode(res, 200, "success", ls);
    }

    /**
     * Returns a body with args (p name to text) and actions (action id to [name, iconCls]) for
     * module pkey in the app named by req parent. The module is first searched by id anywhere in
     * the file. Failing that, when cataId is given, it is searched within that catalog: through
     * moduleRef for a local catalog, or by id in the source of a ref catalog. If no module is
     * found, empty args and actions are still returned with 200.
     */
    @SuppressWarnings("unchecked")
    public void loadArgsAndActions(Map<String, Object> req, Map<String, Object> res, Context ctx) {
        String id = (String) req.get("pkey");
        String parentId = (String) req.get("parent");
        // parent may be an app id or appId/catalogId. Only the part S.substringBefore returns is
        // used to locate the file.
        parentId = parentId.indexOf("/") > -1 ? S.substringBefore(parentId, "/") : parentId;
        String path = parentId.replaceAll("\\.", "/") + POSTFIX;
        Document define = null;
        try {
            Resource r = ResourceCenter.load("classpath:", path, false);
            define = XMLHelper.getDocument(r.getInputStream());
        } catch (Exception e) {
            setCode(res, 403, path + "文件不存在,请重新配置", null);
            return;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        HashMap<String, Object> ag = new HashMap<String, Object>();
        // The LinkedHashMap keeps actions in document order. args is a plain HashMap, so property
        // order is not preserved.
        LinkedHashMap<String, Object[]> ac = new LinkedHashMap<String, Object[]>();
        map.put("args", ag);
        map.put("actions", ac);
        Element root = define.getRootElement();
        Element m = (Element) root.selectSingleNode("//module[@id='" + id + "']");

        String cataId = (String) req.get("cataId");
        if (m == null && !S.isEmpty(cataId)) {
            Element cata = (Element) root.selectSingleNode("//catagory[@id='" + S.substringAfter(cataId, "/") + "']");
            String cRef = (String) req.get("cataRef");

            // The answer is 701 only when a cataId was given and neither it nor cataRef finds a
            // catagory.
            if (cata == null && !S.isEmpty(cRef)) {
                cata = (Element) root.selectSingleNode("//catagory[@ref='" + cRef + "']");
            }
            if (cata == null) {
                setCode(res, 701, "[" + id + "+]Node missing.", null);
                return;
            }
            if (S.isEmpty(cRef)) {
                String ref = (String) req.get("moduleRef");
                if (!S.isEmpty(ref)) {
                    m = (Element) cata.selectSingleNode("module[@ref='" + ref + "']");
                }
            } else {
                cata = praseRefCatalog(cRef);
                if (cata != null) {
                    m = (Element) cata.selectSingleNode("module[@id='" + id + "']");
                }
            }

        }
        if (m != null) {
            String ref = m.attributeValue("ref", "");
            // A ref module is replaced by its source, so args and actions always come from the
            // element that actually holds them.
            if (!S.isEmpty(ref)) {
                m = praseRefModule(ref);
                if (m == null) {
                    setCode(res, 701, "[" + id + "+]Node missing.", null);
                    return;
                }
            }
            List<Element> args = (List) m.selectNodes("properties/p");
            for (Element e : args) {
                ag.put(e.attributeValue("name"), e.getText());
            }
            List<Element> actions = m.elements("action");
            for (Element e : actions) {
                ac.put(e.attributeValue("id"), new Object[] { e.attributeValue("name"), e.attributeValue("iconCls") });
            }

        }
        setCode(res, 200, "success", map);
    }

    /**
     * body is written only when it is non-null. Passing null leaves any body already in res
     * untouched.
     */
    protected void setCode(Map<String, Object> res, int code, String msg, Object body) {
        res.put("code", code);
        res.put("msg", msg);
        if (body != null) {
            res.put("body", body);
        }
    }

    /**
     * Writes define to fileName unless define is null. Write failures are only logged, and the
     * refresh still runs against what is on disk. Seven dictionaries are then reloaded and
     * announced with dictionaryUpdate in the same order: the domain-prefixed Applist,
     * Applist4config and Applist4unit, the injectable applist, app4refmod and app4refcata, and the
     * global Applist4index. Finally all applications are reloaded.
     */
    public void reload(Document define, String fileName, String domain) {
        try {
            if (define != null) {
                XMLHelper.putDocument(new File(fileName), define);
            }
        } catch (IOException e) {
            LOGGER.info(e.getMessage(),e);
        }
        DictionaryController.instance().reload(domain + ConfigDicConstants.Applist);
        DictionaryController.instance().reload(applist);
        DictionaryController.instance().reload(app4refmod);
        DictionaryController.instance().reload(app4refcata);
        DictionaryController.instance().reload(domain + ConfigDicConstants.Applist4config);
        DictionaryController.instance().reload(domain + ConfigDicConstants.Applist4unit);
        DictionaryController.instance().reload(ConfigDicConstants.Applist4index);
        WatchHelper.send("dictionaryUpdate", domain + ConfigDicConstants.Applist, 0);
        WatchHelper.send("dictionaryUpdate", applist, 0);
        WatchHelper.send("dictionaryUpdate", app4refmod, 0);
        WatchHelper.send("dictionaryUpdate", app4refcata, 0);
        WatchHelper.send("dictionaryUpdate", domain + ConfigDicConstants.Applist4config, 0);
        WatchHelper.send("dictionaryUpdate", domain + ConfigDicConstants.Applist4unit, 0);
        WatchHelper.send("dictionaryUpdate", ConfigDicConstants.Applist4index, 0);
        ApplicationController.instance().reloadAll();
    }

    /**
     * Builds a flat dic with one item per app file under the domain folder, carrying key, text,
     * type, iconCls and target 'app'. Apps of type TYPE are skipped. Index apps are moved to the
     * front, each one found later ahead of those found earlier. A missing folder that raises
     * FileNotFoundException yields an empty dic with no log entry.
     */
    @SuppressWarnings("unchecked")
    public Document dic4Unit(String domain) throws ControllerException {
        Document doc = XMLHelper.createDocument();
        Element root = doc.addElement("dic");
        try {
             Resource r = ResourceCenter.load("classpath:", domain, false);       
            List<File> files = FileFinder.search(r.getFile().getPath(), POSTFIX);
            List<Element> appElements = new ArrayList<Element>();
            for (File file : files) {
                Element appRoot = XMLHelper.getDocument(file).getRootElement();
                if ("index".equals(appRoot.attributeValue("type"))) {
                    appElements.add(0, appRoot);
                } else {
                    appElements.add(appRoot);
                }
            }
            for (Element defineRoot : appElements) {
       
                String type = defineRoot.attributeValue("type", "");
                if (TYPE.equals(type)) {
                    continue;
                }
                Element l1 = root.addElement("item");
                String key = defineRoot.attributeValue("id");
                l1.addAttribute("key", key);
                l1.addAttribute("text", defineRoot.attributeValue("name"));
                l1.addAttribute("type", type);
                l1.addAttribute("iconCls", "app");
                l1.addAttribute("target", "app");
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return doc;
    }
    /**
     * Builds the app, catalog, module and action tree for one domain. Apps listed in any .org file
     * except U01.org come first, in the order found and each only once, but only when
     * S.substringBefore(id, ".") equals domain. Remaining .app files follow. The status attribute
     * is set on the parsed elements only, and index apps are then moved to the front before
     * processApps writes the items.
     */
    @SuppressWarnings("unchecked")
    public Document dic(String domain) throws ControllerException {
        Document doc = XMLHelper.createDocument();
        Element root = doc.addElement("dic");
        try {
            String domainPath = ResourceCenter.getAbstractClassPath(domain);
            Map<String, Element> appRoots = new LinkedHashMap<String, Element>();
            List<File> organs = FileFinder.search(domainPath, ".org");
            for (File file : organs) {
            	if(file.getName().equals("U01.org")){
            		continue;
            	}
                Document organ = XMLHelper.getDocument(file);
                List<Element> applist = (List) (List<Element>) organ.selectNodes("//app");
                for (Element app : applist) {
                    String id = app.attributeValue("id");
                    // appRoots is keyed by app id, so an app installed in several organs is loaded
                    // once, and the later file scan adds only apps not yet present.
                    if (!domain.equals(S.substringBefore(id, ".")) || appRoots.containsKey(id)) {
                        continue;
                    }
                    try {
                        Resource r = ResourceCenter.load("classpath:", id.replaceAll("\\.", "/") + POSTFIX, false);
                        Element defineRoot = XMLHelper.getDocument(r.getInputStream()).getRootElement();
                        defineRoot.addAttribute("status", "true");
                        appRoots.put(id, defineRoot);
                    } catch (Exception e) {
                    	LOGGER.error(e.getMessage());
                    }
                }
            }

            List<File> apps = FileFinder.search(domainPath, POSTFIX);
            for (File file : apps) {
                Element appRoot = XMLHelper.getDocument(file).getRootElement();
                String id = appRoot.attributeValue("id");
                if (!appRoots.containsKey(id)) {
                    appRoot.addAttribute("status", "false");
                    appRoots.put(id, appRoot);
                }
            }
            List<Element> defineRoots = new ArrayList<Element>();
            for (Element el : appRoots.values()) {
                if ("index".equals(el.attributeValue("type"))) {
                    defineRoots.add(0, el);
                } else {
                    defineRoots.add(el);
                }
            }
            processApps(root, defineRoots, domain);
        } catch (Exception e) {
        	LOGGER.error(e.getMessage(), e);
        }
        return doc;
    }

    /**
     * Builds a two-level dic: one item per app, with index apps first, and one child per catagory
     * keyed appId/catalogId with parent set to the app id, for example 'dom.crm.Crm/C1'. Ref
     * catalogs take empty id, name and type from their source and keep the ref attribute. Unlike
     * the other builders, apps of type TYPE are included.
     */
    @SuppressWarnings("unchecked")
    public Document dic4config(String domain) throws ControllerException {
        Document doc = XMLHelper.createDocument();
        Element root = doc.addElement("dic");
        
        try {
          Resource r = ResourceCenter.load("classpath:", domain, false);         
            List<File> files = FileFinder.search(r.getFile().getPath(), POSTFIX);
            List<Element> appElements = new ArrayList<Element>();
            for (File file : files) {
                Element appRoot = XMLHelper.getDocument(file).getRootElement();
                if ("index".equals(appRoot.attributeValue("type"))) {
                    appElements.add(0, appRoot);
                } else {
                    appElements.add(appRoot);
                }
            }
            for (Element defineRoot : appElements) {
                String type = defineRoot.attributeValue("type", "");
                Element l1 = root.addElement("item");
                String key = defineRoot.attributeValue("id");
                l1.addAttribute("key", key);
                l1.addAttribute("text", defineRoot.attributeValue("name"));
                l1.addAttribute("type", type);
                l1.addAttribute("iconCls", "app");
                l1.addAttribute("target", "app");
                List<Element> catalogs = defineRoot.elements("catagory");
                for (Element catalog : catalogs) {

                    String cid = catalog.attributeValue("id");
                    String cName = catalog.attributeValue("name");
                    String cType = catalog.attributeValue("type");
                    String ref = catalog.attributeValue("ref");
                    Element l2 = l1.addElement("item");
                    l2.addAttribute("iconCls", "module");
                    l2.addAttribute("target", catalog.getName());
                    if (!S.isEmpty(ref)) {
                        Element ca = praseRefCatalog(ref);
                        if (ca != null) {
                            if (S.isEmpty(cid)) {
                                cid = ca.attributeValue("id");
                            }
                            if (S.isEmpty(cName)) {
                                cName = ca.attributeValue("name");
                            }
                            if (S.isEmpty(cType)) {
                                cType = ca.attributeValue("type");
                            }
                        }
                        l2.addAttribute("ref", ref);
                    }
                    if (!S.isEmpty(cType)) {
                        l2.addAttribute("type", cType);
                    }
                    l2.addAttribute("key", key + "/" + cid);
                    l2.addAttribute("parent", key);
                    l2.addAttribute("text", cName);
                }
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return doc;
    }

    /**
     * Produces the same tree shape as dic, but covers every domain and every .app file without
     * regard to installation. Index apps lead within each domain, and domains appear in
     * DomainUtil's key order.
     */
    public Document dic4All() {
        Document doc = XMLHelper.createDocument();
        Element root = doc.addElement("dic");
        try {
            Map<String, DomainBean> domains = DomainUtil.getAllDomains();
            for (String domain : domains.keySet()) {
                String domainPath = ResourceCenter.getAbstractClassPath(domain);
                List<File> apps = FileFinder.search(domainPath, POSTFIX);
                List<Element> defineRoots = new ArrayList<Element>();
                for (File file : apps) {
                    Element appRoot = XMLHelper.getDocument(file).getRootElement();
                    if ("index".equals(appRoot.attributeValue("type"))) {
                        defineRoots.add(0, appRoot);
                    } else {
                        defineRoots.add(appRoot);
                    }
                }
                processApps(root, defineRoots, domain);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return doc;
    }

    /**
     * Groups the apps authorised for the current user's organ under one item per domain, taken
     * with S.substringBefore(fullId, "."), with the domain name as text. Without a current token
     * the dic stays empty. Any exception is logged and returns the items built so far.
     */
    @SuppressWarnings("unchecked")
    public Document dic4Index() {
        Document doc = XMLHelper.createDocument();
        Element root = doc.addElement("dic");
        try {
            UserRoleToken token = UserRoleToken.getCurrent();
            if (token != null) {
                Map<String, DomainBean> domains = DomainUtil.getAllDomains();
                Organ organ = OrganController.instance().get(token.getOrganId());
                List<Application> apps = organ.findAuthorizedApps();
                for (Application app : apps) {
                    String fullId = app.getFullId();
                    String domain = S.substringBefore(fullId, ".");
                    // Looking up an existing item with the domain key keeps exactly one group per
                    // domain, however many of its apps are authorised.
                    Element l1 = (Element) root.selectSingleNode("//item[@key = '" + domain + "']");
                    if (l1 == null) {
                        l1 = root.addElement("item").addAttribute("key", domain).addAttribute("text", domains.get(domain).getDomainName());
                    }
                    l1.addElement("item").addAttribute("key", fullId).addAttribute("text", app.getName());
                }
            }
        } catch (Exception e) {
        	LOGGER.error(e.getMessage(), e);
        }
        return doc;
    }

    /**
     * Lists the catalogs that can be referenced, across every domain. Each app appears with leaf
     * 'false' and its domain, except apps of type TYPE. Each child is a local catagory that is
     * neither index-typed nor a ref, keyed appId/catalogId and with refId set to the catalog id.
     * Leaving out ref catalogs means a new ref always points at a catalog with its own modules.
     */
    @SuppressWarnings("unchecked")
    public Document dic4RefCata() {
        Document doc = XMLHelper.createDocument();
        Element root = doc.addElement("dic");
        try {
            for (String domain : DomainUtil.getAllDomains().keySet()) {
                String classPath = ResourceCenter.getAbstractClassPath(domain);
                List<File> apps = FileFinder.search(classPath, POSTFIX);
                for (File file : apps) {
                    Element defineRoot = XMLHelper.getDocument(file).getRootElement();
                    String type = defineRoot.attributeValue("type", "");
                    if (TYPE.equals(type)) {
                        continue;
                    }
                    Element l1 = root.addElement("item");
                    String key = defineRoot.attributeValue("id");
                    l1.addAttribute("key", key);
                    l1.addAttribute("text", defineRoot.attributeValue("name"));
                    l1.addAttribute("type", type);
                    l1.addAttribute("iconCls", "app");
                    l1.addAttribute("target", "app");
                    l1.addAttribute("leaf", "false");
                    l1.addAttribute("domain", domain);
                    List<Element> catalogs = defineRoot.elements("catagory");
                    for (Element catalog : catalogs) {
                        if (ConfigUtils.INDEX_TYPE.equals(catalog.attributeValue("type"))) {
                            continue;
                        }
                        String ref = catalog.attributeValue("ref");
                        if (S.isEmpty(ref)) {
                            Element l2 = l1.addElement("item");
                            String cId = catalog.attributeValue("id");
                            l2.addAttribute("iconCls", "module");
                            l2.addAttribute("target", catalog.getName());
                            l2.addAttribute("key", key + "/" + cId);
                            l2.addAttribute("refId", cId);
                            l2.addAttribute("text", catalog.attributeValue("name"));
                            l2.addAttribute("domain", domain);
                        }
                    }
                }
            }
        } catch (Exception e) {
        	LOGGER.error(e.getMessage(), e);
        }
        return doc;
    }

    /**
     * Lists the modules that can be referenced, across every domain, in three levels: app,
     * catalog, module. Only modules and catalogs without a ref are listed, and index-typed
     * catalogs are skipped. Module keys follow the ref forms that praseRefModule accepts:
     * appId/catalogId/moduleId under catalogs, and appId/moduleId for modules directly under the
     * app.
     */
    @SuppressWarnings("unchecked")
    public Document dic4RefMod() {
        Document doc = XMLHelper.createDocument();
        Element root = doc.addElement("dic");
        try {
            for (String domain : DomainUtil.getAllDomains().keySet()) {
                String classPath = ResourceCenter.getAbstractClassPath(domain);
                List<File> apps = FileFinder.search(classPath, POSTFIX);
                for (File file : apps) {
                    Element defineRoot = XMLHelper.getDocument(file).getRootElement();
                    String type = defineRoot.attributeValue("type", "");
                    if (TYPE.equals(type)) {
                        continue;
                    }
                    Element l1 = root.addElement("item");
                    String key = defineRoot.attributeValue("id");
                    l1.addAttribute("key", key);
                    l1.addAttribute("text", defineRoot.attributeValue("name"));
                    l1.addAttribute("type", type);
                    l1.addAttribute("iconCls", "app");
                    l1.addAttribute("target", "app");
                    l1.addAttribute("leaf", "false");
                    l1.addAttribute("domain", domain);
                    // laytwo apps, and apps with no catagory at all, skip the catalog level. Their
                    // root modules are listed straight under the app item by the loop after this
                    // block.
                    if (!"laytwo".equals(type) && defineRoot.selectSingleNode("catagory") != null) {
                        List<Element> catalogs = defineRoot.elements("catagory");
                        for (Element catalog : catalogs) {
                            String ref = catalog.attributeValue("ref");
                            if (ConfigUtils.INDEX_TYPE.equals(catalog.attributeValue("type")) || !S.isEmpty(ref)) {
                                continue;
                            }
                            Element l2 = l1.addElement("item");
                            String cId = catalog.attributeValue("id");
                            String cFullId = key + "/" + cId;
                            l2.addAttribute("key", cFullId);
                            l2.addAttribute("text", catalog.attributeValue("name"));
                            l2.addAttribute("iconCls", "app");
                            l2.addAttribute("target", catalog.getName());
                            l2.addAttribute("leaf", "false");
                            l2.addAttribute("domain", domain);
                            List<Element> modules = catalog.elements("module");
                            for (Element module : modules) {
                                String mRef = module.attributeValue("ref");
                                if (S.isEmpty(mRef)) {
                                    Element l3 = l2.addElement("item");
                                    String mId = module.attributeValue("id");
                                    String mFullId = cFullId + "/" + mId;
                                    l3.addAttribute("key", mFullId);
                                    l3.addAttribute("text", module.attributeValue("name"));
                                    l3.addAttribute("refId", mId);
                                    l3.addAttribute("iconCls", "module");
                                    l3.addAttribute("script", module.attributeValue("script"));
                                    l3.addAttribute("target", module.getName());
                                    l3.addAttribute("domain", domain);
                                }
                            }
                        }
                        // Apps that were listed by catalog do not go on to list root modules, so
                        // modules placed loose beside catalogs are not offered.
                        continue;
                    }
                    // apps without catalogs list their modules directly
                    List<Element> modules = defineRoot.elements("module");
                    for (Element module : modules) {
                        String mRef = module.attributeValue("ref");
                        if (S.isEmpty(mRef)) {
                            Element l3 = l1.addElement("item");
                            String mId = module.attributeValue("id");
                            String mFullId = key + "/" + mId;
                            l3.addAttribute("key", mFullId);
                            l3.addAttribute("text", module.attributeValue("name"));
                            l3.addAttribute("refId", mId);
                            l3.addAttribute("iconCls", "module");
                            l3.addAttribute("script", module.attributeValue("script"));
                            l3.addAttribute("target", module.getName());
                            l3.addAttribute("domain", domain);
                        }
                    }
                }
            }
        } catch (Exception e) {
        	LOGGER.error(e.getMessage(), e);
        }
        return doc;
    }

    /**
     * parse reference catalog
     * 
     * @param ref reference in the form appId/catalogId
     * @return the referenced catalog element, or null if it cannot be loaded
     */
    private Element praseRefCatalog(String ref) {
        // The app id has its dots turned into slashes and POSTFIX appended. The catalog is then
        // searched anywhere in the source document by id. Any load or parse failure returns null,
        // and callers then keep their local attributes.
        String appId = S.substringBefore(ref, "/");
        String cataId = S.substringAfter(ref, "/");
        try {
            Resource re = ResourceCenter.load("classpath:", appId.replaceAll("\\.", "/") + POSTFIX, false);
            Element defineRoot = XMLHelper.getDocument(re.getInputStream()).getRootElement();
            if (defineRoot == null) {
                return null;
            }
            return (Element) defineRoot.selectSingleNode("//catagory[@id = '" + cataId + "']");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * parse reference module
     * 
     * @param ref reference in the form appId/moduleId or appId/catalogId/moduleId
     * @return the referenced module element, or null if it cannot be loaded
     */
    private Element praseRefModule(String ref) {
        // Only the first and last parts of the ref are used. The module is searched by id across
        // the whole source document, so the catalog part of a three-part ref does not narrow the
        // search: 'dom.crm.Crm/C1/M1' and 'dom.crm.Crm/M1' both find the first module with id M1.
        // A ref with one part or more than three parts searches for an empty id.
        String[] nodes = ref.split("/");
        String appId = nodes[0];
        try {
            Resource r = ResourceCenter.load("classpath:", appId.replaceAll("\\.", "/") + POSTFIX, false);
            Element defineRoot = XMLHelper.getDocument(r.getInputStream()).getRootElement();
            if (defineRoot == null) {
                return null;
            }
            String moduleId = "";
            if (nodes.length == 2) {
                moduleId = nodes[1];
            }
            if (nodes.length == 3) {
                moduleId = nodes[2];
            }
            return (Element) defineRoot.selectSingleNode("//module[@id = '" + moduleId + "']");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * process module
     * 
     * @param modules
     * @param parent
     * @param parentId
     */
    @SuppressWarnings("unchecked")
    private void praseModule(List<Element> modules, Element parent, String parentId) {
        // Appends one item per module under parent, keyed 'module.' + parentId + '/' + mId, with
        // one child item per action keyed 'action.' + parentId + '/' + mId + '/' + actionId, for
        // example 'action.dom.crm.Crm/C1/M1/save'. A ref module takes empty id and name from its
        // source along with all of its actions. type is always taken from the local module.
        for (Element module : modules) {
            String mId = module.attributeValue("id");
            String mName = module.attributeValue("name");
            Element m = parent.addElement("item");
            // module
            m.addAttribute("iconCls", "module");
            List<Element> actions = module.elements("action");
            String ref = module.attributeValue("ref", "");
            if (!S.isEmpty(ref)) {
                Element md = praseRefModule(ref);
                if (md != null) {
                    if (S.isEmpty(mId)) {
                        mId = md.attributeValue("id");
                    }
                    if (S.isEmpty(mName)) {
                        mName = md.attributeValue("name");
                    }
                    actions = md.elements("action");
                }
            }
            m.addAttribute("text", mName);
            m.addAttribute("key", "module." + parentId + "/" + mId);
            String mType = module.attributeValue("type");
            if(StringUtils.isNotEmpty(mType)){
            	m.addAttribute("type", mType);
            }
            for (Element action : actions) {
                String actionId = action.attributeValue("id");
                // action
                Element ac = m.addElement("item");
                ac.addAttribute("actionId", actionId);
                ac.addAttribute("key", "action." + parentId + "/" + mId + "/" + actionId);
                ac.addAttribute("text", action.attributeValue("name"));
                ac.addAttribute("iconCls", "action");
            }
        }
    }

    /**
     * process apps
     * 
     * @param root
     * @param defineRoots
     * @param domain
     */
    @SuppressWarnings("unchecked")
    private void processApps(Element root, List<Element> defineRoots, String domain) {
        // Writes one item per app with key 'app.' + id and domainName, skipping apps of type TYPE.
        // A laytwo app with no catagory lists its modules directly under the app. Otherwise each
        // catagory becomes an item keyed 'catalog.' + appId + '/' + cId, whose modules come from
        // the local node or, for a ref, from the source catalog. Root modules of apps that are not
        // laytwo are not listed.
        for (Element app : defineRoots) {
            String type = app.attributeValue("type");
            if (TYPE.equals(type)) {
                continue;
            }
            String aId = app.attributeValue("id");
            // App
            Element l1 = root.addElement("item");
            l1.addAttribute("key", "app." + aId);
            l1.addAttribute("text", app.attributeValue("name"));
            l1.addAttribute("iconCls", "app");
            l1.addAttribute("type", type);
            // domain must be a key of DomainUtil.getAllDomains(), because getDomainName is called
            // on the looked-up bean. If it is not, the exception reaches the caller's catch and no
            // further apps are written.
            l1.addAttribute("domainName", DomainUtil.getAllDomains().get(domain).getDomainName());
            List<Element> catalogs = app.elements("catagory");
            if (catalogs.size() == 0 && "laytwo".equals(type)) {
                List<Element> modules = app.elements("module");
                praseModule(modules, l1, aId);
                continue;
            }
            // catagory
            for (Element catalog : catalogs) {
                String cId = catalog.attributeValue("id");
                // catagory
                Element c = l1.addElement("item");
                String cName = catalog.attributeValue("name");
                String cType = catalog.attributeValue("type");
                c.addAttribute("iconCls", "app");
                List<Element> modules = catalog.elements("module");
                // catagory 引用
                String ref = catalog.attributeValue("ref", "");
                if (!S.isEmpty(ref)) {
                    Element ca = praseRefCatalog(ref);
                    if (ca != null) {
                        if (S.isEmpty(cId)) {
                            cId = ca.attributeValue("id");
                        }
                        if (S.isEmpty(cName)) {
                            cName = ca.attributeValue("name");
                        }
                        if (S.isEmpty(cType)) {
                            cType = ca.attributeValue("type");
                        }
                        // For a ref catalog, both the module list and the keys written for those
                        // modules come from the source catalog. The keys still use the local app
                        // id aId, so they point into this app.
                        modules = (List<Element>) ca.elements("module");
                    }
                }
                if(!S.isEmpty(cType)){
                	c.addAttribute("type", cType);
                }
                c.addAttribute("text", cName);
                c.addAttribute("key", "catalog." + aId + "/" + cId);
                praseModule(modules, c, aId + "/" + cId);
            }
        }
    }

    /**
     * Turns a missing map value into "" so that callers can call trim on it. A non-null value must
     * be a String, or the cast throws ClassCastException.
     */
    private String ifNullString(Object o) {
        if (o == null) {
            return "";
        } else {
            return (String) o;
        }
    }

    /**
     * The setters replace dictionary ids on this instance only. They affect which dictionaries
     * reload refreshes and which type dictionaries loadApps reads.
     */
    public void setApplist(String applist) {
        this.applist = applist;
    }

    public void setApp4refmod(String app4refmod) {
        this.app4refmod = app4refmod;
    }

    public void setApp4refcata(String app4refcata) {
        this.app4refcata = app4refcata;
    }

    public void setCataTypeDic(String cataTypeDic) {
        this.cataTypeDic = cataTypeDic;
    }

    public void setAppTypeDic(String appTypeDic) {
        this.appTypeDic = appTypeDic;
    }

}
