/*
 * Handles administrative requests for organizations and their offices: validating and saving
 * records, deactivating them, and searching the office dictionary. execute dispatches on the "op"
 * request key. A save validates the record, rewrites matching nodes in each domain's ".org" XML
 * files on update, and then hands persistence to SimpleSave. A deactivation first scans those XML
 * files and counts active children, offices and staff, then runs an HQL update on the session held
 * in the context. Both paths reload the cached dictionaries, broadcast a "dictionaryUpdate" notice
 * and publish through a "platformDataPub" bean when one is registered, reporting outcomes as
 * "code" and "msg" entries in the response map.
 */
package ctd.service.configure;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import ctd.bshiip.PlatformDataPubInterface;
import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.WatchHelper;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.domain.DomainBean;
import ctd.domain.DomainUtil;
import ctd.resource.ResourceCenter;
import ctd.schema.SchemaController;
import ctd.service.configure.dictionary.OfficeDictionary;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.service.dao.SimpleSave;
import ctd.util.AppContextHolder;
import ctd.util.FileFinder;
import ctd.util.PyConverter;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.hibernate.Query;
import org.hibernate.Session;
import org.jaxen.SimpleVariableContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrganizationService extends DBService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationService.class);

    /**
     * Turns on the transactionSupport flag inherited from DBService for this service.
     */
    public OrganizationService() {
        transactionSupport = true;
    }

    /**
     * Entity names of the two managed schemas. doSave compares the short schema id against these
     * literals, while doLogoff and checkOrganiz compare the resolved entity name.
     */
    public static final String OrganEntryName = "SYS_Organization";
    public static final String OfficeEntryName = "SYS_Office";

    /**
     * An op other than update, create, logoff or searchFromDictionary falls through and leaves res
     * untouched.
     */
    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
        //判断操作类型
        String cmd = (String) req.get("op");
        // A missing or empty op yields code 401 and stops before any dispatch.
        if (StringUtils.isEmpty(cmd)) {
            int code = 401;
            String msg = "op missing";
            res.put("code", code);
            res.put("msg", msg);
            return;
        }
        if("update".equals(cmd) || "create".equals(cmd)){
            doSave(req,res,ctx);
        }
        else if("logoff".equals(cmd)){
            doLogoff(req,res,ctx);
        }
        else if("searchFromDictionary".equals(cmd)){
            doSearchFromDictionary(req,res,ctx);
        }
    }

    /**
     * Validates and persists creates and updates. Every rejection writes a code/msg pair and
     * returns before SimpleSave runs, so nothing is stored on failure.
     */
    public void doSave(Map<String, Object> req,Map<String, Object> res,Context ctx) throws ServiceException
    {
        String schemaId = (String)req.get("schema");
        // Only the part after the last dot is compared below, e.g. "SYS_Office" from
        // "a.b.SYS_Office".
        schemaId = S.substringAfterLast(schemaId, ".");
        if(StringUtils.isEmpty(schemaId)){
            int code = 401;
            String msg = "SchemaIdMissed";
            res.put("code", code);
            res.put("msg", msg);
            return;
        }
        // The body must be a HashMap, because of the cast.
        HashMap<String,Object> rec = (HashMap<String,Object>)req.get("body");
        if(null == rec){
            int code = 403;
            String msg = "NoSaveDataFound";
            res.put("code", code);
            res.put("msg", msg);
            return;
        }
        String op = (String)req.get("op");
        // 组织机构代码
        String field = "organizCode";
        long totalCount = 0;
        // 创建时有效性验证
        if("create".equals(op)){

            // An office needs its owning organization. When parentId is blank it defaults to that
            // organization code, so a top-level office hangs directly under its organization.
            if("SYS_Office".equals(schemaId)){
                String organizCode = (String)rec.get(field);
                if(S.isEmpty(organizCode)) {
                    res.put("code", 500);
                    res.put("msg", "所属机构不能为空");
                    return;
                }
                if(S.isEmpty((String)rec.get("parentId"))) {
                    rec.put("parentId", organizCode);
                }
                field = "officeCode";

                // 校验机构代码是否与科室代码重复
                totalCount = TotalCountUtil.getTotalCount(OrganEntryName, "organizCode", (String)rec.get(field), ctx);
                if(totalCount > 0){
                    int code = 550;
                    String msg = "科室编号与机构编号相同了,请修改";
                    res.put("code", code);
                    res.put("msg", msg);
                    return;
                }
            }

            // 组织机构代码是必输项目
            String unitId= (String)rec.get(field);
            if(!StringUtils.isEmpty(unitId)){
                // Organization codes allow word characters and hyphens, and office codes also
                // allow dots. For example, "A-01" passes both patterns, but "A.01" passes only for
                // SYS_Office.
                String regex = "[\\w-]+";
                if("SYS_Office".equals(schemaId)){
                    regex  = "[\\w-.]+";
                }
                if(!unitId.matches(regex)){
                    int code = 405;
                    String msg = "编号只能由数字、字母、_、- 组成";
                    res.put("code", code);
                    res.put("msg", msg);
                    return;
                }
            }
            else {
                // An empty code is refused only for organizations; an office with an empty
                // officeCode still goes on to the duplicate check.
                if("organizCode".equals(field)) {
                    res.put("code", 500);
                    res.put("msg", "组织机构代码不能为空");
                    return;
                }
            }

            // 根据组织机构代码查询是否已经存在
            if("SYS_Organization".equals(schemaId)){
                totalCount = TotalCountUtil.getTotalCount(schemaId, field,(String)rec.get(field), ctx);
            }
            // 判断科室代码是否重复
            else{
                Map<String, Object> query = new HashMap<>();
                query.put("officeCode", rec.get("officeCode"));
                totalCount = TotalCountUtil.getTotalCount(schemaId, query);
            }
            // 重复
            if(totalCount > 0){
                int code = 550;
                String msg = "组织机构代码已存在，不允许保存";
                if("SYS_Office".equals(schemaId)){
                    msg =  "科室代码已存在，不允许保存";
                }
                res.put("code", code);
                res.put("msg", msg);
                return;
            }
        } else if("SYS_Organization".equals(schemaId)){
            // 更新时的有效性验证
            DictionaryController.instance().reload(ConfigDicConstants.OrganDic);
            Dictionary dic = DictionaryController.instance().getDic(ConfigDicConstants.OrganDic);
            String id = (String)rec.get("organizCode");
            String organizType = (String)rec.get("organizType");
            DictionaryItem dicItem = dic.getItem(id);
            if(null == dicItem){
                res.put("code", 550);
                res.put("msg", "该机构不存在或已经注销");
                return;
            }
            String type = (String) dicItem.getProperty("organizType");
            // Changing organizType is refused when any organization names this one as parent. When
            // a parent is given and its type is not "R", the new type may be neither "R" nor "S":
            // for example, parent type "A" with new type "S" gives 550.
            if(!type.equals(organizType)){
                // 修改了机构类型时的验证
                totalCount = TotalCountUtil.getTotalCount(OrganEntryName, "parentId",(String)id, ctx);
                if(totalCount > 0) {
                    res.put("code", 550);
                    res.put("msg", "该机构下有子机构，机构类型不允许修改");
                    return;
                }
                String parentId = (String)rec.get("parentId");
                if(!S.isEmpty(parentId)){
                    type = (String)dic.getItem(parentId).getProperty("organizType");
                    if(!"R".equals(type) && (organizType.equals("R") || organizType.equals("S"))) {
                        res.put("code", 550);
                        res.put("msg", "该组织机构的机构类型不允许修改成[市卫生局]或[区卫生局]");
                        return;
                    }
                }
            }
        }else {

            // Updates that are not of SYS_Organization only require a non-empty id.
            Object id = rec.get("id");
            if(id == null || S.isEmpty(id.toString())) {
                res.put("code", 550);
                res.put("msg", "id参数不能为空");
                return;
            }
        }

        // 如果修改  xml方式保存组织机构代码信息
        if("update".equals(op)){
            // Updates first push the new name and pinyin into the XML structures. updateToXML
            // signals a type conflict with code 550, which stops the save here.
            updateToXML(req, res);
            if(Integer.valueOf(550).equals(res.get("code"))){
                return;
            }
        }

        // 保存组织机构或科室信息
        SimpleSave save = new SimpleSave();

        // SimpleSave reads the same req and writes its own result into res.
        save.execute(req, res, ctx);

        //保存完，更新相关字典
        reload(schemaId);

        // A record whose sender is "bship-mdm" is not republished. schemaId is added to rec so the
        // publisher receives which kind of record it is.
        if(AppContextHolder.containBean("platformDataPub") && !"bship-mdm".equals(rec.get("sender")))
        {
            rec.put("schemaId",schemaId);
            PlatformDataPubInterface platformDataPub = (PlatformDataPubInterface)AppContextHolder.getBean("platformDataPub");
            platformDataPub.pubOrganizationOrOfficeData(rec,op);
        }

    }

    /**
     * 停用组织机构或科室的处理
     */
    private void doLogoff(Map<String, Object> req,Map<String, Object> res,Context ctx)
            throws ServiceException
    {
        // 校验是否可以停用机构
        boolean blocked = checkOrganiz(req, res, ctx);
        if(blocked){
            return;
        }
        // Unlike doSave, the full schema id is resolved here to its entity name.
        String schemaId = SchemaController.instance().getSchema((String)req.get("schema")).getEntityName();
        String fName = (String)req.get("fieldName");
        String fValue = (String)req.get("fieldValue");

        // 字段名直接拼入HQL，只允许合法的标识符
        if(fName == null || !fName.matches("\\w+")){
            res.put("code", 401);
            res.put("msg", "fieldName invalid");
            return;
        }

        StringBuffer hql = new StringBuffer();
        // With fieldName "officeCode" an office gives "update SYS_Office set logoff=? where
        // officeCode=? and organizCode=?", bound to "1", fieldValue and the request's organizCode.
        hql.append("update ").append(schemaId).append(" set logoff=? where " + fName + "=?");
        // 科室需限定所属机构
        if("SYS_Office".equals(schemaId)){
            hql.append(" and organizCode=?");
        }

        Session session=null;
        // The update needs the Hibernate session placed in the context under "$dbSession"; without
        // it a DataAccessException is thrown.
        if(ctx.has("$dbSession"))
        {
            session =(Session) ctx.get("$dbSession");
            try {

                Query q = session.createQuery(hql.toString());
                q.setParameter(0, "1")
                        .setParameter(1, fValue);
                if("SYS_Office".equals(schemaId)){
                    q.setParameter(2, req.get("organizCode"));
                }
                q.executeUpdate();
            } catch (Exception e) {
                // 出错时回滚事务
                session.getTransaction().rollback();
                // Rethrowing means the dictionary reload, success code and publishing below are
                // skipped.
                throw new DataAccessException(e.getMessage(), e);
            }

        }else{
            throw new DataAccessException("MissingDatebaseConnection");
        }

        //更新相关字典
        reload(schemaId);
        res.put("code", 200);
        res.put("msg", "success");
        // Unlike doSave, publishing here has no sender check.
        if(AppContextHolder.containBean("platformDataPub"))
        {
            PlatformDataPubInterface platformDataPub = (PlatformDataPubInterface)AppContextHolder.getBean("platformDataPub");
            platformDataPub.pubOrganizationOrOfficeLogoff(req);
        }
    }

    /**
     * Returns, for offices of the requested organization that match the text, their display text
     * and a slash-separated key path. A ControllerException leaves the list empty, and the body is
     * still set.
     */
    private void doSearchFromDictionary(Map<String, Object> req, Map<String, Object> res, Context ctx){
        List<Map<String,String>> records = Lists.newArrayList();
        String query = (String)req.get("value");
        String organizCode = (String)req.get("organizCode");
        try{
            boolean isChinese = false;
            // The query counts as Chinese if any character lies in the CJK range 0x4E00–0x9FA5.
            for(char c : query.toCharArray()){
                if (c >= 0x4E00 &&  c <= 0x9FA5){
                    isChinese = true;
                    break;
                }
            }
            // The query is joined after "%" and, for Chinese input, after "." as well, before it
            // is handed to getSlice.
            query = isChinese ? S.join(new String[]{".","%",query}) : S.join(new String[]{"%",query});
            OfficeDictionary dic = (OfficeDictionary)DictionaryController.instance().get("platform.reg.dictionary.officeDic");
            // Search fields are set on the instance returned by DictionaryController before each
            // slice: pinyin code first, office name as the extra field.
            dic.setSearchField("pyCode");
            dic.setSearchFieldEx("officeName");
            List<DictionaryItem> items =  dic.getSlice(null, 0, query);
            for(DictionaryItem item : items){
                // The slice is not limited to one organization, so results are filtered here by
                // organizCode.
                if(organizCode.equals(item.getProperty("organizCode"))){
                    records.add(ImmutableMap.of("alias", item.getText(), "path", buildPath(dic, item, item.getKey())));
                }
            }
        }catch(ControllerException ex){
            //do nothing
        }
        res.put("body", records);
    }

    /**
     * Prepends ancestor keys by following each item's "parent" property within the same
     * organization until no parent item is found. For example, key "C" with parent "B", whose
     * parent "A" has none, gives "A/B/C".
     */
    private String buildPath(OfficeDictionary dic, DictionaryItem item, String path){
        if(null != item){
            String parentId = (String)item.getProperty("parent");
            String organizCode = (String)item.getProperty("organizCode");
            DictionaryItem pItem = dic.getItem(parentId, organizCode);
            if(null != pItem){
                return buildPath(dic, pItem, StringUtils.join(new String[]{pItem.getKey(), "/", path}));
            }
        }
        return path;
    }

    /**
     * 更新xml文件中的信息
     */
    private void updateToXML(Map<String, Object> req, Map<String, Object> res){
        HashMap<String,Object> rec = (HashMap<String,Object>)req.get("body");
        Map<String,DomainBean> domains = DomainUtil.getAllDomains();
        if(null != rec){
            String ref = (String)rec.get("officeCode");
            String text = (String)rec.get("officeName");
            String type = (String)rec.get("organizType");
            // Without an officeCode the record is treated as an organization, and its organizCode
            // and organizName are used.
            if(StringUtils.isEmpty(ref)){
                ref = (String)rec.get("organizCode");
                text = (String)rec.get("organizName");
            }

            for(String domain:domains.keySet()){
                try{
                    String domainPath = ResourceCenter.getAbstractClassPath(domain);
                    List<File> organs = FileFinder.search(domainPath, ".org");
                    for(File organ :organs){
                        Document doc = XMLHelper.getDocument(organ);
                        if(null != doc){
                            Element el = null;
                            String schemaId = (String)req.get("schema");
                            // Several nodes may share an office ref. The one whose top-level
                            // organization code, found via getOrganizCode, equals the record's
                            // organizCode is used.
                            if(schemaId.contains("SYS_Office")){
                                List<Element> els = (List) refXPath(doc, ref).selectNodes(doc);
                                for(Element e:els){
                                    String code = this.getOrganizCode(e, doc);
                                    // 保证数据准确性
                                    if(code.equals((String)rec.get("organizCode"))){
                                        el = e;
                                        break;
                                    }
                                }
                            }else{
                                el = (Element)refXPath(doc, ref).selectSingleNode(doc);
                            }
                            if(null != el){
                                String t = el.attributeValue("type", "");
                                // A node whose type attribute (empty if absent) differs from the
                                // new organizType blocks the update with 550. The return leaves
                                // remaining files and domains unprocessed, while files already
                                // written stay written.
                                if(!t.equals(type)){
                                    res.put("code", 550);
                                    res.put("msg", "本机构在组织架构中已使用,机构类型不允许修改");
                                    return;
                                }
                                // pyCode holds the first letters produced by PyConverter from the
                                // new name.
                                el.addAttribute("name", text).addAttribute("pyCode", PyConverter.getFirstLetter(text));
                                XMLHelper.putDocument(organ, doc);
                                WatchHelper.send("organUpdate", domain+"."+S.substringBefore(organ.getName(), "."), 0);
                            }
                        }
                    }
                    ManageUnitConfig.reload(domain);
                }catch(Exception e){
                    // Errors in one domain are logged and the loop continues with the next domain.
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }


    /**
     * 检测是否允许停用
     *
     * @return true,不允许停用
     */
    private boolean checkOrganiz(Map<String, Object> req, Map<String, Object> res, Context ctx) throws DataAccessException{
        // Runs the refusal checks in order: use in any ".org" file, active children, active
        // offices of an organization, then staff not deactivated. The first hit writes 550 and
        // returns true.
        String schemaId = (String)req.get("schema");
        // 当前要停用的机构或科室对象
        schemaId = SchemaController.instance().getSchema(schemaId).getEntityName();
        String fName = (String)req.get("fieldName");
        String fValue = (String)req.get("fieldValue");
        String msg = "";

        Map<String,DomainBean> domains = DomainUtil.getAllDomains();
        for(String domain : domains.keySet()){
            try{
                String domainPath = ResourceCenter.getAbstractClassPath(domain);
                List<File> organs = FileFinder.search(domainPath, ".org");
                for(File organ : organs){
                    Document doc = XMLHelper.getDocument(organ);
                    if(null != doc){
                        Element el = null;
                        if ("SYS_Office".equals(schemaId)) {
                            List<Element> els = (List) refXPath(doc, fValue).selectNodes(doc);
                            for(Element e:els){
                                String code = this.getOrganizCode(e, doc);
                                // 保证数据准确性
                                if(code.equals((String)req.get("organizCode"))){
                                    el = e;
                                    break;
                                }
                            }
                        }else{
                            el = (Element)refXPath(doc, fValue).selectSingleNode(doc);
                        }

                        if(null != el){
                            res.put("code", 550);
                            res.put("msg", "本机构在组织架构中使用,不允许注销!");
                            return true;
                        }
                    }
                }
            }catch(Exception e){
                //ignore
            }

        }

        long totalCount = 0;
        // 判断当前停用的科室是否含有子科室
        if ("SYS_Office".equals(schemaId)) {
            Map<String, Object> query = new HashMap<>();
            query.put("parentId", fValue);
            query.put("organizCode", req.get("organizCode"));
            totalCount = this.getCount(schemaId, query, ctx);

            msg = "本科室包含相关子科室,不允许注销!";
        }
        // 判断当前停用的机构是否含有子机构
        else {
            totalCount = this.getCount(schemaId, "parentId", fValue, ctx);
            msg = "本机构包含相关子机构,不允许注销!";
        }
        if(totalCount > 0){
            res.put("code", 550);
            res.put("msg", msg);
            return true;
        }

        // 判断当前停用的机构是否含有科室
        if ("SYS_Organization".equals(schemaId)) {
            // Offices are matched by the same fieldName and fieldValue used for the organization,
            // so that field must exist on SYS_Office too.
            totalCount = this.getCount(OfficeEntryName, fName, fValue, ctx);
            if(totalCount > 0){
                res.put("code", 550);
                res.put("msg", "本机构包含科室,不允许注销!");
                return true;
            }
        }

        if ("SYS_Office".equals(schemaId)) {
            // For offices, personnel are matched by the numeric pkey rather than by fieldValue;
            // pkey must be an Integer.
            fValue = Integer.toString((Integer)req.get("pkey"));
            msg = "本科室包含人员,不允许注销!";
        } else {
            msg = "本机构包含人员,不允许注销!";
        }
            // Staff still active are all matching rows minus those with logoff "1". For example, 5
            // matching and 5 deactivated allows the logoff, while 5 and 4 refuses it.
            totalCount = TotalCountUtil.getTotalCount("SYS_Personnel", fName, fValue, ctx);

            Map<String, Object> query = new HashMap<>();
            query.put(fName, fValue);
            query.put("logoff", "1");
            long logoffCount = TotalCountUtil.getTotalCount("SYS_Personnel", query);
            if(totalCount > logoffCount) {
                res.put("code", 550);
                res.put("msg", msg);
                return true;
            }
        return false;
    }

    /**
     * Reloads and broadcasts the organization dictionary for SYS_Organization and the office
     * dictionary for any other schema, then always the combined organization-with-office
     * dictionary.
     */
    private void reload(String schemaId){
        if("SYS_Organization".equals(schemaId)){
            DictionaryController.instance().reload(ConfigDicConstants.OrganDic);
            WatchHelper.send("dictionaryUpdate",ConfigDicConstants.OrganDic, 0);
        }else{
            DictionaryController.instance().reload(ConfigDicConstants.OfficeDic);
            WatchHelper.send("dictionaryUpdate",ConfigDicConstants.OfficeDic, 0);
        }
        DictionaryController.instance().reload("platform.reg.dictionary.organWithOfficeDic");
        WatchHelper.send("dictionaryUpdate", "platform.reg.dictionary.organWithOfficeDic", 0);
    }

    /**
     * 按ref属性查找节点，ref值以变量传入
     */
    private XPath refXPath(Document doc, String ref){
        // ref is passed as an XPath variable, not concatenated, so quotes in it cannot change the
        // expression; a null ref becomes the string "null".
        XPath xpath = doc.createXPath("//*[@ref=$ref]");
        SimpleVariableContext vars = new SimpleVariableContext();
        vars.setVariableValue("ref", String.valueOf(ref));
        xpath.setVariableContext(vars);
        return xpath;
    }

    /**
     * 递归查找,顶层ref始终是组织机构代码
     */
    private String getOrganizCode(Element rf, Document dicDoc){
        // A node with a non-empty iconCls is treated as nested, and the search climbs to its
        // parent; the first ancestor without one supplies its ref.
        String icon=rf.attributeValue("iconCls");
        if(!S.isEmpty(icon)){
            return this.getOrganizCode(rf.getParent(), dicDoc);
        }
        return rf.attributeValue("ref");
    }

    /**
     * Counts only active rows by adding logoff "0" to the single-field query.
     */
    private long getCount(String entryName, String queryField, String fieldValue, Context ctx)
            throws DataAccessException{

        Map<String, Object> query = new HashMap<>();
        query.put(queryField, fieldValue);
        query.put("logoff", "0");
        return TotalCountUtil.getTotalCount(entryName, query);
    }
    private long getCount(String entryName, Map<String, Object> query, Context ctx)
            throws DataAccessException{
        // Adds logoff "0" to the caller's own map before counting.
        query.put("logoff", "0");
        return TotalCountUtil.getTotalCount(entryName, query);
    }

}
