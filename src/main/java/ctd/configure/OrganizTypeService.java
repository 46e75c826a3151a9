/*
 * Extends the unit configuration service to organization and office type dictionaries, reusing its
 * create and update handlers. It replaces removal and adds grid, role-loading and role-check
 * commands. Type keys link to units through the type attribute of manageUnit items:
 * checkOrganizType collects those unit keys, doRemoveItem refuses to delete a type still in use,
 * and doCheckRole uses the same units to see whether a role is assigned to users there. The role
 * commands write their responses through setCode, using the same code and message pair.
 */
package ctd.configure;

import ctd.dao.exception.DataAccessException;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.service.core.ServiceException;
import ctd.util.DomainUtil;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class OrganizTypeService extends ManageUnitConfig{
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		// Unlike the parent, this class does not handle loadData or changeType; unknown commands
		// leave res untouched.
		String cmd = (String)req.get("cmd");
		if(StringUtils.isEmpty(cmd)){
			res.put("x-response-code",401);
			res.put("x-response-msg","OPMissing");
			return;
		}
		if(cmd.equals("doCreateGrid")){
			doCreateGrid(req,res,ctx);
			return;
		}
		if(cmd.equals("createItem")){
			doNewItem(req,res,ctx);
			return;
		}
		if(cmd.equals("updateItem")){
			doSaveItem(req,res,ctx);
			return;
		}
		if(cmd.equals("removeItem")){
			doRemoveItem(req,res,ctx);
			return;
		}
		if(cmd.equals("loadRole")){
			doLoadRole(req,res,ctx);
			return;
		}
		if(cmd.equals("checkRole")){
			doCheckRole(req,res,ctx);
			return;
		}
	}
	
	private void doCreateGrid(Map<String, Object> req, Map<String, Object> res,
			Context ctx){
		// Types from organizType and then officeType are combined into one list of trees, read
		// with plain ids and no domain.
		List<Map<String, Object>> organizList = new ArrayList<Map<String,Object>>();
		String[] docName = {"organizType","officeType"};
		for(String name:docName){
			Document doc = Dictionaries.instance().getConfigDoc(name);
			Element root = doc.getRootElement();
			organizList.addAll(getElements(root));
		}
		res.put("x-response-code", 200);
		res.put("x-response-msg", "success");
		res.put("body",organizList);
	}
	
	@Override
	public void doRemoveItem(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException{
		@SuppressWarnings("unchecked")
		HashMap<String,Object> data = (HashMap<String,Object>)req.get("body");
		String msg = "" ;
		int code = 200;
		if(data == null){
			code = 402;
			msg = "NoData";
		}else{
			String dicId = (String)data.get("dicId");
			if(StringUtils.isEmpty(dicId)){
				code = 403;
				msg = "IdMissing";
			}else{
				String domain = (String)req.get("domain");
				dicId = DomainUtil.getIdWithDomain(dicId, domain);
				Document dicDoc = Dictionaries.instance()
						.getConfigDoc(dicId);
				if(dicDoc!=null){
					String key = (String)data.get("key");
					//判断该组织架构类型是否已经被其他字典关联
					List<String> f = checkOrganizType(key,domain);
					if(f.size()>0){
						code = 601;
						msg = "组织架构类型已经被关联，不能删除";
						res.put("x-response-code",code);
						res.put("x-response-msg",msg);
						return ;
					}
					Element item = (Element)dicDoc.selectSingleNode("//item[@key="+ xpathLiteral(key) + "]");
					if(item != null){
						item.getParent().remove(item);
						String filename = Dictionaries.instance().getConfigFilename(dicId);
						XMLHelper.putDocument(new File(filename),dicDoc);
						reload(dicId,domain);
					}else{
						code = 406;
						msg = "ItemNotFound";
					}
				}else{
					code = 405;
					msg = "DicLookupFailed";
				}
			}
		}
		res.put("x-response-code",code);
		res.put("x-response-msg",msg);
	}
	
	private void doCheckRole(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws DataAccessException {
		// Answers 500 on the first unit of this type that has a SYS_UserProp row with the given
		// role as jobId, and 200 otherwise; the request body is echoed back in both cases.
		@SuppressWarnings("unchecked")
		Map<String,Object> rec = (Map<String,Object>)req.get("body");
		if(rec==null){
			setCode(res,403,"NoSaveDataFound",rec);
			return;
		}
		String typeId = (String)rec.get("key");
		String roleId = (String)rec.get("roleId");
		String domain = (String) req.get("domain");
		List<String> us = checkOrganizType(typeId,domain);
		if(us.size() >0){
			for(String unit : us){
				Map<String, Object> queryCnd = new HashMap<String,Object>();
				queryCnd.put("manaUnitId", unit);
				queryCnd.put("jobId", roleId);
				// An empty domain falls back to configuration for the count only; checkOrganizType
				// has already run with the original value.
				if(StringUtils.isEmpty(domain)){
					domain = "configuration";
				}
				queryCnd.put("domain", domain);
				long count = TotalCountUtil.getTotalCount("SYS_UserProp", queryCnd);
				if(count != 0){
					setCode(res,500,"本角色已经在用户注册中使用，不能删除",rec);
					return;
				}	
			}
		}
		setCode(res,200,"success",rec);
	}

	private void doLoadRole(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		List<Map<String, Object>> ls = new ArrayList<Map<String, Object>>();
		@SuppressWarnings("unchecked")
		Map<String,Object> rec = (Map<String,Object>)req.get("body");
		if(rec==null){
			setCode(res,403,"NoSaveDataFound",null);
			return;
		}
		String domain = (String) req.get("domain");
		// roles is a comma-separated list of ids, so "a,b" gives two lookups; ids missing from the
		// rolelist dictionary are skipped.
		String roles = (String)rec.get("roles");
		Dictionary dic = getDictionary("rolelist",domain);
		String[] r = roles.split(",");
		for(int i=0;i<r.length;i++){
			if(dic.getItem(r[i])!=null){
				Map<String,Object>  role = new HashMap<String, Object>();
				role.put("id", r[i]);
				role.put("title",dic.getText(r[i]));
				role.put("iconCls", "role");
				ls.add(role);
			}
		}
		setCode(res,200,"success",ls);
	}

	/**
	 * Returns the keys of all manageUnit items whose type equals key, with an empty string for any
	 * item that has no key attribute, and an empty list when that domain's manageUnit document is
	 * absent.
	 */
	public List<String> checkOrganizType(String key, String domain) {
		List<String> list = new ArrayList<String>();
		String dic = DomainUtil.getIdWithDomain("manageUnit",
				domain);
		 Document dicDoc = Dictionaries.instance()
				.getConfigDoc(dic);
		if(dicDoc!=null){
			List<Element> its = (List) dicDoc.selectNodes("//item[@type="+xpathLiteral(key)+"]");
			for(Element e : its){
				String unit = e.attributeValue("key", "");
				list.add(unit);
			}
		}
		return list;
	}
	/**
	 * For a domain other than the current one, $fromDomain is put into the context before the
	 * lookup; ManageUnitConfig.dic reads the same value.
	 */
	private Dictionary getDictionary(String id, String domain) {
		String rolelist = DomainUtil.getIdWithDomain(id,domain);
		if(DomainUtil.isCurrentDomain(domain)){
			 return Dictionaries.instance().getDic(id);
		}else{
			ContextUtils.put("$fromDomain",domain);
			return  Dictionaries.instance().getDic(rolelist);
		}
	}
	/**
	 * Recursion follows only child item elements, but leaf is false when the element has any child
	 * element, even one not named item.
	 */
	private List<Map<String, Object>> getElements(Element root) {
		List<Map<String, Object>> organizList = new ArrayList<Map<String,Object>>();

		Element element = null;
		for (Iterator<?> i = root.elementIterator("item"); i.hasNext();) {

			element = (Element) i.next();
			String key = element.attributeValue("key");
			String text = element.attributeValue("text");

			Map<String, Object> o = new HashMap<String, Object>();

			o.put("key", key);
			o.put("text", text);
			if (element.elements().size()>0) {
				o.put("leaf",false);
				o.put("children", getElements(element));
			} else
				o.put("leaf",true);

			organizList.add(o);
		}

		return organizList;
	}
	/**
	 * The body is stored only when it is non-null, so a null body leaves any earlier body in res.
	 */
	protected void setCode(Map<String, Object> res, int code, String msg,Object body) {
		res.put("x-response-code",code);
		res.put("x-response-msg",msg);
		if(body!=null){
			res.put("body",body);
		}
	}
	
}
