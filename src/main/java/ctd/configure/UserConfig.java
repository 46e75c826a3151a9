/*
 * Creates, updates, removes and queries user records as a DBService dispatched by "op", with
 * transaction support enabled in the constructor. Create and update validate the request body
 * through checkData, then call saveOrUpdate. saveOrUpdate hashes the password if needed, saves
 * through DatabaseUserLoader and reloads the user in UsersController. propQuery runs SimpleQuery
 * and then adds dictionary texts to each returned record. Failures are reported as codes through
 * CodeTool.
 */
package ctd.configure;

import ctd.accredit.DatabaseUserLoader;
import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.config.schema.SchemaItem;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.service.dao.SimpleQuery;
import ctd.util.CodeTool;
import ctd.util.DomainUtil;
import ctd.util.MD5StringUtil;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UserConfig extends DBService {
	public UserConfig() {
		transactionSupport=true;
	}

	@Override
	public void execute(Map<String,Object>req,  Map<String,Object>res, Context ctx)
			throws ServiceException {
		String cmd = (String)req.get("op");
		if(StringUtils.isEmpty(cmd)) {
			 int code=401;
			 String msg="op missing";
			 CodeTool.setCodeToResponse(res, code, msg);
			 return;
		}
		// An unknown op returns without writing any response code.
		if(cmd.equals("create")) {
			doSave(req,res,ctx);
			return ;
		}
		if(cmd.equals("update")) {
			doUpdate(req,res,ctx);
			return ;
		}
		if(cmd.equals("remove")) {
			doRemove(req,res,ctx);
			return ;
		}
		if(cmd.equals("propQuery")) {
			doQuery(req,res,ctx);
			return ;
		}
	}
	
	public void doSave(Map<String,Object>req,Map<String,Object>res, Context ctx)
			throws DataAccessException {
		Map<String,Object> rec = checkData(req,res);
		if(rec == null)
			return ;
		String id = (String) rec.get("userId");
		// User ids may hold only letters, digits, underscore and hyphen, so "a.b" is rejected with
		// 405.
		if(!id.matches("[\\w-]+")){
			int code = 405;
			String msg="工号只能由数字、字母、_、- 组成！";
			CodeTool.setCodeToResponse(res, code, msg);
			return;
		}
		// checkUser returning false means the id is already taken, which returns 550.
		boolean f = DatabaseUserLoader.checkUser(id,ctx);
		if(!f){
			int code = 550;
			String msg="用户名已经存在,不允许保存！";
			CodeTool.setCodeToResponse(res, code, msg);
			return;
		}
		// Only creation requires a non-empty "prop" list (403 otherwise); update skips this check.
		List<Map<String, Object>> props =  (List<Map<String, Object>>)rec.get("prop");
		if(props==null || props.size()==0) {
			int code=403;
			String msg="No prop Data";			
			CodeTool.setCodeToResponse(res, code, msg);
			return;
		}
		saveOrUpdate(req,res,ctx);
	}
	
	
	public void doUpdate(Map<String,Object>req,Map<String,Object>res, Context ctx){
		Map<String,Object> rec = checkData(req,res);
		if(rec == null)
			return ;
		saveOrUpdate(req,res,ctx);
	}
	
	public void doRemove(Map<String,Object>req,Map<String,Object>res, Context ctx){
		Map<String,Object> rec = (HashMap<String, Object>) req.get("body");
		if(rec == null) {
			 int code=403;
			 String msg="NoDataFound";
			 CodeTool.setCodeToResponse(res, code, msg);
			 return;
		}
		String userId = (String)rec.get("userId");
		if(StringUtils.isEmpty(userId)){
			 int code=601;
			 String msg="userId missing";
			 CodeTool.setCodeToResponse(res, code, msg);
			 return;
		}
		User user = (User)ctx.get("user.instance");
		// The logged-in user cannot delete their own account (405).
		if(userId.equals(user.getId())){
			 int code=405;
			 String msg="当前登陆用户不能删除";
			 CodeTool.setCodeToResponse(res, code, msg);
			 return;
		}
		try {
			DatabaseUserLoader.removeUser(rec, ctx);
			// The cached user is reloaded only after a successful removal. A DataAccessException
			// yields 501 instead.
			UsersController.instance().reload(userId);
		} catch (DataAccessException e) {
			int code=501;
			String msg="DataAccessException:"+e.getMessage();
			CodeTool.setCodeToResponse(res, code, msg);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void doQuery(Map<String,Object>req,Map<String,Object>res, Context ctx) throws ServiceException{
		SimpleQuery qc  = new SimpleQuery();
		qc.execute(req, res, ctx);
		// SimpleQuery leaves its records in res under "body", and they are enriched in place.
		List<Map<String,Object>> records = (List<Map<String,Object>>)res.get("body");
		if(records != null) {
			Schema sc = SchemaController.instance().getSchema("SYS_UserProp");
			for(Map<String,Object> m:records) {
				String domain  = (String)m.get("domain");
				SchemaItem si = sc.item("manaUnitId");
				// Each record's manaUnitId and post are translated with the dictionaries that
				// SYS_UserProp assigns to those items, resolved in the record's own domain.
				m.put("manaUnitId_text", getDicValue(m.get("manaUnitId"),domain,si));
				si = sc.item("post");
				m.put("post_text", getDicValue(m.get("post"),domain,si));
			}
		}
	}
	
	
	
	
	private void saveOrUpdate(Map<String,Object>req,Map<String,Object>res, Context ctx){
		Map<String,Object> rec = (HashMap<String, Object>) req.get("body");
		String cmd = (String)req.get("op");
		// The op is copied into the record so the loader can distinguish create from update.
		rec.put("op", cmd);
		String psw = (String) rec.get("password");
		// A 32-character password is taken as an existing MD5 hex digest and stored as is. Any
		// other length, e.g. "abc", is replaced by its MD5 digest.
		if(psw.length()!=32) {
			psw = MD5StringUtil.MD5Encode(psw);
			rec.put("password", psw);
		}
		String id = (String)rec.get("userId");
		try {
			Map<String, Object> genValues = DatabaseUserLoader.saveUser(rec, ctx);
			if (genValues != null) {
				// The stored (hashed) password is put into the returned generated values.
				genValues.put("password",psw); 
				res.put("body", genValues);
			}
			UsersController.instance().reload(id);
		} catch (DataAccessException e) {
			int code=501;
			String msg="DataAccessException:"+e.getMessage();
			CodeTool.setCodeToResponse(res, code, msg);
		}
	}
	
	/**
	 * Returns the request body when it has a userId. Otherwise it writes 403 or 601 into res and
	 * returns null, and callers stop.
	 */
	public Map<String, Object> checkData(Map<String,Object>req, Map<String,Object>res){
		int code = 200 ;
		String msg = "Success";
		Map<String,Object> rec = (HashMap<String, Object>) req.get("body");
		if(rec == null) {
			 code=403;
			 msg="NoSaveDataFound";
			 CodeTool.setCodeToResponse(res, code, msg);
			return null ;
		}
		String id = (String)rec.get("userId");
		if(StringUtils.isEmpty(id)){
			 code=601;
			 msg="userId missing";
			 CodeTool.setCodeToResponse(res, code, msg);
			 return null;
		}
		return rec;
	}

	private String getDicValue(Object key,String domain,SchemaItem si) {
		String dicId = (String) si.getPropertys().get("_dicId");
		// The dictionary id is qualified with the record's domain, except for the current domain,
		// which uses the bare id.
		String id = DomainUtil.getIdWithDomain(dicId, domain);
		if(DomainUtil.isCurrentDomain(domain)){
			id = dicId;
		}
		// Sets the same "$fromDomain" context key that SchemaConfig.dic reads. It is not cleared
		// afterwards.
		ContextUtils.put("$fromDomain", domain);
		Dictionary dic = Dictionaries.instance().getDic(id);
		return dic.getText(String.valueOf(key));		
	}
}
