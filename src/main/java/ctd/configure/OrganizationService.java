/*
 * Handles saving and removing institution and department records from a request map read through
 * "op", "schema", "body", "fieldName" and "fieldValue", and reports failures in the response map
 * as "x-response-code" and "x-response-msg". Create checks the code's format and uniqueness before
 * SimpleSave runs. Update afterwards rewrites the matching item's text in every domain's
 * manageUnit dictionary file. Remove first asks checkOrganiz whether the record is still
 * referenced and only then runs SimpleRemove. Successful save and remove paths end by reloading
 * the organization or office dictionary, so cached lookups see the change.
 */
package ctd.configure;

import ctd.accredit.Organization;
import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.Dictionaries;
import ctd.domain.DomainBean;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.service.dao.SimpleRemove;
import ctd.service.dao.SimpleSave;
import ctd.util.DomainUtil;
import ctd.util.PyConverter;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Title: OrganizationService.java 
 * @Description: 组织机构（机构、科室）的保存（create、update）、删除（remove）服务。
 * @Note:修改时根据编号检查组织架构，如已使用则机构类型不允许修改。
 * @Note:未使用组织架构时新增机构，需要更新当前用户的人员信息。
 */
public class OrganizationService extends DBService{

	private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationService.class);
	/**
	 * Compared with the request's "schema" to pick the code field, to limit the extra delete
	 * checks and to choose which dictionary to reload.
	 */
	public static final String OrganEntryName = "SYS_Organization";
	public static final String OfficeEntryName = "SYS_Office";

	public OrganizationService() {
		super();
		// Turns on the inherited DBService transaction flag for these write operations.
		transactionSupport = true;
	}

	/**
	 * An op other than create, update or remove returns without writing anything into res.
	 */
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		String cmd = (String)req.get("op");
		if (StringUtils.isEmpty(cmd)) {
			int code = 401;
			String msg = "op missing";
			res.put("x-response-code", code);
			res.put("x-response-msg", msg);
			return;
		}
		if ("update".equals(cmd) || "create".equals(cmd)) {
			doSave(req, res, ctx);	
			return;
		}
		if ("remove".equals(cmd)) {
			doRemove(req, res, ctx);
			return;
		}	
	}	

	public void doSave(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {

		// The schema decides which code field is checked and which dictionary is reloaded, so the
		// request is rejected with 401 without it.
		String schemaId =(String)req.get("schema");
		if (StringUtils.isEmpty(schemaId)) {
			int code = 401;
			String msg = "SchemaIdMissed";
			res.put("x-response-code", code);
			res.put("x-response-msg", msg);	
			return;
		}
		@SuppressWarnings("unchecked")
		HashMap<String, Object> rec =(HashMap<String, Object>)req.get("body");
		if (null != rec ) {
			//判断编号的填写
			String op = (String)req.get("op");
			// Institutions are keyed by organizCode; the office schema switches the field to
			// officeCode on create.
			String field = "organizCode";
			String unitId ="";						
			if ("create".equals(op)) {	
				//唯一性验证
				if(OfficeEntryName.equals(schemaId)) field = "officeCode";
				unitId = (String)rec.get(field);
				// An empty code skips the format test and goes straight to the count. A non-empty
				// code must match [\w-]+: "A-01" passes, while "A 01" is rejected with 405.
				if(StringUtils.isEmpty(unitId)||unitId.matches("[\\w-]+")){
					//验证是否添加过资料
					long totalCount=getTotalCount(schemaId, field, (String)rec.get(field), ctx);			
					if(totalCount>0L) {
						int code = 550;
						String msg = "编号已经存在,不允许保存！";
						res.put("x-response-code", code);
						res.put("x-response-msg", msg);	
						return;
					}									
				}else{
					int code = 405;
					String msg = "编号只能由数字、字母、_、- 组成！";
					res.put("x-response-code", code);
					res.put("x-response-msg", msg);
					return;
				}				
			}
			// Reached for both create and update once the create-only checks have passed.
			SimpleSave save = new SimpleSave();
			save.execute(req, res, ctx);
			//修改时同步组织架构中的名称，如已使用则机构类型不允许修改
			if("update".equals(op)){				
				// Runs after SimpleSave has executed; a type conflict found in a dictionary
				// replaces the response code and message with 550.
				updateToXML(req,res);
			}else if(Organization.instance().isEmpty()&&OrganEntryName.equals(schemaId)){
				//未使用组织架构时，更新当前用户的人员信息
				updatePersonInfo(field,unitId,ctx);
			}
			// Reloaded after every save that reaches this point, whichever branch ran above.
			reload(schemaId);
		}else{
			// A request without a "body" map saves nothing and gets 403.
			int code = 403;
			String msg = "NoSaveDataFound";
			res.put("x-response-code", code);
			res.put("x-response-msg", msg);	
		}		
	}	
	
	@SuppressWarnings("unchecked")
	public void doRemove(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {		
		// A true result means checkOrganiz has already written a 550 reason into res, so nothing
		// is removed.
		boolean f=checkOrganiz(req,res,ctx);	
		if(f) return;
		SimpleRemove sr = new SimpleRemove();
		sr.execute(req, res, ctx);			
		reload((String)req.get("schema"));					
	}

	/**
	 * 更新各域组织架构字典中对应条目的名称
	 * @param req
	 * @param res
	 */
	@SuppressWarnings("unchecked")
	private void updateToXML(Map<String, Object> req,Map<String, Object> res){
		HashMap<String, Object> rec;
		Map<String, DomainBean> domains = DomainUtil.getAllDomains();		
		rec = (HashMap<String, Object>)req.get("body");	
		if(rec!=null){
			// Office fields are tried first. When officeCode is empty the institution code and
			// name are used instead, while the type is always read from organizType.
			String ref = (String)rec.get("officeCode");
			String text = (String)rec.get("officeName");
			String type = (String)rec.get("organizType");
			if(StringUtils.isEmpty(ref)){
				ref = (String)rec.get("organizCode");
				text = (String)rec.get("organizName");
			}
			for ( String domain : domains.keySet()) {
				// Each domain has its own manageUnit dictionary, so the same record may need
				// updating in several files.
				String dicId = DomainUtil.getIdWithDomain("manageUnit", domain);
				Document doc = Dictionaries.instance().getConfigDoc(dicId);
				if(doc!=null){	
					// xpathLiteral turns the code into an XPath literal, and only the first item
					// whose ref matches is taken per domain.
					Element el = ((Element)doc.selectSingleNode("//item[@ref="+ManageUnitConfig.xpathLiteral(ref)+"]"));	
					if(el!=null){
						String t = el.attributeValue("type","");
						// A missing type attribute reads as "". For example, an item typed "1"
						// against a record with organizType "2" gets 550, and the loop stops,
						// leaving later domains untouched.
						if(!t.equals(type)){
							res.put("x-response-code", 550);
					        res.put("x-response-msg", "本机构在组织架构中已使用,机构类型不允许修改");
					        return;
						}
						// Renames the item and recomputes its pinyin first letters from the new
						// name.
						el.addAttribute("text",text).addAttribute("pyCode", PyConverter.getFirstLetter(text));
						String filename = Dictionaries.instance().getConfigFilename(dicId);
						// The file is written before the dictionary and the user keyed by the
						// item's key are reloaded, so both reload from the new content.
						XMLHelper.putDocument(new File(filename),doc);
						ManageUnitConfig.reload(dicId,domain);
						UsersController.instance().reload(el.attributeValue("key"));
					}						
				}
			}						
		}	
	}
	
	/**
	 * 检验机构是否被组织架构、子机构、科室或人员使用
	 * @throws DataAccessException
	 */
	private boolean checkOrganiz(Map<String, Object> req,Map<String, Object> res,
			Context ctx)throws DataAccessException{
		String schemaId =(String)req.get("schema");
		String fName = (String)req.get("fieldName");
		String fValue = (String)req.get("fieldValue");
		// First refuses deletion when the value appears as a ref in any domain's manageUnit
		// dictionary.
		Map<String, DomainBean> domains = DomainUtil.getAllDomains();		
		for ( String domain : domains.keySet()) {			
			String dicId = DomainUtil.getIdWithDomain("manageUnit", domain);		
			Document doc = Dictionaries.instance().getConfigDoc(dicId);
			if(doc!=null){
				Element el = ((Element)doc.selectSingleNode("//item[@ref="+ManageUnitConfig.xpathLiteral(fValue)+"]"));	
				if(el!=null){
					int code = 550;
				    String msg = "本机构在组织架构中使用,不允许删除!";
				    res.put("x-response-code", code);
				    res.put("x-response-msg", msg);	
				    return true;
				}				
			}
		}
		//验证是否能删除--例如上级机构被其他下下机构使用/
		long totalCount=getTotalCount(schemaId, "parentId", fValue, ctx);			
		if(totalCount>0L) {
			    int code = 550;
			    String msg = "本机构包含相关子机构,不允许删除!";
			    res.put("x-response-code", code);
			    res.put("x-response-msg", msg);	
			    return true;
		}		
		// Only institutions are checked for offices and personnel, matched on the request's own
		// fieldName.
		if(OrganEntryName.equals(schemaId)){
			//验证科室是否能删除			
			totalCount=getTotalCount(OfficeEntryName, fName, fValue, ctx);			
			if(totalCount>0L) {
				    int code = 550;
				    String msg = "本机构包含科室,不允许删除!";
				    res.put("x-response-code", code);
				    res.put("x-response-msg", msg);
				    return true;
			}
			//验证人员中是否存在该机构编号
			totalCount=getTotalCount("SYS_Personnel", fName, fValue, ctx);			
			if(totalCount>0L) {
				    int code = 550;
				    String msg = "本机构包含人员,不允许删除!";
				    res.put("x-response-code", code);
				    res.put("x-response-msg", msg);
				    return true;
			}
		}
		// False lets doRemove go on with the deletion.
		return false;
	}
	
	/**
	 * 重新加载机构或科室字典
	 * @param schemaId
	 */
	private void reload(String schemaId){
		// Any schema other than the institution entry, including null, reloads officeDic.
		if(OrganEntryName.equals(schemaId)){
			Dictionaries.instance().reload("organizationDic");
		}else{
		    Dictionaries.instance().reload("officeDic");
		}
	}
	
	/**
	 * 获取字段值匹配的记录总数
	 * @param entryName
	 * @param queryField
	 * @param fieldValue
	 * @param ctx
	 * @return
	 * @throws DataAccessException
	 */
	private long getTotalCount(String entryName,String queryField,String fieldValue,Context ctx) throws DataAccessException{
		// Shared counter for the duplicate and in-use checks above.
		return TotalCountUtil.getTotalCount(entryName, queryField, fieldValue, ctx);		
	}
	
	/**
	 * 当没有使用组织架构时，更新人员表中当前用户的相关信息
	 */
	private void updatePersonInfo(String field,String value,Context ctx){
		// Acts only when UsersController has no config document for the current user. It then sets
		// the given code field on that user's SYS_Personnel row. Without "$dbSession" in the
		// context nothing is written. A query failure rolls back the transaction and is only
		// logged, so doSave still continues to reload.
		User user = (User) ctx.get("user.instance");
		String uid = user.getId();
		Document doc = UsersController.instance().getConfigDoc(uid);
		if(doc==null){
			StringBuffer hql = new StringBuffer();
			hql.append("update ").append("SYS_Personnel").append(" set ").append(field).append("=?")
				.append(" where personId=?");
			Session ss = null;
			if (ctx.has("$dbSession")) {
				ss = (Session) ctx.get("$dbSession");
				try{
					 // Positional parameters: 0 is the new code and 1 is the user id matched
					 // against personId.
					 ss.createQuery(hql.toString()).setParameter(0,value).setParameter(1, uid).executeUpdate();
				}catch(Exception e){
					ss.getTransaction().rollback();
					LOGGER.error(e.getMessage());
				}				
			}
		}
	}	
}
