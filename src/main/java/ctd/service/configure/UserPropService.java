/*
 * Manages a user's role entries and their property rows, dispatching on "op" to save, log off,
 * list or describe them. Saving writes the role map to the DatabaseUserLoader.RoleEntry entity and
 * its "roleprops" to BASE_RoleProperties, linked by the role's numeric id "urt"; an update first
 * deletes the old property rows. After the database work, save and logoff both reload dictionaries
 * and the cached user, send a "userUpdate" watcher event, and publish through the
 * "platformDataPub" bean when present. All database work uses the Hibernate session stored under
 * "$dbSession" in the context.
 */
package ctd.service.configure;

import ctd.account.UserRoleToken;
import ctd.accredit.DatabaseUserLoader;
import ctd.accredit.UsersController;
import ctd.bshiip.PlatformDataPubInterface;
import ctd.configure.ConfigDicConstants;
import ctd.util.DomainUtil;
import ctd.controller.watcher.WatchHelper;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.service.dao.SimpleQuery;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.context.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @description 用户角色类
 */
public class UserPropService extends DBService{
	
	private static final Logger LOGGER=LoggerFactory.getLogger(UserPropService.class);
	
	public UserPropService(){
		// Enables the transaction support inherited from DBService; the handlers roll back the
		// context session's transaction when their database work fails.
		transactionSupport=true;
	}
	
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		// Only a missing op gets code 401; an unknown non-empty op returns without writing
		// anything to the response.
		String cmd = (String)req.get("op");
		if (StringUtils.isEmpty(cmd)){
			int code = 401;
			String msg = "op missing";
			setCode(res, code, msg, null);
			return;
		}
		if("update".equals(cmd) || "create".equals(cmd)){
			doSave(req,res,ctx);
			return;
		}else if("logoff".equals(cmd)){
			doLogoff(req,res,ctx);
			return;
		}else if(cmd.equals("query")){
			doQuery(req,res,ctx);
			return;
		}else if(cmd.equals("queryprop")){
			queryUserProp(req,res,ctx);
			return;
		}
	}
	
	/**
	 * 保存
	 */
	@SuppressWarnings("unchecked")
	public void doSave(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		String op = (String)req.get("op");
		Map<String, Object> rec = (HashMap<String,Object>) req.get("body");
		// A missing or empty userId gives code 601 before any database work.
		String uid = (String) rec.get("userId");
		if (StringUtils.isEmpty(uid)){
			int code = 601;
			String msg = "userId missing";
			setCode(res, code, msg, null);
			return;
		}
		Session ss = null;
		if(ctx.has("$dbSession")){
			ss = (Session) ctx.get("$dbSession");
		}else{
			throw new DataAccessException("MissingDatebaseConnection");
		}
		// fixPropData builds the map that is actually persisted; the raw body is still used for
		// "roleprops" and for publishing.
		Map<String,Object> data = UserUtilService.fixPropData(rec);
		Map<String, Object> GenValues = new HashMap<String, Object>();
		try {//保存到角色表，保存到属性表
			String IP = (String)ctx.get("$ClientIpAddress");
			int urt;
			if(op.equals("create")){
				// On create, the generated primary key becomes urt; a key of 17, for example,
				// links every new property row to urt 17 and is returned as the body's "id".
				Serializable pKey = ss.save(DatabaseUserLoader.RoleEntry, data);
				urt =  ((Number) pKey).intValue();
				GenValues.put("id", pKey);
				LOGGER.info(JSONUtils.toString(UserUtilService.getLogData("0",IP,uid,data)));
			}else{
				// On update, the role id in the fixed data is stored back as a Long before
				// merging, and the role's existing property rows are deleted so the incoming list
				// replaces them.
				urt = ((Number) data.get("id")).intValue();
				data.put("id", Long.valueOf(urt));
				ss.merge(DatabaseUserLoader.RoleEntry, data);
				removeRoleProps(urt, ss);
				LOGGER.info(JSONUtils.toString(UserUtilService.getLogData("1",IP,uid,data)));
			}
			// Each property map is given the urt and saved as a new row; the first failure aborts
			// the loop and reaches the outer catch.
			List<Map<String,Object>> roleprops = (List<Map<String,Object>>)rec.get("roleprops");
			if(roleprops!=null){
				for(Map<String,Object> prop : roleprops){
					try{
						prop.put("urt", urt);
						ss.save("BASE_RoleProperties", prop);				
					}catch(Exception e){
						throw e;
					}
				}
			}				
		} catch (Exception e) {
			// Any failure rolls back the context session's transaction and is rethrown as
			// DataAccessException, so the response code, cache refresh and publish below are
			// skipped.
			ss.getTransaction().rollback();
			throw new DataAccessException(e.getMessage(), e);
		}
		
		setCode(res, 200, "success", GenValues);
		//刷新相关字典
		DictionaryController.instance().reloadDicByEntityName("UserRoleToken a,User b,SYS_Personnel c");
		//刷新缓存中的用户
		UsersController.instance().reload(uid);
		WatchHelper.send("userUpdate", uid, 0);
		
		if(AppContextHolder.containBean("platformDataPub")){
			PlatformDataPubInterface pub = (PlatformDataPubInterface) AppContextHolder.getBean("platformDataPub");
			pub.pubUserPropData(rec, op);
		}
	}
	
	/**
	 * Deletes every BASE_RoleProperties row with the given urt; exceptions are swallowed, so
	 * callers go on whether or not the delete succeeded.
	 */
	private void removeRoleProps(int urt, Session ss){
		try {
			StringBuffer hql = new StringBuffer("delete from ");
			hql.append("BASE_RoleProperties").append(" where urt = :urt");
			Query q=ss.createQuery(hql.toString());
			q.setInteger("urt", urt).executeUpdate();			
		} catch (Exception e) {
			// 删除失败时忽略
		}
	}
	
	// 逻辑删除
	@SuppressWarnings("unchecked")
	public void doLogoff(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		// Unlike doSave, logoff reads "userId" and "pkey" straight from the request rather than
		// from a body; pkey is the role entry's id and must be an Integer.
		String uid = (String)req.get("userId");
		if (StringUtils.isEmpty(uid)){
			int code = 601;
			String msg = "userId missing";
			setCode(res, code, msg, null);
			return;
		}
		int pkey = ((Integer)req.get("pkey")).intValue();
		UserRoleToken token = UserRoleToken.getCurrent();
		// The role held by the current login token cannot be logged off; role ids are compared,
		// not user ids, and a match gives code 405.
		if(token!=null && pkey == token.getId().intValue()){
			int code = 405;
			String msg = "当前登陆角色不能注销";
			setCode(res, code, msg, null);
			return;
		}
		StringBuffer hql = new StringBuffer();
		hql.append("update ").append(DatabaseUserLoader.RoleEntry).append(" set logoff=? where id=?");
		Session ss = null;
		if(ctx.has("$dbSession")){
			ss = (Session) ctx.get("$dbSession");
		}else{
			throw new DataAccessException("MissingDatebaseConnection");
		}
		try {
			// Marks the role entry logged off by setting logoff to "1" instead of deleting it,
			// then removes its property rows; the "content" map is used only for the log record.
			ss.createQuery(hql.toString()).setParameter(0, "1").setParameter(1, Long.valueOf(pkey)).executeUpdate();
			removeRoleProps(pkey, ss);
			String IP = (String)ctx.get("$ClientIpAddress");
			Map<String,Object> props = (Map<String,Object>) req.get("content");
			LOGGER.info(JSONUtils.toString(UserUtilService.getLogData("2",IP,uid,UserUtilService.fixPropData(props))));
		} catch (Exception e) {
			ss.getTransaction().rollback();
			throw new DataAccessException(e.getMessage(), e);
		}
		//刷新相关字典
		DictionaryController.instance().reloadDicByEntityName("UserRoleToken a,User b,SYS_Personnel c");
		//刷新缓存中的用户
		UsersController.instance().reload(uid);
		WatchHelper.send("userUpdate", uid, 0);
		if(AppContextHolder.containBean("platformDataPub")){
			// The publisher receives only the user id and the role id, under "uid" and "roleid".
			Map<String,Object> userprop = new HashMap<String,Object>();
			userprop.put("uid", uid);
			userprop.put("roleid", pkey);
			PlatformDataPubInterface pub = (PlatformDataPubInterface) AppContextHolder.getBean("platformDataPub");
			pub.pubUserPropLogoff(userprop);
		}
	}
		
    @SuppressWarnings("unchecked")
    public void doQuery(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException  {
		// SimpleQuery fills res with the rows; each row then gains a roleId that joins manaUnitId,
		// "@" and jobId, plus display texts for the unit and the role taken from the position
		// dictionary of the row's domain.
		SimpleQuery qc=new SimpleQuery();
		qc.execute(req,res,ctx);
		List<Map<String,Object>> records = (List)res.get("body");
		if(records!=null){
			for(Map<String,Object> m:records){
				String unitId = (String) m.get("manaUnitId");
				String roleId = S.join(new String[]{unitId,"@",(String) m.get("jobId")});
				m.put("manageUnitId_text", getDicValue(unitId,(String) m.get("domain")));
				m.put("roleId", roleId);
				m.put("roleId_text", getDicValue(roleId,(String) m.get("domain")));
			}
		}
	}
    /**
     * 角色属性
     * @param req
     * @param res
     * @param ctx
     */
    @SuppressWarnings("unchecked")
    private void queryUserProp(Map<String, Object> req, Map<String, Object> res, Context ctx){
    	// Without a body the response is left unchanged.
    	Map<String,Object> rec =  (Map<String,Object>) req.get("body");
    	//参数不对
    	if(rec == null) return;
    	// Properties come from the body's "roleprops" unless flag is "update"; then they are
    	// queried from BASE_RoleProperties with the body's "cnd" and replace the list only if the
    	// query wrote a body, while a query error is logged and the body's list kept.
    	List<Map<String,Object>> props = (List<Map<String,Object>>) rec.get("roleprops");
    	//需要查询数据库
    	if("update".equals(rec.get("flag"))){
    		req.put("cnd", rec.get("cnd"));
    		req.put("schema", "BASE_RoleProperties");
    		SimpleQuery qc=new SimpleQuery();
    		try {
    			qc.execute(req,res,ctx);
    			if(res.containsKey("body")){
    				props = (List<Map<String,Object>>) res.get("body");
    			}
    		} catch (ServiceException ignore) {
    				LOGGER.error(ignore.getMessage());
    		}
    	}
    	List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
    	if(props!=null && props.size()>0){
    		try{
	    		// Each property is described through the "<domain>.roleprop" schema: hKey and
	    		// hValue keep the raw key and value, key is the item's alias, and value is the
	    		// dictionary text when the item references a dictionary.
	    		String domain = (String)req.get("domain");
	    		Schema sc = SchemaController.instance().getSchema(domain + ".roleprop");
	    		for(Map<String,Object> prop : props){
	    			Map<String,Object> p = new HashMap<String,Object>();
	    			String propKey = (String) prop.get("propKey");
	    			String propValue = (String) prop.get("propValue");
	    			p.put("hKey", propKey);
	    			p.put("hValue",propValue);
	        		p.put("key", sc.item(propKey).getAlias());
	        		Dictionary dic = sc.item(propKey).getRefDic();
	        		if(dic==null){
	        			p.put("value", propValue);
	        		}else{
	        			String text = "";
	        			Dictionary d = dic;
	        			// A comma-separated value is translated piece by piece and rejoined; "a,b"
	        			// becomes the text of a, a comma, then the text of b, with the leading
	        			// comma from the loop dropped by substring(1).
	        			if(propValue.indexOf(",")== -1){
	        				text = d.getText(propValue);
	        			}else{
	        				String[] keys = propValue.split(",");
	        				StringBuffer sb = new StringBuffer();
	        				for(String s : keys){
	        					sb.append(",").append(d.getText(s));
	        				}
	        				text = sb.substring(1);
	        			}
	        			p.put("value", text);
	        		}
	    			data.add(p);
	    		}
    		}catch(Exception e){
    			LOGGER.error(e.getMessage());
    		}
    	}
    	res.put("body", data);
		res.put("code", 200);
    }
    
    private String getDicValue(String key, String domain){
    	// Looks up the position dictionary for the given domain and returns the text for key.
    	return DictionaryController.instance().getDic(DomainUtil.getIdWithDomain(ConfigDicConstants.PositionDic, domain)).getText(key);
    }
    
    /**
     * As in UserConfig, body is written only when non-null, so an existing body is kept.
     */
    protected void setCode(Map<String, Object> res, int code, String msg, Object body){
		res.put("code", code);
		res.put("msg", msg);
		if (body != null){
			res.put("body", body);
		}
	}
	
}
