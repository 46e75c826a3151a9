/*
 * Exposes RPC operations over platform users: reading a user or its role tokens as maps, checking
 * an id-and-password string to list the caller's roles and peer users, creating and updating
 * users, querying and logging off role tokens by condition lists, and storing or reading resized
 * user photos under a folder two levels above the class path. Reads go through AccountCenter or
 * UserLocalLoader. Queries and writes open their own Hibernate session from the "mySessionFactory"
 * bean and close it in finally. Creation and logoff are handed to service beans run by
 * ServiceExecutor. Both find overloads share UserRoleTokenToMap, addProperties and convert to turn
 * tokens into maps.
 */
package ctd.service.remote;

import ctd.account.AccountCenter;
import ctd.account.UserRoleToken;
import ctd.account.user.User;
import ctd.account.user.UserLocalLoader;
import ctd.controller.exception.ControllerException;
import ctd.resource.ResourceCenter;
import ctd.schema.DataTypes;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.service.core.ServiceExecutor;
import ctd.service.remote.base.UserLoader;
import ctd.util.AppContextHolder;
import ctd.util.BeanUtils;
import ctd.util.JSONUtils;
import ctd.util.MD5StringUtil;
import ctd.util.S;
import ctd.util.annotation.RpcService;
import ctd.util.context.ContextUtils;
import ctd.util.converter.ConversionUtils;
import ctd.util.exp.ExpressionProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLoaderImpl implements UserLoader {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(UserLoaderImpl.class);
	
	/**
	 * Service id that createUser runs with op "create"; setServiceId replaces it. If no bean has
	 * the full id, the text after the first dot is used, e.g. "platform.userService" becomes
	 * "userService".
	 */
	private String serviceId = "platform.userService";
	
	/**
	 * Service id run once per matched token by logoff with op "logoff", using the same fallback to
	 * the text after the first dot.
	 */
	private String roleServiceId = "platform.userPropService";
	
	public UserLoaderImpl() {
		super();
	}

	@RpcService
	@Override
	public User getUser(String uid) {
		// A ControllerException from AccountCenter is dropped, so a failed lookup returns null to
		// the caller.
		try {
			return AccountCenter.getUser(uid);
		} catch (ControllerException e) {
		}
		return null;
	}
	
	
	/**
	 * Loads the user as a map, with its role tokens under "roles".
	 */
	@RpcService
	@Override
	public Map<String,Object> getUserById(String uid) {
		User user = null;
		HashMap<String, Object> res = null;
		List<HashMap<String, Object>> l = new ArrayList<HashMap<String, Object>>();
		UserLocalLoader loader = new UserLocalLoader();
		try {
			// If load throws ControllerException, res is still null and null is returned; because
			// the token loop runs before the JSON copy, a failure there also returns null.
			user = loader.load(uid);
			Collection<UserRoleToken> tokens = user.getUserRoleTokens();
			for(UserRoleToken t : tokens){
				HashMap<String, Object> k = UserRoleTokenToMap(t);
				l.add(k);
			}
			// Round-trips the user through JSON to get a plain map of its serialised fields, then
			// attaches the converted tokens under "roles".
			res = (HashMap<String, Object>) JSONUtils.parse(JSONUtils.toString(user), HashMap.class);
		    if (res != null) {
		        res.put("roles", l);
		    }
		} catch (ControllerException e) {
			return res;
		}
		return res;
	}
	
	
	/**
	 * The id is "userId,password". Returns the user's own roles as "current" and
	 * the users holding the listed roles in the same organs as "others".
	 */
	@RpcService
	@Override
	public String getRolesById(String id) {
		// The id is split at the first comma, so "u1,abc" gives uid "u1" and password "abc".
		String uid = S.substringBefore(id, ",");
		String psw = S.substringAfter(id, ",");
		// Role id suffixes; each is joined to every organ's prefix to choose which peer tokens to
		// list.
		String roles[] = {"01", "05", "08", "50"};
		User user = null;
		Map<String, Object> result = new HashMap<String, Object>();
		HashMap<String, Object> resData = new HashMap<String, Object>();
		List<HashMap<String, Object>> current = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object>> others = new ArrayList<HashMap<String, Object>>();
		UserLocalLoader loader = new UserLocalLoader();
		SessionFactory sf = AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		Session ss = null;
		
		try {
			user = loader.load(uid);
			// The plain password is MD5-encoded before it is compared.
			if (!user.validatePassword(MD5StringUtil.MD5Encode(psw))) {
				// On a wrong password or a forbidden user only "info" is set, and "current" and
				// "others" are returned as empty lists.
				resData.put("code", 501);
				resData.put("msg", "PasswordNotRight");
				result.put("info", resData);
				
			} else if (user.isForbidden()) {
				resData.put("code", 404);
				resData.put("msg", "StatusNotRight");
				result.put("info", resData);
				
			} else {
				
				Collection<UserRoleToken> tokens = user.getUserRoleTokens();
				// Insertion-ordered set, so each organ is queried once, in the order its first
				// token appears.
				Set<String> organs = new LinkedHashSet<String>();
				
				for(UserRoleToken t : tokens){
					HashMap<String, Object> role = new HashMap<String, Object>();
					
					String roleId = t.getRoleId();
					String roleName = t.getRoleName();
					String manageUnitId = t.getManageUnitId();
					String manageUnitName = t.getManageUnitName();
					String domain = t.getDomain();
					
					
					// The key joins manage unit and role, e.g. unit "u9" and role "r1" give
					// "u9@r1"; the text reads "roleName[unitName]".
					role.put("key", manageUnitId + "@" + roleId);
					role.put("text", roleName + "[" + manageUnitName + "]");
					role.put("domain", domain);
					role.put("id", t.getId());
					current.add(role);
					
					organs.add(t.getOrganId());
				}
				
				
				
				Set<String> uids = new LinkedHashSet<String>();
				Map<String, List<Map<String, Object>>> roleMap = new HashMap<String, List<Map<String, Object>>>();
				for(String organId : organs) {
					List<String> rolelist = new ArrayList<String>();
					for(String rid : roles){
						// Each suffix gets the organ id's part before the first dot, e.g. organ
						// "a.b" yields "a.01", "a.05", "a.08" and "a.50".
						rolelist.add(S.substringBefore(organId, ".") + "." + rid);
					}
					// The session from the previous organ is closed before a new one is opened, so
					// at most one is open; the last one is closed in finally.
					if (ss != null && ss.isOpen()) {
						ss.close();
					}
					ss = sf.openSession();
					String hql = "from UserRoleToken where organId =:organId and logoff =:logoff and roleId in (:idList)";
					Query q = ss.createQuery(hql);
					q.setParameter("organId", organId);
					// Only tokens whose logoff is "0" are matched.
					q.setParameter("logoff", "0");
					q.setParameterList("idList", rolelist);
					List<UserRoleToken> urs = q.list();
					for(UserRoleToken ur : urs) {
						String userId = ur.getUserId();
						uids.add(userId);
						// Tokens are grouped by user id, so a user holding several matched roles
						// appears once in others with all of them.
						if (!roleMap.containsKey(userId)) {
							roleMap.put(userId,  new ArrayList<Map<String, Object>>());
						}
						
						roleMap.get(userId).add((Map<String, Object>)ConversionUtils.convert(ur, Map.class));
					}
				}
				
				for (String userId : uids) {
					// The requesting user is also listed here if one of their own tokens matches
					// the query.
					User u = AccountCenter.getUser(userId);
					HashMap<String, Object> userMap = (HashMap<String, Object>) JSONUtils.parse(JSONUtils.toString(u), HashMap.class);
					userMap.put("roles", roleMap.get(userId));
					others.add(userMap);
				}
			}
		
		} catch (Exception e) {
		    // Any failure, such as a user load that throws, records code 500 with the exception
		    // message; whatever was already gathered into current and others is still returned.
		    resData.put("code", 500);
		    resData.put("msg", e.getMessage());
		    result.put("info", resData);
		} finally {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}
		
		result.put("current", current);
		result.put("others", others);
		// The result is serialised to a JSON string with the keys current and others, plus info on
		// failure.
		return JSONUtils.toString(result);
	}
	
	@SuppressWarnings("unchecked")
	@RpcService
	@Override
	public Map<String, Object> createUser(Map<String, Object> userData) {
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("op", "create");
		req.put("body", userData);
		String beanName = serviceId;
		if(!AppContextHolder.containBean(serviceId)){
			beanName = StringUtils.substringAfter(serviceId, ".");
		}

		// savePerson runs first, and its exception stops createUser before the user service
		// executes.
		savePerson(userData);

		// The service writes its output into res, which is returned as is.
		ServiceExecutor.execute(beanName, req, res,ContextUtils.getContext());
		return res;
	}

	private void savePerson(Map<String, Object> body) {

		SessionFactory sf = AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		Session ss = null;
		try {
			ss = sf.openSession();
			// The body's id becomes the person id as a string; a missing id gives the text "null".
			String personId = String.valueOf(body.get("id"));
			StringBuilder hql1 = new StringBuilder();
			hql1.append("from ").append("SYS_Personnel").append(" where personId=:personId");
			Object o = ss.createQuery(hql1.toString()).setParameter("personId",personId).uniqueResult();
			// A new row is built only when none exists for this person id; an existing row is left
			// untouched.
			if (o == null) {
				Schema sc = SchemaController.instance().get("platform.reg.schemas.SYS_Personnel");
				Map<String, Object> person = new HashMap<String, Object>();
				List<SchemaItem> items = sc.getItems();
				// Each schema item takes the body's value if present. Otherwise a required item
				// gets "0" when it has no default, the converted "key" entry of a map default, or
				// the default as is. Optional items without a body value are left out.
				for (SchemaItem item : items) {
					String key = item.getId();
					if(body.containsKey(key)) {
						person.put(key, body.get(key));
						continue;
					} else if(item.isRequired()) {
						Object defaultValue = item.getDefaultValue();
						if(defaultValue == null) {
							person.put(key, "0");
							continue;
						} else if(defaultValue instanceof Map) {
							// DataTypes maps the item's type name to a Java class, so the
							// default's key is converted to the column's type.
							Object value = ConversionUtils
									.convert(((Map)defaultValue).get("key"), DataTypes.getTypeClass(item.getType()));
							person.put(key, value);
							continue;
						} else {
							person.put(key, defaultValue);
						}
					}
				}
				// personId is set last, overriding any value copied from the body under that key.
				person.put("personId", personId);
				ss.save(sc.getEntityName(), person);
				ss.beginTransaction();
				ss.getTransaction().commit();
			}
		}catch (Exception e){
			if (ss != null && ss.getTransaction().isActive())
				ss.getTransaction().rollback();
			e.printStackTrace();
			// The error is wrapped unchecked so that createUser stops.
			throw new RuntimeException(e);
		} finally {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@RpcService
	@Override
	public Map<String , Object> updateUser(Map<String, Object> userData) {
		Map<String , Object> res = new HashMap<String, Object>();
		SessionFactory sf = AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		Session ss = null;
		try {
			// The id must be a String; any other type fails the cast and lands in the generic
			// "500" branch.
			String userId = (String) userData.get("id");
			User user = AccountCenter.getUser(userId);
			// Only keys present in userData are applied; a key present with a null value still
			// sets null.
			if (userData.containsKey("personName")) {
				user.setName((String) userData.get("personName"));
			}
			
			if (userData.containsKey("status")) {
				user.setStatus((String) userData.get("status"));
			}
			
			if (userData.containsKey("password")) {
				user.setPassword((String) userData.get("password"));
			}
			
			// If roles is absent, the user record is updated but no tokens are deleted or added.
			List<Map<String, Object>> roles = (List<Map<String, Object>>) userData.get("roles"); 
			if (roles == null) {
				roles = new ArrayList<Map<String, Object>>();
			}
		
			
			ss = sf.openSession();
			ss.beginTransaction();
			ss.update(user);
			
			// All deletes run before any save, so when two entries share a role id, one entry's
			// delete cannot remove the token the other inserts.
			for (Map<String, Object> role : roles) {
				UserRoleToken token = (UserRoleToken)ConversionUtils.convert(role, UserRoleToken.class);
				String roleId = token.getRoleId();
				// Deletes every token the user holds for that role id, whatever its manage unit.
				Query qr = ss.createQuery("delete from UserRoleToken where userId =:userId and roleId=:roleId");
				qr.setParameter("userId", userId);
				qr.setParameter("roleId", roleId);
				qr.executeUpdate();
			}
			
			for (Map<String, Object> role : roles) {
				UserRoleToken token = (UserRoleToken)ConversionUtils.convert(role, UserRoleToken.class);
				String roleId = token.getRoleId();
				// For role id "a@b" the manage unit is set to "b", the text after the first "@";
				// the role id itself is kept whole.
				if (roleId.contains("@")) {
					token.setManageUnitId(StringUtils.substringAfter(roleId, "@"));
				}
				token.setUserId(userId);
				ss.save(token);
			}
			
			// One commit covers the user update, the deletes and the inserts; an exception before
			// it skips the commit, and finally closes the session.
			ss.getTransaction().commit();
			res.put("code", 200);
			res.put("msg", "用户更新成功");
		} catch (ControllerException e) {
			// A ControllerException keeps its own code from getCode, while other failures report
			// the string "500".
			res.put("code", e.getCode());
			res.put("msg", e.getMessage());
			return res;
		} catch (Exception e) {
			res.put("code", "500");
			res.put("msg", "用户更新失败");
			return res;
		} finally {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}
		
		return res;
	}
	
	/**
	 * Schema whose item types decide how find(Map) encodes each value; setEntryName replaces it.
	 */
	private String roleEntryName = "platform.reg.schemas.BASE_UserRoles";
	
	@SuppressWarnings("unchecked")
	@RpcService
	@Override
	public List<Map<String, Object>>find(Map<String, Object> req) {
		
		// Builds a list such as ["and", ["eq", ["$","roleId"], ["s","r1"]], ...] with one
		// condition per request key, tagging each value by its schema type.
		Schema sc = SchemaController.instance().getSchema(roleEntryName);

		List<Object> cnds  = new ArrayList<Object>();
		for(String key : req.keySet()) {
			List<Object> cnd = new ArrayList<Object>();
			cnd.add("eq");
			cnd.add(Arrays.asList("$", key));
			// Types other than string, int or date add no value, which leaves a two-element
			// condition.
			String type = sc.getItem(key).getType();
			Object value = req.get(key);
			if (type.equals("string")) {
				cnd.add(Arrays.asList("s", String.valueOf(value)));
			}
			
			if (type.equals("int")) {
				cnd.add(Arrays.asList("i", String.valueOf(value)));
			}
			
			if (type.equals("date")) {
				cnd.add(Arrays.asList("date", String.valueOf(value)));
			}
			
			
			cnds.add(cnd); 
		}
		
		// With no keys the list stays empty, so find(List) adds no where clause and queries all
		// tokens.
		if (cnds.size() > 0) {
			cnds.add(0, "and");
		}
		
		return find(cnds);
	}
	

	@SuppressWarnings({ "unchecked" })
	@RpcService
	@Override
	public List<Map<String, Object>> find(List<Object> cnds) {
		
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		SessionFactory sf = AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		Session ss = null;
		try {
			ss = sf.openSession();
			
			// ExpressionProcessor renders the condition list to HQL, which becomes the where
			// clause.
			StringBuffer hql = new StringBuffer("from UserRoleToken");
			
			if (cnds != null && cnds.size() > 0) {
				hql.append(" where ").append(ExpressionProcessor.instance().toString(cnds));
			}
			
			Query q = ss.createQuery(hql.toString());
			
			List<UserRoleToken> urs = q.list();
			Map<String, List<Map<String, Object>>> roles = new HashMap<String, List<Map<String, Object>>>();
			Set<String> l = new LinkedHashSet<String>();
			boolean flag = true;
			for(UserRoleToken t : urs) {
				String id = t.getUserId();
				
				if (!roles.containsKey(id)) {
					roles.put(id, new ArrayList<Map<String, Object>>());
				}
				
				try {
					// once loading role properties fails, skip it for the remaining tokens
					if(flag) {
						// Role properties are copied onto the token before it is mapped, so they
						// are part of the token when it is turned into a map.
						convert(addProperties(ss, t), t);
					}
				} catch (ControllerException e) {
					flag = false;
				}

				roles.get(id).add(UserRoleTokenToMap(t));
				l.add(id);
			}
			
			// Users are loaded in one query joined to SYS_Personnel, so a user with tokens but no
			// personnel row is left out of the result.
			if (l.size() > 0) {	
				String s = "from User a,SYS_Personnel b where a.id = b.personId and a.id in (:idList)";
				List<Object[]> users = ss.createQuery(s).setParameterList("idList",l.toArray()).list();
				
				for(Object[] obs : users) {
					User user = (User) obs[0];
					// The personnel row is read as a map and returned under "properties".
					Map<String,Object> personData = (Map<String, Object>) obs[1];
					Map<String, Object> userMap = (Map<String, Object>) JSONUtils.parse(JSONUtils.toString(user), HashMap.class);
					List<Map<String, Object>> rolelist =  roles.get(user.getId());
					userMap.put("roles", rolelist);
					userMap.put("properties", personData);
					result.add(userMap);
				}
			}
		
		} catch (Exception e) {
			// On any error, the list built so far is returned instead of throwing.
			e.printStackTrace();
			return result;
		} finally {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@RpcService
	@Override
	public Map<String, Object> logoff(List<Object> cnds) {
		Map<String, Object> res=new HashMap<String, Object>();
		// An empty condition list is rejected with code 403 before any query runs.
		if (cnds.size() == 0) {
			res.put("code", 403);
			res.put("msg", "参数不能为空");
			return res;
		}
			
		SessionFactory sf = AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		Session ss = null;
		List<UserRoleToken> roles = null;
		try {
			ss = sf.openSession();
			StringBuffer hql = new StringBuffer("from ");
			hql.append("UserRoleToken")
				.append(" where ")
				.append(ExpressionProcessor.instance().toString(cnds)); 
			Query q = ss.createQuery(hql.toString());
			// A failed query is swallowed and leaves roles null, which reports 404 below, the same
			// as no matches.
			roles = q.list();
			
		} catch (Exception e) {
		} finally {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}
		
		
		if (roles == null || roles.size() == 0) {
			res.put("code", 404);
			res.put("msg", "没有符合条件的角色");
			return res;
		}
		
		try {
			String beanName = roleServiceId;
			if (!AppContextHolder.containBean(roleServiceId)) {
				beanName = StringUtils.substringAfter(roleServiceId, ".");
			}
			
			
			// Each matched token is logged off by its own service call, and every call writes into
			// the same res map, so later calls can overwrite earlier entries.
			for (UserRoleToken ur : roles) {
				Map<String, Object> req = new HashMap<String, Object>();
				req.put("op", "logoff");
				req.put("userId", ur.getUserId());
				req.put("pkey", ur.getId());
				ServiceExecutor.execute(beanName, req, res,ContextUtils.getContext());
				// The "$dbSession" context entry is removed after each call, so the next call does
				// not reuse it.
				ContextUtils.getContext().remove("$dbSession");
			}
		
		} finally{
			// The context is cleared even when a call throws; the exception still propagates.
			ContextUtils.clear();
		}
		
		return res;
	}
	

	private HashMap<String, Object> UserRoleTokenToMap(UserRoleToken t) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("id", t.getId());
		m.put("userId",t.getUserId());
		m.put("roleId", t.getRoleId());
		m.put("manageUnitId", t.getManageUnitId());
		// The token's manage unit must be set, because its ref is read directly.
		m.put("ref", t.getManageUnit().getRef());
		m.put("domain", t.getDomain());
		m.put("logoff", t.getLogoff());
		m.put("properties", t.getProperties());
		return m;
	}
	
	
	private List<Map<String, Object>> addProperties(Session ss, UserRoleToken ur)  throws ControllerException  {
		// Loads property rows by the token's id; any failure is rethrown as ControllerException,
		// which makes find stop loading properties.
		String RolePropsQueryHQL = "from BASE_RoleProperties where urt = :urt";
		try {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> props = ss.createQuery(RolePropsQueryHQL)
														.setInteger("urt", ur.getId())
														.list();
			
			return props;
		} catch (Exception e) {
			throw new ControllerException(e, "load properties falied:"+e.getMessage());
		}
	}
	
	/**
	 * Rows are first gathered by propKey, so a later duplicate key overrides an earlier one. Each
	 * value is then set as a bean property, tried through setPropertyInMap if that fails, and
	 * skipped if both fail.
	 */
	private void convert(List<Map<String, Object>>props, Object o) { 
		Map<String, Object> properties = new HashMap<String, Object>();
		for(Map<String, Object> prop : props) {
			properties.put((String)prop.get("propKey"),prop.get("propValue"));
		}
		
		Set<String> keys = properties.keySet();
		for(String k : keys) {
			try{
				BeanUtils.setProperty(o, k, properties.get(k));
			}catch(Exception e){
				try {
					BeanUtils.setPropertyInMap(o, k, properties.get(k));
				} catch (Exception e1) {
					continue;
				}
			}
		}
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	@RpcService
	@Override
	public void uploadUserPhoto(String id ,Object buf) {
		// Null data or an empty id does nothing; buf must be a byte array.
		if (buf == null || StringUtils.isEmpty(id)) {
			return;
		}

		byte[] b = (byte[]) buf;
		try {
			String classPath = ResourceCenter.getAbstractClassPath();
			// Photos are kept two directories above the class path folder.
			String path = new File(classPath).getParentFile().getParentFile().getPath();
			// isInside rejects ids that resolve outside that root, such as ones climbing with
			// "..", and the call returns without writing.
			if (!isInside(path, id)) {
				return;
			}
			// Only the id's first directory level is created, e.g. "a/b.jpg" creates "a"; deeper
			// levels are not made.
			if (id.contains(File.separator)) {
				String temp = path + File.separator + S.substringBefore(id, File.separator);
				File f = new File(temp);
				if (!f.exists()) {
					f.mkdir();
				}
			}

			InputStream in = new ByteArrayInputStream(b);
			// The image is resized to 134 by 137 pixels without keeping its aspect ratio, and
			// written as JPEG at the root plus the id.
			Thumbnails.of(in).size(134, 137).outputFormat("jpg").keepAspectRatio(false).toFile(path + File.separator + id);
		} catch (Exception e) {
			// Failures are only logged, so the caller gets no signal.
			LOGGER.error("set userPhoto {}" + e.getMessage());
		}

	}
	
	
	@RpcService
	@Override
	public Object loadUserPhoto(String path) {
		FileInputStream in = null;
		try {
			String classPath = ResourceCenter.getAbstractClassPath();
			String rootPath = new File(classPath).getParentFile().getParentFile().getPath();
			// Returns null for paths that resolve outside the root, and also when reading fails.
			if (!isInside(rootPath, path)) {
				return null;
			}
			in = new FileInputStream(rootPath + File.separator + path);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int t = 0;
			// Copies the file in 1024-byte chunks until read returns -1.
			while ((t = in.read(buf)) != -1) {
				out.write(buf, 0, t);
			}
			return out.toByteArray();
		} catch (Exception e) {
			LOGGER.error("get userPhoto {}" + e.getMessage());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}

		}

		return null;
	}
	
	public void setEntryName(String roleEntryName) {
		this.roleEntryName = roleEntryName;
	}

	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops siblings from passing,
	 * e.g. root "/r" with sub "../rX/p" gives "/rX/p", which does not start with "/r/".
	 */
	private static boolean isInside(String root, String sub) throws IOException {
		String base = new File(root).getCanonicalPath() + File.separator;
		return new File(root, sub).getCanonicalPath().startsWith(base);
	}
	
}
