/*
 * Handles commands for the organization-type dictionary and dispatches each request by its "cmd"
 * value. Create, update and remove write rows through the EntryName schema with the shared save
 * and remove helpers, then reload the affected dictionaries and broadcast update notices. Read
 * commands build trees from the organizType and officeType XML dictionaries or resolve role ids
 * against a per-domain role list. Usage checks scan the domain's ".org" files for elements whose
 * type attribute matches, and report status through the "code" and "msg" entries of res.
 */
package ctd.service.configure;

import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.WatchHelper;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.support.XMLDictionary;
import ctd.resource.ResourceCenter;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.service.dao.SimpleRemove;
import ctd.service.dao.SimpleSave;
import ctd.util.FileFinder;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 组织架构字典服务
 * 
 */
public class OrganizTypeService extends DBService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(OrganizTypeService.class);
	
	/**
	 * Schema id used by create, update, remove and the duplicate count in getTotalCount.
	 */
	public static final String EntryName="platform.reg.schemas.BASE_ManageUnitType";

	/**
	 * 构造函数
	 */
	public OrganizTypeService() {
		// Sets the flag inherited from DBService to true for every instance.
		this.transactionSupport=true;
	};


	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
                        Context ctx) throws ServiceException {
		// An unrecognised non-empty cmd falls through every branch and returns with res untouched,
		// so no code or msg is set.
		String cmd = (String) req.get("cmd");
		if (StringUtils.isEmpty(cmd)) {
			res.put("code", 401);
			res.put("msg", "OPMissing");
			return;
		} else if (cmd.equals("doCreateGrid")) {
			this.doCreateGrid(req, res, ctx);
			return;
		}else if(cmd.equals("createItem")) {
			this.doNewItem(req, res, ctx);
			return;
		}else if(cmd.equals("updateItem")) {
			this.doSaveItem(req, res, ctx);
			return;
		}else if(cmd.equals("removeItem")) {
			this.doRemoveItem(req, res, ctx);
			return;
		} 
		else if (cmd.equals("loadRole")) {
			this.doLoadRole(req, res, ctx);
			return;
		} 
		else if (cmd.equals("checkRole")) {
			this.doCheckRole(req, res, ctx);
			return;
		} 
	}
	
	public void doNewItem(Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException {
	    // The body must be a HashMap, because any other Map implementation makes this cast throw
	    // ClassCastException.
	    HashMap<String,Object> data=(HashMap<String, Object>)req.get("body");
	    String msg="Success";
	    int code=200;
	    if(data==null){
            code=402;
            msg="NoData";
        }else{
            String dicId = (String)data.get("dicId");
            if(StringUtils.isEmpty(dicId)){
                code=403;
                msg="IdMissing";
            }else{
                msg="Created";
                String domain = (String)req.get("domain");
                String typeCode = (String)data.get("typeCode");
                String manageType = (String)data.get("manageType");
                // Rejects a second row with the same domain, typeCode and manageType. For example,
                // if one matching row exists, count is 1 and the result is 406.
                long count = this.getTotalCount(domain,typeCode,manageType);
                if(count>0){
                    code=406;
                    msg="该机构类型已添加";
                }else{
                	// Sets domain from the request rather than the body, so the saved row always
                	// carries the caller's domain.
                	data.put("domain",domain);
                    req.put("op", "create");
                    req.put("schema", EntryName);
                    SimpleSave dao = new SimpleSave();
                    dao.execute(req, res, ctx);
                    // Reloads only after the save returns, so a failed save never triggers a
                    // reload.
                    this.reload(dicId,domain);
                }
            }
        }
        // Overwrites any code or msg that SimpleSave put into res. Success reports 200 with
        // "Created".
        res.put("code", code);
        res.put("msg", msg);
    }
	
	public void doSaveItem(Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException {
	    HashMap<String,Object> data=(HashMap<String, Object>)req.get("body");
	    String msg="";
	    int code=200;
	    if(data==null){
            code=402;
            msg="NoData";
        }else{
            String dicId = (String)data.get("dicId");
            if(StringUtils.isEmpty(dicId)){
                code=403;
                msg="IdMissing";
            }else{
                msg="Update";
                String domain = (String)req.get("domain");
                String typeCode = (String)data.get("typeCode");
                // Any exception, including one from reload, is reported as 406 "ItemNotFound",
                // whatever the real cause.
                try{
                	data.put("domain",domain);
                    req.put("op", "update");
                    req.put("schema", EntryName);
                    SimpleSave dao = new SimpleSave();
                    dao.execute(req, res, ctx);
                    this.reload(dicId,domain);
                }catch(Exception e){ 
                    code=406;
                    msg="ItemNotFound";
                }
            }
        }
        res.put("code", code);
        res.put("msg", msg);
    }
	
	public void doRemoveItem(Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException {
	    HashMap<String,Object> data=(HashMap<String, Object>)req.get("body");
	    String msg="";
	    int code=200;
	    if(data==null){
            code=402;
            msg="NoData";
        }else{
            String dicId = (String)data.get("dicId");
            if(StringUtils.isEmpty(dicId)){
                code=403;
                msg="IdMissing";
            }else{
            	String domain = (String)req.get("domain");
            	Object key = data.get("key");
            	String typeCode = (String)data.get("typeCode");
                // Looks up units whose type attribute equals typeCode. If any exist, the method
                // stops with 601 before the remove is attempted.
                List<String> f=checkOrganizType(typeCode,domain);
                if(f.size()>0){
                	code=601;
                	msg="组织架构类型已经被关联，不能删除";
                	res.put("code", code);
                    res.put("msg", msg);
                    return;
                }
                try{
                	SimpleRemove dao = new SimpleRemove();
                	// SimpleRemove reads the primary key from "pkey", so the body's "key" is
                	// copied there.
                	req.put("pkey", key);
                    req.put("schema", EntryName);
                	dao.execute(req, res, ctx);
                	this.reload(dicId,(String)req.get("domain"));
                }catch(Exception e){ 
                    code=406;
                    msg="ItemNotFound";
                }
            }
        }
        res.put("code", code);
        res.put("msg", msg);
    }
	
	private void doCheckRole(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> rec = (Map<String, Object>) req.get("body");
		if (rec == null) {
			this.setCode(res, 403, "NoSaveDataFound", rec);
			return;
		}else{
			// Here the usage lookup is keyed by the body's "key", whereas doRemoveItem uses
			// "typeCode".
			String typeId = (String) rec.get("key");
			String roleId = (String)rec.get("roleId");
			String domain = (String)req.get("domain");
			// For each unit of this type, counts active (logoff "0") user-role tokens with roleId
			// in the domain. The first non-zero count stops with 500. If no units match, the
			// result is 200.
			List<String> us = checkOrganizType(typeId,domain);
			if(us.size()>0){
				for (String unit : us) {
					Map<String,Object> queryCnd = new HashMap<String,Object>();
					queryCnd.put("manageUnitId", unit);
					queryCnd.put("roleId", roleId);
					queryCnd.put("logoff", "0");
					queryCnd.put("domain", domain);
					long count = TotalCountUtil.getTotalCount("UserRoleToken", queryCnd);
					
					if(count!=0){
						this.setCode(res, 500, "本角色已经在用户注册中使用，不能删除", rec);
						return;
					}
				}
			}
			this.setCode(res, 200, "success", rec);
		}
	}

	private void doCreateGrid(Map<String, Object> req, Map<String, Object> res,
                              Context ctx) {
		List<Map<String, Object>> organizList = new ArrayList<Map<String, Object>>();
		// Both dictionaries are merged into one flat list of top-level trees. Each node is tagged
		// through getElements with the dictionary it came from.
		String[] docName = new String[] { "organizType", "officeType" };//机构 科室
		for(String name : docName){
			try {
				XMLDictionary dic = (XMLDictionary) DictionaryController
						.instance().get(
								"platform.reg.dictionary." + name);
				Document doc = dic.getDefineDoc();
				Element root = doc.getRootElement();
				organizList.addAll(getElements(root, name));
			} catch (ControllerException e) {
				LOGGER.error(e.getMessage(), e);
			}			
		}
		res.put("code", 200);
		res.put("msg", "success");
		res.put("body", organizList);

	}
	
	private void doLoadRole(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		
		List<Map<String, Object>> ls = new ArrayList<Map<String, Object>>();
		Map<String,Object> rec = (Map<String, Object>) req.get("body");
		if (rec == null) {
			this.setCode(res, 403, "NoSaveDataFound", null);
			return;
		}
		String domain = (String) req.get("domain");
		String roles = (String) rec.get("roles");
		try {
			Dictionary dic = DictionaryController.instance().get(
					domain+ConfigDicConstants.ROLE_LIST);
			if (!StringUtils.isEmpty(roles)) {
				// The value is split on commas and kept in input order. Ids missing from the role
				// dictionary are dropped and duplicates are kept. For "a,b,a" with only "a" known,
				// the result is two entries for "a".
				String[] r = roles.split(",");
				for(int i = 0;i<r.length;i++){
					String roleId = r[i];
					if (dic.keyExist(roleId)){
						Map<String,Object> role = new HashMap<String,Object>();
						role.put("id", roleId);
						role.put("title", dic.getText(roleId));
						role.put("iconCls", "role");
						ls.add(role);
					}
				}
			}
		} catch (ControllerException e) {
			LOGGER.error(e.getMessage(),e);
		}

		this.setCode(res, 200, "success",ls);

	}
	
	
	/**
	 * Returns the id attribute of every element, in any ".org" file under the domain's class path,
	 * whose type attribute equals key. An element without an id contributes "".
	 */
	public List<String>  checkOrganizType(String key,String domain){
		List<String> list = new ArrayList<String>();
		Document doc = null;
		try {
			String domainPath = ResourceCenter.getAbstractClassPath(domain);
			List<File> organs = FileFinder.search(domainPath, ".org");
			for (File organ : organs) {
				doc = XMLHelper.getDocument(organ);
				if (doc != null) {
					// 类型值作为变量绑定，不拼接进表达式
					XPath xpath = DocumentHelper.createXPath("//*[@type=$type]");
					SimpleVariableContext vars = new SimpleVariableContext();
					// A null key becomes the string "null", which matches only elements whose type
					// attribute is literally "null".
					vars.setVariableValue("type", String.valueOf(key));
					xpath.setVariableContext(vars);
					List<Element> its = (List) xpath.selectNodes(doc);
					for (Element e : its) {
						String unit = e.attributeValue("id", "");					
						list.add(unit);
					}
				}
			}
		} catch (Exception e) {			
			LOGGER.error(e.getMessage(),e);
		}
		return list;
	}

	/**
	 * 读取xml字典文件
	 * 
	 * @param root
	 * @param type
	 * @return 字典项列表
	 */
	private List<Map<String, Object>> getElements(Element root,
			String type) {
		List<Map<String, Object>> organizList = new ArrayList<Map<String, Object>>();
		// Recurses through nested "item" elements. Each node carries key, text and the manageType
		// passed in.
		Iterator<Element> i = root.elementIterator("item");
		while (i.hasNext()) {
			Element element = i.next();
			String key = element.attributeValue("key");
			String text = element.attributeValue("text");			
			Map<String, Object> o = new HashMap<String,Object>();
			o.put("key", key);
			o.put("text", text);
			o.put("manageType", type);
			// leaf is decided by any child element, not only "item" children, so a node whose only
			// children are other tags gets leaf false and an empty children list.
			if (element.elements().size() > 0) {
				o.put("leaf", false);
				o.put("children", getElements(element,type));
			} else {
				o.put("leaf", true);
			}
			organizList.add(o);
		}
		return organizList;
	}
	
	private long getTotalCount(String domain,String typeCode,String manageType) throws DataAccessException{
	    // The count runs against the schema's entity name, not against the schema id.
	    Schema sc = SchemaController.instance().getSchema(OrganizTypeService.EntryName);
	    Map<String,Object> query = new HashMap<String,Object>();
	    query.put("domain", domain);
	    query.put("typeCode", typeCode);
	    query.put("manageType", manageType);
	    return TotalCountUtil.getTotalCount(sc.getEntityName(), query);
	}
	/**
	 * Reloads the edited dictionary and the domain's manage-unit and position dictionaries in this
	 * process. Only then does it send a "dictionaryUpdate" notice for each of the same three ids.
	 */
	private void reload(String id,String domain) throws ServiceException {
		DictionaryController.instance().reload(id);
		DictionaryController.instance().reload(domain + ConfigDicConstants.ManageUnit);
		DictionaryController.instance().reload(domain + ConfigDicConstants.PositionDic);
		WatchHelper.send("dictionaryUpdate",id, 0);
		WatchHelper.send("dictionaryUpdate",domain + ConfigDicConstants.ManageUnit, 0);
		WatchHelper.send("dictionaryUpdate",domain + ConfigDicConstants.PositionDic, 0);
	}

	protected void setCode(Map<String, Object> res, int code, String msg,
                           Object body) {
		res.put("code", Integer.valueOf(code));
		res.put("msg", msg);
		// A null body leaves any existing "body" entry in res in place.
		if (body != null) {
			res.put("body", body);
		}
	}


}
