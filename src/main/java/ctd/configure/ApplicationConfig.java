/*
 * Edits and reads the per-domain applications definition, a dom4j document obtained from
 * AppConfigController by domain. execute picks one handler from the request's "cmd"; each handler
 * fetches the document for req "domain", answers 403 when there is none, then queries or changes
 * app, catalog and module elements, module initArgs and actions, and the root's args. Every
 * handler that changes the document ends with reload, which either saves and resets the current
 * domain's controller or writes the document to its file and reloads two dictionaries. Results go
 * into res through setCode, and request values are quoted in XPath with
 * ManageUnitConfig.xpathLiteral.
 */
package ctd.configure;

import ctd.config.app.AppConfigController;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.Dictionaries;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.util.DomainUtil;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 应用、目录与模块配置服务
 *
 */
public class ApplicationConfig implements Service {

    /**
     * A missing or empty cmd gives 401 "CMDMissing"; a cmd matching no branch leaves res
     * untouched, with no response code set.
     */
    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
        String cmd = (String) req.get("cmd");
        if (StringUtils.isEmpty(cmd)) {
            res.put("x-response-code", 401);
            res.put("x-response-msg", "CMDMissing");
        } else if (cmd.equals("loadProps")) {
            loadProps(req, res, ctx);
        } else if (cmd.equals("loadAllModules")) {
            loadAllModules(req, res, ctx);
        } else if (cmd.equals("loadApps")) {
            loadApps(req, res, ctx);
        } else if (cmd.equals("loadArgs")) {
            loadArgsAndActions(req, res, ctx);
        } else if (cmd.equals("saveModule")) {
            saveModule(req, res, ctx);
        } else if (cmd.equals("saveApp")) {
            saveApp(req, res, ctx);
        } else if (cmd.equals("remove")) {
            remove(req, res, ctx);
        } else if (cmd.equals("saveProps")) {
            saveProps(req, res, ctx);
        }
    }

    /**
     * Expects a body map with id, op, parentId, title, script and iconCls (all non-null strings
     * except op for updates) and optional args and actions lists. For op "create" it answers 703
     * when any element anywhere in the document already has that id, not only a module.
     */
    public void saveModule(Map<String, Object> req, Map<String, Object> res, Context ctx) {
        HashMap<String, Object> map = (HashMap<String, Object>) req.get("body");
        if (map == null) {
            setCode(res, 403, "NoSaveDataFound", null);
            return;
        }
        String domain = (String) req.get("domain");
        Document define = getDefineDoc(domain);
        if(define == null){
            setCode(res, 403, domain + "/applications.xml文件不存在,请重新配置", null);
            return;
        }
        Element root = define.getRootElement();
        String id = ((String) map.get("id")).trim();

        String op = (String) map.get("op");
        if (op.equals("create")
                && root.selectSingleNode("//*[@id=" + ManageUnitConfig.xpathLiteral(id) + "]") != null) {
            setCode(res, 703, "标识符已存在，请重新输入", map);
            return;
        }
        String parentId = (String) map.get("parentId");
        // The parent is searched by id anywhere in the document, so it can be an app or a catalog.
        Element app = (Element) root.selectSingleNode("//*[@id=" + ManageUnitConfig.xpathLiteral(parentId)
                + "]");
        if (app == null) {
            setCode(res, 701, "parentNode missing.", null);
            return;
        }
        // Only the parent's direct module children are searched; finding one makes this an
        // in-place update of that module.
        Element module = (Element) app
                .selectSingleNode("module[@id=" + ManageUnitConfig.xpathLiteral(id) + "]");
        if (module == null) {
            module = app.addElement("module");
        }
        String title = ((String) map.get("title")).trim();
        module.addAttribute("id", id).addAttribute("title", title)
                .addAttribute("script", ((String) map.get("script")).trim())
                .addAttribute("iconCls", ((String) map.get("iconCls")).trim());
        // All existing children are dropped so the initArgs and actions below replace the old
        // ones; leaving args or actions out of the body removes them.
        List<Element> els = module.elements();
        for (Element e : els) {
            module.remove(e);
        }
        List<HashMap<String, Object>> args = (List<HashMap<String, Object>>) map
                .get("args");
        List<HashMap<String, Object>> actions = (List<HashMap<String, Object>>) map
                .get("actions");
        if (args != null) {
            Element as = module.addElement("initArgs");
            for (HashMap<String, Object> m : args) {

                // Example: arg {name:" a ", text:null} becomes <arg name="a"> with empty CDATA,
                // because ifNullString turns null into "" before trim.
                as.addElement("arg").addAttribute("name", ((String) m.get("name")).trim())
                        .addCDATA(ifNullString(m.get("text")).trim());
            }
        }
        if (actions != null) {
            for (HashMap<String, Object> m : actions) {

                // An action's id must be present; name and iconCls fall back to "".
                module.addElement("action")
                        .addAttribute("id", ((String) m.get("id")).trim())
                        .addAttribute("name", ifNullString(m.get("name")).trim())
                        .addAttribute("iconCls", ifNullString(m.get("iconCls"))
                                .trim());
            }
        }
        reload(define, domain);
        // The body is echoed back with target set to "module".
        map.put("target", module.getName());
        setCode(res, 200, "success", map);
    }

    /**
     * Maps null to "" so trim can follow; any other value must already be a String or the cast
     * fails.
     */
    private String ifNullString(Object o) {
        if(o == null){
            return "";
        }
        return (String)o;
    }



    /**
     * Replaces every arg under the root's args element (created when missing) with one arg per
     * {p_key, p_value} entry; other kinds of child under args stay. Duplicate p_key values become
     * duplicate arg elements, and loadProps then keeps the last one.
     */
    public void saveProps(Map<String, Object> req, Map<String, Object> res,
                          Context ctx) {
        List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) req
                .get("body");
        if (list == null) {
            setCode(res, 403, "NoSaveDataFound", null);
            return;
        }
        String domain = (String) req.get("domain");
        Document define = getDefineDoc(domain);
        if(define == null){
            setCode(res, 403, domain + "/applications.xml文件不存在,请重新配置", null);
            return;
        }
        Element root = define.getRootElement();
        Element args = root.element("args");
        if (args == null) {
            args = root.addElement("args");
        }

        List<Element> els = args.elements("arg");
        for (Element e : els) {
            args.remove(e);
        }

        for (HashMap<String, Object> m : list) {
            String id = ((String) m.get("p_key")).trim();
            String text = ifNullString(m.get("p_value")).trim();
            args.addElement("arg").addAttribute("id", id)
                    .addCDATA(text);
        }
        reload(define, domain);
        setCode(res, 200, "success", null);
    }

    /**
     * Finds the target element by both element name and id, so an app and a catalog may share an
     * id. For op "create" an existing match gives 703.
     */
    public void saveApp(Map<String, Object> req, Map<String, Object> res,
                        Context ctx) {
        HashMap<String, Object> map = (HashMap<String, Object>) req.get("body");
        if (map == null) {
            setCode(res, 403, "NoSaveDataFound", null);
            return;
        }
        String domain = (String) req.get("domain");
        Document define = getDefineDoc(domain);
        if(define == null){
            setCode(res, 403, domain + "/applications.xml文件不存在,请重新配置", null);
            return;
        }
        Element root = define.getRootElement();
        String id = ((String) map.get("id")).trim();
        String target = (String) map.get("target");
        String op = (String) map.get("op");
        Element app = (Element) root.selectSingleNode("//*[name()=" + ManageUnitConfig.xpathLiteral(target)
                + " and @id=" + ManageUnitConfig.xpathLiteral(id) + "]");
        if ("create".equals(op) && app != null) {
            setCode(res, 703, "标识符已存在，请重新输入。", map);
            return;
        }
        String type = (String) map.get("type");
        // At most one app may have type "index": with type "index" and target "app" the path is
        // //app[@type='index'], and a match other than the element being saved gives 703.
        if ("index".equals(type) && "app".equals(target)) {
            Element el = (Element) root.selectSingleNode("//" + target
                    + "[@type='" + type + "']");
            if (el != null && el != app) {
                setCode(res, 703, "首页类型已存在，请重新选择类型。", map);
                return;
            }
        }
        // A new element is added under the element whose id is parentId, which must exist, or
        // under the root when parentId is absent.
        if (app == null) {
            String parentId = (String) map.get("parentId");
            if (parentId != null) {
                Element parent = (Element) root
                        .selectSingleNode("//*[@id=" + ManageUnitConfig.xpathLiteral(parentId) + "]");
                app = parent.addElement(target);
            } else {
                app = root.addElement(target);
            }
        }
        String title = (String) map.get("title");
        app.addAttribute("id", id).addAttribute("title", title);
        // The old type attribute is removed first and only re-added when the new type is
        // non-empty, so saving an empty type clears it.
        Attribute att = app.attribute("type");
        if (att != null) {
            app.remove(app.attribute("type"));
        }
        if (!StringUtils.isEmpty(type)) {
            app.addAttribute("type", type);
        }
        reload(define, domain);
        setCode(res, 200, "success", map);
    }

    /**
     * Deletes the element matching both target name and id; 706 when it is already gone.
     */
    public void remove(Map<String, Object> req, Map<String, Object> res,
                       Context ctx) {
        HashMap<String, Object> map = (HashMap<String, Object>) req.get("body");
        if (map == null) {
            setCode(res, 403, "NoSaveDataFound", null);
            return;
        }
        String domain = (String) req.get("domain");
        Document define = getDefineDoc(domain);
        if(define == null){
            setCode(res, 403, domain + "/applications.xml文件不存在,请重新配置", null);
            return;
        }
        Element root = define.getRootElement();
        String target = (String) map.get("target");
        String id = (String) map.get("id");
        Element el = (Element) root.selectSingleNode("//*[name()=" + ManageUnitConfig.xpathLiteral(target) + " and @id="
                + ManageUnitConfig.xpathLiteral(id) + "]");
        if (el == null) {
            setCode(res, 706, "node has been removed on server.", null);
            return;
        }
        // An app or catalog that still has any child element is refused with 707.
        if (("app".equals(target) || "catalog".equals(target))
                && el.elements().size() > 0) {
            setCode(res, 707, "本应用包含模块信息,不允许删除", null);
            return;
        }
        Element pel = el.getParent();
        // The root element has no parent element, so a request that matches the root gets 701.
        if (pel == null) {
            setCode(res, 701, "parentNode missing.", null);
            return;
        }
        String type = pel.attributeValue("type", "");
        // A module under an index-type parent cannot be removed while SYS_HomePage has rows with
        // that moduleId; a DataAccessException leaves the count at 0, so removal goes ahead.
        if ("index".equals(type) && "module".equals(target)) {
            long totalCount = 0;
            try {
                totalCount = TotalCountUtil.getTotalCount("SYS_HomePage", "moduleId", id);
            } catch (DataAccessException e) {
            }
            if (totalCount > 0) {
                setCode(res, 702, "当前模块已经在首页中显示,不允许删除", null);
                return;
            }
        }

        pel.remove(el);
        reload(define, domain);
        setCode(res, 200, "success", null);
    }

    /**
     * With target "apps" it lists the root's app children; otherwise it lists the catalog children
     * of the element whose id is req "id". Each record's type is {key, text}, where text comes
     * from the "catalogType" or "appType" dictionary depending on the element's name; a missing
     * type gives key "".
     */
    public void loadApps(Map<String, Object> req, Map<String, Object> res,
                         Context ctx) {
        List<Element> apps = null;
        List<HashMap<String, Object>> ls = new ArrayList<HashMap<String, Object>>();
        String domain = (String) req.get("domain");
        Document define = getDefineDoc(domain);
        if(define == null){
            setCode(res, 403, domain + "/applications.xml文件不存在,请重新配置", null);
            return;
        }
        String tag = (String) req.get("target");
        if ("apps".equals(tag)) {
            Element c = define.getRootElement();
            apps = c.elements("app");
        } else {
            String id = (String) req.get("id");
            Element c = (Element) define.getRootElement().selectSingleNode(
                    "//*[@id=" + ManageUnitConfig.xpathLiteral(id) + "]");
            if (c == null) {
                setCode(res, 701, "[" + id + "+]Node missing.", null);
                return;
            }
            apps = c.elements("catalog");
        }
        for (Element app : apps) {
            HashMap<String, Object> rec = new HashMap<String, Object>();
            String id = app.attributeValue("id");
            rec.put("id", id);
            rec.put("title", app.attributeValue("title"));
            String type = app.attributeValue("type", "");
            Map<String, String> m = new HashMap<String, String>();
            m.put("key", type);
            if ("catalog".equals(app.getName())) {
                m.put("text",
                        Dictionaries.instance().getDic("catalogType")
                                .getText(type));
            } else {
                m.put("text",
                        Dictionaries.instance().getDic("appType")
                                .getText(type));
            }
            rec.put("type", m);
            rec.put("target", app.getName());
            ls.add(rec);
        }
        setCode(res, 200, "success", ls);
    }

    /**
     * Lists the direct module children of the element whose id is req "id". Example: module id
     * "m1" with no iconCls attribute is returned with iconCls "m1".
     */
    public void loadAllModules(Map<String, Object> req, Map<String, Object> res, Context ctx) {
        List<HashMap<String, Object>> ls = new ArrayList<HashMap<String, Object>>();
        String domain = (String) req.get("domain");
        Document define = getDefineDoc(domain);
        if(define == null){
            setCode(res, 403, domain + "/applications.xml文件不存在,请重新配置", null);
            return;
        }

        String id = (String) req.get("id");
        Element c = (Element) define.getRootElement().selectSingleNode(
                "//*[@id=" + ManageUnitConfig.xpathLiteral(id) + "]");
        if (c == null) {
            setCode(res, 701, "[" + id + "+]Node missing.", null);
            return;
        }
        List<Element> modules = c.elements("module");
        for(Element m : modules){
            HashMap<String, Object> rec = new HashMap<String, Object>();
            String mid = m.attributeValue("id");
            rec.put("id", mid);
            rec.put("title", m.attributeValue("title"));
            rec.put("type", m.attributeValue("type"));
            rec.put("script", m.attributeValue("script"));
            rec.put("iconCls", m.attributeValue("iconCls", mid));
            rec.put("target", m.getName());
            ls.add(rec);
        }
        setCode(res, 200, "success", ls);
    }

    /**
     * Returns the root's args/arg values as a map from id to text; duplicate ids keep the last one
     * in document order.
     */
    public void loadProps(Map<String, Object> req, Map<String, Object> res,
                          Context ctx) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        String domain = (String) req.get("domain");
        Document define = getDefineDoc(domain);
        if(define == null){
            setCode(res, 403, domain + "/applications.xml文件不存在,请重新配置", null);
            return;
        }
        List<Element> list = (List) define.getRootElement().selectNodes("args/arg");
        for (Element e : list) {
            map.put(e.attributeValue("id"), e.getText());
        }
        setCode(res, 200, "success", map);
    }

    /**
     * Looks up the first module anywhere with id req "pkey". When none matches it still answers
     * 200 with empty args and actions maps.
     */
    public void loadArgsAndActions(Map<String, Object> req,
                                   Map<String, Object> res, Context ctx) {
        String id = (String) req.get("pkey");
        String domain = (String) req.get("domain");
        Document define = getDefineDoc(domain);
        if(define == null){
            setCode(res, 403, domain + "/applications.xml文件不存在,请重新配置", null);
            return;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        HashMap<String, Object> ag = new HashMap<String, Object>();
        // A LinkedHashMap, so actions come back in document order, each as [name, iconCls]; args
        // use a plain HashMap and have no order.
        LinkedHashMap<String, Object[]> ac = new LinkedHashMap<String, Object[]>();
        map.put("args", ag);
        map.put("actions", ac);
        Element root = define.getRootElement();
        Element m = (Element) root.selectSingleNode("//module[@id=" + ManageUnitConfig.xpathLiteral(id)
                + "]");
        if (m != null) {
            List<Element> args = (List) m.selectNodes("initArgs/arg");
            for (Element e : args) {
                ag.put(e.attributeValue("name"), e.getText());
            }
            List<Element> actions = m.elements("action");
            for (Element e : actions) {
                ac.put(e.attributeValue("id"), new Object[]{
                        e.attributeValue("name"), e.attributeValue("iconCls")});
            }
        }
        setCode(res, 200, "success", map);
    }

    /**
     * A null body is not written, so any body already in res stays.
     */
    protected void setCode(Map<String, Object> res, int code, String msg,
                           Object body) {
        res.put("x-response-code", code);
        res.put("x-response-msg", msg);
        if (body != null) {
            res.put("body", body);
        }
    }

    /**
     * For the current domain the controller saves its own file and resets, and define is not used;
     * for another domain define is written to the file named by its root's "filename" attribute
     * and the domain-qualified "applist4config" and "applist" dictionaries are reloaded.
     */
    public void reload(Document define, String domain) {
        if (DomainUtil.isCurrentDomain(domain)) {
            AppConfigController.instance().saveCtrlFile();
            AppConfigController.instance().reset();
        } else {
            String filename = define.getRootElement().attributeValue("filename");
            XMLHelper.putDocument(new File(filename), define);
            Dictionaries.instance().reload(
                    DomainUtil.getIdWithDomain("applist4config", domain));
            Dictionaries.instance().reload(
                    DomainUtil.getIdWithDomain("applist", domain));
        }
    }

    /**
     * The domain comes from the context value "$fromDomain", or "" when it is unset; dic4config
     * resolves it the same way.
     */
    public Document dic() {
        Object od = ContextUtils.get("$fromDomain");
        String domain = od != null ? (String) od : "";
        Document doc = AppConfigController.instance().convertToDictionaryXML(domain);
        return doc;
    }

    public Document dic4config() {
        Object od = ContextUtils.get("$fromDomain");
        String domain = od != null ? (String) od : "";
        return AppConfigController.instance()
                .convertToDictionary4Config(domain);
    }

    /**
     * Callers treat a null result as a missing applications.xml and answer 403.
     */
    private Document getDefineDoc(String domain) {
        return AppConfigController.instance().getDefineDocByDomain(domain);
    }
}
