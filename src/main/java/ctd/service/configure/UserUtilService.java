/*
 * Saves and deletes user accounts together with their role tokens and role property rows, checks
 * whether an id or active roles already exist, and updates user profile fields. saveOrUpdate,
 * removeUser and check use the Hibernate session the caller put in the context under "$dbSession"
 * and never close it; saveOrUpdate and removeUser roll it back on failure. updateUserProfile
 * instead opens, commits and closes its own session from the "mySessionFactory" bean. getProp and
 * fixPropData reshape incoming role maps, and getLogData builds the audit entry that saveOrUpdate
 * logs for each role it saves.
 */
package ctd.service.configure;

import ctd.account.UserRoleToken;
import ctd.accredit.DatabaseUserLoader;
import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.WatchHelper;
import ctd.dao.QueryResult;
import ctd.dao.SimpleDAO;
import ctd.dao.exception.DataAccessException;
import ctd.dao.exception.QueryDataAccessException;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.converter.ConversionUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserUtilService {
	private static final Logger LOGGER = LoggerFactory.getLogger(UserUtilService.class);

    /**
     * Schema entry names passed to queryUser; removeUser reads a user's existing roles through
     * RoleEntry.
     */
    public static final String UserEntry = "platform.reg.schemas.BASE_User";
    public static final String RoleEntry = "platform.reg.schemas.BASE_UserRoles";
    public static final String RolePropEntry = "platform.reg.schemas.BASE_RoleProperties";
    
    /**
     * Entity names concatenated into HQL; RolePropEntity is also the entity name used when a plain
     * map is saved.
     */
    public static final String UserEntity = "User";
    public static final String RoleEntity = "UserRoleToken";
    public static final String RolePropEntity = "BASE_RoleProperties";
    
    /**
     * Used both as keys of incoming record maps and as property names in HQL.
     */
    public static final String fieldRole = "roleId";
    public static final String fieldUserId = "userId";
    public static final String fieldId = "id";
    public static final String fieldUserName = "personName";
    public static final String fieldPassword = "password";
    public static final String fieldVersion = "userVersion";
    public static final String fieldUserUnit = "manageUnitId";
    public static final String fieldUserCreateDt = "createDt";
    public static final String fieldPost = "post";
    
    public static final String Domain = "domain";
    public static final String fieldUserImg = "photo";
    
    public static final String roleProps = "roleprops";
    
    public static final String entryName = "UserRoleToken a,User b,SYS_Personnel c";
	
	/**
	 * 保存用户
	 */
    public static Map<String, Object> saveOrUpdate(final Map<String, Object> rec, Context ctx) throws DataAccessException {
    	// Gets the generated user key under "id" after a create; an update returns the map empty.
    	Map<String, Object> genValues = new HashMap<String, Object>();
    	String op = (String)rec.get("op");
    	// A missing op means create; any value other than "create" takes the update branch further
    	// down.
    	if (S.isEmpty(op)) op = "create";
		Session ss=null;
		if(ctx.has("$dbSession")){
		  ss= (Session)ctx.get("$dbSession");
		}else{
		  throw new DataAccessException("MissingDatebaseConnection");
		}
		try {
			Date createDt = new Date();
			// An update keeps the stored creation time, so rec must carry createDt as "yyyy-MM-dd
			// HH:mm:ss" text; a missing or unparsable value throws and ends in the rollback below.
			if ("update".equals(op)) {
				  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				  createDt = sdf.parse((String)rec.get("createDt"));
			}
			rec.put("createDt", createDt);
			// The User conversion reads name, so personName is copied into it first.
			rec.put("name", rec.get("personName"));
			User user=(User) ConversionUtils.convert(rec, User.class);
			if ("create".equals(op)) {
				// The user is saved before its roles, so the key exists before any role row is
				// written.
				Serializable pKey = ss.save(user);
				List<Map<String, Object>> props = (List<Map<String, Object>>)rec.get("roles");
				if (props != null && props.size() > 0) {
					String IP = (String)ctx.get("$ClientIpAddress");
					for (Map<String, Object> r : props) {
						UserRoleToken ur = getProp(r);
						Serializable pkey = ss.save(ur);
						// Audit line with status "0", the client IP from "$ClientIpAddress" and
						// the role map without its "_text" keys.
						LOGGER.info(JSONUtils.toString(getLogData("0", IP, (String)rec.get("id"), fixPropData(r))));
						List<Map<String, Object>> roleprops = (List<Map<String, Object>>)r.get("roleprops");
						if (roleprops != null) {
							for (Map<String, Object> prop : roleprops) {
								try {
									// Links each property row to the role token just saved through
									// "urt", then saves it as a map entity.
									prop.put("urt", pkey);
									ss.save(RolePropEntity, prop);
								} catch(Exception e) {									
									throw e;
								}
							}
						}
					}
				}
				genValues.put(fieldId, pKey);
			} else {
				// An update writes only the User row; roles and role properties in rec are
				// ignored.
				ss.update(user);
			}
		} catch(Exception e) {
			LOGGER.error(e.getMessage());
			// Rolls back the caller's transaction, undoing every save made above in this call.
			ss.getTransaction().rollback();
			throw new DataAccessException(e.getMessage(), e);
		}
		return genValues;
    }
    /**
     * Drops "roleprops" and every key containing "_text", passes roleId through S.substringAfter
     * with "@", and sets userId from the role map's own "id", overriding any userId copied in the
     * loop.
     */
    private static UserRoleToken getProp(Map<String, Object> rec) {
    	Map<String, Object> data = new HashMap<String, Object>();
    	for (Map.Entry<String,Object> entry : rec.entrySet()) {
    		String key = entry.getKey();
    		if (roleProps.equals(key) || key.contains("_text")) continue;
    		Object value = entry.getValue();
			if (fieldRole.equals(key)) {
				value = S.substringAfter((String)value,"@");
			}
    		data.put(key, value);
    	}
    	data.put(fieldUserId, rec.get(fieldId));
    	return (UserRoleToken) ConversionUtils.convert(data, UserRoleToken.class);
    }
    public static boolean removeUser(Map<String, Object> rec, Context ctx) throws DataAccessException {
		// Deletes the user's role tokens in one domain, optionally narrowed by one extra field,
		// and deletes the User row only when that removed every role the user had.
		int count=0;
		Session ss=null;
		if(ctx.has("$dbSession")){
		  ss= (Session)ctx.get("$dbSession");
		}else{
		  throw new DataAccessException("MissingDatebaseConnection");
		}
		String userId = (String)rec.get(fieldUserId);
		String domain = (String)rec.get(Domain);
		String userHql = "delete from " + UserEntity + " where " + fieldId + "=?";
		String roleHql = "delete from " + RoleEntity + " where " + fieldUserId + "=? and " + Domain+ "=?";
		String exp = "['eq',['$','" + fieldUserId + "'],['s','" + userId + "']]";
        try {
			QueryResult qr = queryUser(RoleEntry, exp, ctx);			
			List<Map<String,Object>> res = qr.getRecords();
			String qField = (String)rec.get("queryField");
			if(!S.isEmpty(qField)){
				// queryField is concatenated into HQL, so it must consist of word characters only.
				if (!qField.matches("\\w+")) {
					throw new DataAccessException("InvalidQueryField");
				}
				String value = (String)rec.get(qField);
				// For manageUnitId the value is a prefix: "3301" binds length 4 and matches every
				// unit code whose first four characters are "3301".
				if (fieldUserUnit.equals(qField)){
					roleHql = roleHql + " and substring(" + qField +",1,?)=?";
					count = ss.createQuery(roleHql).setParameter(0, userId).setParameter(1, domain).setParameter(2,value.length()).setParameter(3, value).executeUpdate();
				}else{
					roleHql = roleHql + " and " + qField + "=?";
					count = ss.createQuery(roleHql).setParameter(0, userId).setParameter(1, domain).setParameter(2, value).executeUpdate();
				}
			}else{
				count = ss.createQuery(roleHql).setParameter(0, userId).setParameter(1, domain).executeUpdate();
			}
			// The role count was read before deletion across all domains; e.g. 3 found but 2
			// deleted keeps the User row and returns false.
			if (res.size() == count) {
				ss.createQuery(userHql).setParameter(0, userId).executeUpdate();	
			} else {
				return false;
			}
		}catch(Exception e){
			ss.getTransaction().rollback();
			throw new DataAccessException(e.getMessage(),e);
		}
        return true;
    }

    /**
     * Single quotes become double quotes so the list expression parses as JSON. Any failure is
     * only logged, and the result is then null.
     */
    public static QueryResult queryUser(String entryName, String exp, Context ctx){
    	QueryResult qr =null;
        try
        {
          Schema sc = SchemaController.instance().getSchema(entryName);
          exp= exp.replaceAll("'","\"");
          List<?> queryCnd=(List<?>) JSONUtils.parse(exp, List.class);
          SimpleDAO dao = new SimpleDAO(sc,ctx);
          qr= dao.find(queryCnd);
        } catch (DataAccessException e1) {
			LOGGER.error("user NoSuchSchema");
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
        return qr;
    }
    
    /**
     * True when no User row has this id.
     */
    public static boolean checkUser(String id, Context ctx) throws DataAccessException {
		StringBuffer hql = new StringBuffer();
		hql.append("select count(*) from ")
		    .append(UserEntity).append(" where ").append(fieldId).append("=?");
		return check(hql.toString(), id ,ctx);
	}
    
    /**
     * True when the user holds no role token with logoff '0'.
     */
    public static boolean checkUserRoles(String id, Context ctx) throws DataAccessException {
		StringBuffer hql = new StringBuffer();
		hql.append("select count(*) from ")
		    .append(RoleEntity).append(" where logoff = '0' and ").append(fieldUserId).append("=?");
		return check(hql.toString(), id ,ctx);
	}
    
    /**
     * Binds id to the single positional parameter and returns false on any nonzero count; query
     * failures are rethrown as QueryDataAccessException.
     */
    private static boolean check(String hql, String id, Context ctx) throws DataAccessException {
    	Session ss=null;
		if(ctx.has("$dbSession")){
		  ss= (Session)ctx.get("$dbSession");
		}else{
		  throw new DataAccessException("MissingDatebaseConnection");
		}
		try {
			List<?> ls = ss
					.createQuery(hql)
					.setParameter(0,id)
					.list();
			long totalCount = (Long)ls.iterator().next();
			if(totalCount != 0) return false;
		} catch (Exception e) {
			throw new QueryDataAccessException(e.getMessage(), e);
		}
		return true;
    }
    
	/**
	 * Every key except "id" becomes "key=?" in the set clause, and "id" supplies the where value.
	 */
	public static boolean updateUserProfile(Map<String, Object> data) {
		SessionFactory sf = getSessionFactory();
		List<Object> v = new ArrayList<Object>();
		StringBuffer where = new StringBuffer();
		StringBuffer hql = new StringBuffer();
		// Values and set fragments come from the same loop, so parameter i lines up with fragment
		// i.
		for (String k : data.keySet()) {			
			if (k.equals(fieldId)) continue;
			// A key with non-word characters aborts with false before any database work.
			if (!k.matches("\\w+")) return false;
			v.add(data.get(k));
			where.append(",").append(k).append("=? ");
		}	

		// For keys name and phone this yields "set name=? ,phone=?"; substring(1) drops the
		// leading comma.
		hql.append("update ").append(DatabaseUserLoader.UserEntry).append(" set ")
		   .append(where.substring(1).trim())
		   .append(" where ").append(DatabaseUserLoader.fieldUserId).append("=?");
		Session ss = null;
		try {
			ss = sf.openSession();
			ss.beginTransaction();
			Query query = ss.createQuery(hql.toString());
			int length = v.size();
			for (int i = 0; i < length; i++) {
				query.setParameter(i, v.get(i));
			}
			String uid = (String)data.get(fieldId);
			// The id binds to the last positional parameter, after all set values.
			query.setParameter(length, uid);
			int q = query.executeUpdate();
			ss.getTransaction().commit();
			// The cache reload and the "userUpdate" watch message run only after the commit
			// succeeds.
			UsersController.instance().reload(uid);
			WatchHelper.send("userUpdate",uid,0);  //添加推送消息
			// True only when exactly one row changed; any exception is logged and yields false.
			return (q == 1);
		} catch(Exception e) {
			LOGGER.error(e.getMessage());
			return false;
		} finally {
			 if (ss != null && ss.isOpen()) {
				 ss.close();	 
			 }
		}		
	}
	
	/**
	 * Same reshaping as getProp but keeps "roleprops", returns a plain map and gives an empty map
	 * for null.
	 */
	protected static Map<String, Object> fixPropData(Map<String, Object> rec) {
    	Map<String, Object> data = new HashMap<String, Object>();
		if (rec != null) {
	    	for (Map.Entry<String,Object> entry : rec.entrySet()) {
	    		String key = entry.getKey();
	    		if (key.contains("_text")) continue;
	    		Object value = entry.getValue();
				if (fieldRole.equals(key)) {
					value = S.substringAfter((String)value,"@");
				}
	    		data.put(key, value);
	    	}
		}
    	return data;
	}
	protected static HashMap<String, String> getLogData(String status, String IP, String targetUser, Map<String, Object> content) {
		HashMap<String, String> logData = new HashMap<String, String>();
		// An IllegalStateException below is swallowed, and the map is returned with whatever was
		// filled in so far.
		try {
			UserRoleToken token = UserRoleToken.getCurrent();
			logData.put("userId", token.getUserId());
			logData.put("userName", token.getUserName());
			logData.put("roleId", token.getRoleId());
			logData.put("manageUnitId", token.getManageUnitId());
			logData.put("domain", token.getDomain());
			logData.put("ipaddress", IP);
			logData.put("macaddress", "");
			logData.put("status", status);
			String targetRole = (String)content.get("roleId");
			logData.put("targetRole", targetRole);
			// Without a target user id, the entry names the users holding the target role instead.
			if (S.isEmpty(targetUser)) targetUser = "拥有" + targetRole + "角色的用户";
			logData.put("targetUser", targetUser);
			if (content != null && content.size() > 0) {
				logData.put("content",JSONUtils.toString(content));
			}
		} catch (IllegalStateException e) {
			
		}
		return logData;
	}
	private static SessionFactory getSessionFactory() {	
		SessionFactory sf = (SessionFactory) AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		return sf;
	}
}
