/*
 * Loads users and their role records from the database through Hibernate and turns them into a
 * dom4j user document; it also saves, deletes and checks those records. getUserDoc chains three
 * steps: getUserById runs the three-entity join for one user in one domain, getUserData folds the
 * joined rows into one map with a prop list, and getUserXMLTemplate writes that map as XML. Writes
 * go either through SimpleDAO, using a schema from SchemaController, or through HQL. That HQL runs
 * on a session opened from the mySessionFactory bean or on the caller's session stored in the
 * context under $dbSession. Property rows are tied to users only by userId.
 */
package ctd.accredit;

import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.config.schema.SchemaItem;
import ctd.dao.QueryResult;
import ctd.dao.SimpleDAO;
import ctd.dao.exception.DataAccessException;
import ctd.dao.exception.InsertDataAccessException;
import ctd.dao.exception.QueryDataAccessException;
import ctd.util.AppContextHolder;
import ctd.util.DomainUtil;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 数据库实现登陆工具类
 * 
 */
public class DatabaseUserLoader {
	private static final Logger LOGGER=LoggerFactory.getLogger(DatabaseUserLoader.class);

	private static ObjectMapper jsonMapper=new ObjectMapper();
	public static final String UserEntry="SYS_USERS";
	public static final String RoleEntry="SYS_UserProp";
	public static final String fieldRole="jobId";						// 用户角色
	public static final String fieldUserId="userId";					// 用户编号
	public static final String fieldUserName="personName";				//用户姓名
	public static final String fieldPassword="password";				// 用户密码
	public static final String fieldVersion="userVersion";				// 用户版本号
	public static final String fieldUserUnit="manaUnitId";				// 所在系统组织ID
	public static final String fieldPost="post";						// 岗位
	public static final String Domain="domain";							// 域名
	public static final String fieldUserImg="img";						// 用户头像
	
	/**
	 * 用户查询HQL
	 */
	public static String hql="from SYS_USERS a,SYS_UserProp b,SYS_Personnel c where a.userId=b.userId and c.personId=a.userId and a.userId=? and b.domain=?";

	/**
	 * 根据用户ID获取用户的XML对象，
	 * 
	 * @param id
	 *            用户ID
	 * @return 用户仓库对象
	 */
	public static Document getUserDoc(String id) {
		// Null from the query step, whether it found no rows or failed, ends in a null document.
		List<Object[]> list= getUserById(id);
		if(list!=null){
			HashMap<String, Object> rec = getUserData(list);
			if(rec!=null){
				Document doc = getUserXMLTemplate(rec);
				return doc;
			}
		}
		return null;
	}
	
	/**
	 * 从数据数据库中查用户纪录
	 * 一个用户是可以有多个角色的
	 * @param id
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<Object[]> getUserById(String id) {
		// The incoming id carries a domain part; DomainUtil splits it into the domain and the bare
		// id, which become the two positional parameters of hql in that order.
		String domain = DomainUtil.getDomainById(id);
		id = DomainUtil.getId(id);
		SessionFactory sf = getSessionFactory();
		Session ss = null;
		try {
			// A fresh session is opened on every call and closed in the finally block, so no
			// session is held once the method returns.
			ss = sf.openSession();
			Query q = ss.createQuery(hql);
			q.setParameter(0, id).setParameter(1, domain);
			List<Object[]> list = q.list();
			// An empty result is logged and turned into null, so callers see either null or a
			// non-empty list.
			if (list == null || list.size() == 0) {
				LOGGER.error("User [{}.{}] not found from database.",domain,id);
				return null;
			}
			return list;
		} catch (Exception e) {
			return null;
		}finally{
			if(ss!=null&&ss.isOpen())
				ss.close();
		}
	}

	/**
	 * 将用户信息结构化
	 * @param list
	 * @return
	 */
	public static HashMap<String, Object> getUserData(List<Object[]> list){
		// Each row holds the user, property and personnel entity maps, in from-clause order. The
		// user and personnel maps are the same on every row, so they are read from the first row
		// only. For example, a user with roles A and B gives two rows and a prop list of two maps.
		Object[] obj=list.get(0);
		@SuppressWarnings("unchecked")
		HashMap<String,Object> users=(HashMap<String,Object>)obj[0];
		@SuppressWarnings("unchecked")
		HashMap<String,Object> person=(HashMap<String,Object>)obj[2];
		// Personnel values overwrite user values on equal keys, and the user entity map itself is
		// changed and returned.
		users.putAll(person);
		List<HashMap<String, Object>> props = new ArrayList<HashMap<String, Object>>();
		for(Object[] o : list) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> p = (HashMap<String, Object>)o[1];
			props.add(p);
		}
		// True for any non-empty list that getUserById returns; an empty list would already fail
		// at get(0).
		if(props.size() > 0) {
			users.put("prop", props);
		}
		return users;
	}
	
	/**
	 * 自定义用户模型，将数据库读取数据按照用户模型模版封装成用户信息统一格式
	 * 
	 * @param rec
	 *            纪录
	 * @return 用户模型
	 */
	public static Document getUserXMLTemplate(Map<String, Object> rec) {
		// The record must carry the prop list built by getUserData, because the role loop below
		// iterates it directly.
		List<HashMap<String, Object>> uesrProp = (ArrayList<HashMap<String, Object>>) rec.get("prop");
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("user");
		// String.valueOf writes a missing value as the text null rather than leaving the attribute
		// out.
		root.addAttribute("id", String.valueOf(rec.get("userId")));
		root.addAttribute("name", String.valueOf(rec.get("personName")));
		root.addAttribute("password", String.valueOf(rec.get("password")));
		root.addAttribute("version", String.valueOf(rec.get("userVersion")));
		Element props = root.addElement("proptities");
		// The remaining user fields become p elements under proptities, filtered through the
		// SYS_USERS schema.
		converProps(props, UserEntry, rec);
		Element rs = root.addElement("roles");
		for (final Iterator<HashMap<String, Object>> iterator = uesrProp.iterator(); iterator.hasNext();) {
			final Map<String, Object> rp = iterator.next();
			final String roleId = (String) rp.get("jobId");
			final String unitId = (String) rp.get("manaUnitId");
			final String domain = (String)rp.get("domain");
			final Element r = rs.addElement("role");
			// The urt attribute takes the property row's own id field.
			r.addAttribute("id", roleId).addAttribute("unit", unitId).addAttribute("domain", domain).addAttribute("urt", String.valueOf(rp.get("id")));
			// The other property fields become p children of the role element itself.
			converProps(r, RoleEntry, rp);
		}

		return doc;
	}

	/**
	 * MAP 转换为XML对象
	 * 
	 * @param parent
	 *            xmlElement
	 * @param entryName
	 *            entity实体名称
	 * @param rec
	 *            记录
	 */
	private static void converProps(Element parent, String entryName, Map<String, Object> rec) {
		// Fields already written as attributes, and their _text display variants, are never
		// repeated as p elements.
		String[] pk=new String[]{"userId","personName","password","jobId","userVersion","manaUnitId","manaUnitId_text", "post","post_text", "domain"};
		List<String> pks=Arrays.asList(pk);
		Schema sc=SchemaController.instance().getSchema(entryName);
		// Iterates over schema items rather than map keys, so map entries outside the schema are
		// dropped and the output follows schema item order.
		for(SchemaItem si : sc.getAllItemsList()) {
			String pName=si.getId();
			Object obj=rec.get(pName);
			// Skips null values, the excluded names and the schema's key field.
			if(obj!=null&& !pks.contains(pName)&&!sc.getKey().getId().equals(pName)){
				String pValue=String.valueOf(obj);
				Element prop = parent.addElement("p");
				prop.addAttribute("name", pName);
				prop.setText(pValue);
				// Each coded field gets a sibling p named with a _text suffix that holds the
				// display value of the code. For example, a coded field sex with value 1 gives p
				// sex=1 followed by p sex_text.
				if(si.isCodedValue()){
					Element exProp = parent.addElement("p");
					exProp.addAttribute("name",pName+"_text");
					exProp.setText(si.getDisplayValue(pValue));
				}
			}
		}
	}
	
	/**
	 * 更改用户密码
	 * @param uid
	 * @param newPsw
	 * @return
	 */
	public static boolean resetPassword(String uid,String newPsw,String ver) {
		SessionFactory sf = getSessionFactory();
		// Builds update SYS_USERS set password=?,userVersion=? where userId=?, with parameters
		// bound as new password, version and user id.
		StringBuffer hql=new StringBuffer();
		hql.append("update ").append(UserEntry).append(" set ").append(fieldPassword).append("=?,")
		.append(fieldVersion).append("=?")
		.append(" where ").append(fieldUserId).append("=?");
		Session ss = null;
		int updated;
		try {
			ss = sf.openSession();
			ss.beginTransaction();
			updated = ss.createQuery(hql.toString()).setParameter(0, newPsw).setParameter(1, ver).setParameter(2, uid).executeUpdate();
			ss.getTransaction().commit();
			// Success means exactly one row changed; an unknown id changes zero rows and returns
			// false.
			return updated==1;
		} catch (Exception e) {
			// Any failure during the update or commit is reported only as false.
			return false;
		}finally{
			if(ss!=null&&ss.isOpen())
				ss.close();
		}		
	}
	
	/**
	 * 用户新建或修改
	 * 
	 * @param rec
	 * @return
	 */
	public static Map<String, Object> saveUser(Map<String, Object> rec,Context ctx)
			throws DataAccessException {
		// The user row is written first and its generated values are what the method returns;
		// property rows are written afterwards with the same context.
		Map<String, Object> genValues = saveOrUpdate(UserEntry, rec, ctx);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> props = (List<Map<String, Object>>) rec.get("prop");
		if (props != null && props.size() > 0) {
			// 删除已经存在的proprity关系
			String op = (String) rec.get("op");
			// On update, every existing property row of the user is deleted before the given list
			// is written, so the list replaces the old rows rather than merging with them. An
			// update without props leaves the old rows untouched.
			if ("update".equals(op)) {
				delete(RoleEntry,(String)rec.get("userId"),ctx);
			}
			for (Map<String, Object> r : props) {
				// Each property map is created or updated according to its own op key, which
				// defaults to create.
				saveOrUpdate(RoleEntry, r, ctx);
			}
		}
		return genValues;
	}
	 
	/**
	 * 更新或增加用户属性
	 * @param entryName
	 * @param rec
	 * @return
	 * @throws InsertDataAccessException
	 */
	public static Map<String, Object> saveOrUpdate(String entryName,
			Map<String, Object> rec,Context ctx) throws InsertDataAccessException {
		Map<String, Object> genValues = null;
		String op = (String) rec.get("op");
		// A missing or empty op means create; any other non-empty value, not only update, goes to
		// dao.update.
		if (StringUtils.isEmpty(op)) {
			op = "create";
		}
		Schema sc = SchemaController.instance().getSchema(entryName);
		// An unknown entity name is logged and returns null instead of throwing.
		if (sc == null) {
			LOGGER.error(entryName+ "is NoSuchSchema");
			return null;
		}
		SimpleDAO dao = null;
		try {
			dao = new SimpleDAO(sc, ctx);
			if ("create".equals(op)) {
				genValues = dao.create(rec);
			} else {
				genValues = dao.update(rec);
			}
		} catch (Exception e) {
			// If the rollback itself fails, the method returns null and drops the original
			// exception; otherwise the error is rethrown as InsertDataAccessException.
			try {
				dao.rollbackTransaction();
			} catch (DataAccessException e1) {
				return null;
			}
			throw new InsertDataAccessException(e.getMessage(), e);
		}
		return genValues;

	}

	/**
	 * 删除用户属性
	 * @param entryName
	 * @param id
	 * @throws DataAccessException
	 */
	public static void delete(String entryName,String id ,Context ctx)
			throws DataAccessException {
		Schema sc = SchemaController.instance().getSchema(entryName);
		if (sc == null) {
			LOGGER.error(entryName+ "is NoSuchSchema");
			return;
		}
		SimpleDAO dao = null;
		try {
			dao = new SimpleDAO(sc, ctx);
			// Removes every row of the entity whose userId equals id; saveUser uses this to clear
			// a user's property rows.
			dao.removeByFieldValue(fieldUserId, id);
		} catch (Exception e) {
			try {
				dao.rollbackTransaction();
			} catch (DataAccessException e1) {
			}
			// Rollback failures are ignored, and the original failure is still rethrown.
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/**
	 * 检查用户是否存在
	 * @param id  用户ID
	 * @param ctx 上下文
	 * @return true=不存在
	 * @throws DataAccessException
	 */
	public static boolean checkUser(String id,Context ctx) throws DataAccessException {
		StringBuffer hql=new StringBuffer();
		hql.append("select count(*) from ").append(UserEntry).append(" where ").append(fieldUserId).append("=?");
		Session ss = null;
		// Uses the caller's session from the context and neither opens, commits nor closes it.
		if (ctx.has("$dbSession")) {
			ss = (Session) ctx.get("$dbSession");
			try { 
				List<?> ls=ss.createQuery(hql.toString()).setParameter(0,id).list();
				// count(*) yields a single Long row.
				long totalCount=(Long)ls.iterator().next();
				if(totalCount!=0)
					return false;
			} catch (Exception e) {
				throw new QueryDataAccessException(e.getMessage(), e);
			}
		}else{
			throw new DataAccessException("MissingDatebaseConnection");
		}
		// Returns true only when no user with that id exists.
		return true;
	}
	/**
	 * 删除用户
	 * @param id 用户id
	 * @param ctx 上下文环境
	 * @throws DataAccessException
	 */
	public static void removeUser(String id, Context ctx)
			throws DataAccessException {
			SessionFactory sf = getSessionFactory();
			Session ss=null;
			// Deletes the user row and then all of its property rows in one transaction, matching
			// the bare id with no domain filter.
			String userHql="delete from SYS_USERS where userId=?";
			String rloeHql="delete from SYS_UserProp where userId=?";
			try {
				ss=sf.openSession();
				ss.beginTransaction();
				ss.createQuery(userHql).setParameter(0, id).executeUpdate();
				ss.createQuery(rloeHql).setParameter(0, id).executeUpdate();
				ss.getTransaction().commit();
			} catch (Exception e) {
				// Rolls back both deletes before rethrowing.
				ss.getTransaction().rollback();
				throw new DataAccessException(e.getMessage(), e);
			}finally{
				if(ss!=null&&ss.isOpen())
					ss.close();
			}
	}
	
	/**
	 * 删除用户角色
	 * @param rec 查询参数
	 * @param ctx 上下文
	 * @throws DataAccessException
	 */
	public static void removeUser(Map<String,Object> rec, Context ctx)
			throws DataAccessException {
			int count=0;
			Session ss=null;
			if(ctx.has("$dbSession")){
				ss = (Session) ctx.get("$dbSession");
				String userId=(String)rec.get("userId");
				String domain=(String)rec.get("domain");
				String userHql="delete from SYS_USERS where userId=?";
				String roleHql="delete from SYS_UserProp where userId=? and domain=?";
				// The condition is written with single quotes, which queryUser turns into double
				// quotes before parsing. For example, userId u1 gives
				// ['eq',['$','userId'],['s','u1']].
				String exp="['eq',['$','userId'],['s','"+userId+"']]";
				// 先查询用户现有的角色记录
				try {
					// Counts the user's property rows in every domain before deleting, so the
					// later size comparison can tell whether any rows remain.
					QueryResult qr=queryUser(RoleEntry,exp,ctx);
					List<Map<String,Object>> res=qr.getRecords();
					String qField=(String)rec.get("queryField");
					if(!StringUtils.isEmpty(qField)){
						String value=(String)rec.get(qField);
						// For manaUnitId the match is by prefix:
						// substring(manaUnitId,1,length)=value. For example, value 3301 with
						// length 4 matches both 3301 and 330102, so roles in sub-units are deleted
						// too.
						if("manaUnitId".equals(qField)){
							roleHql+=" and substring("+qField+",1,?)=?";
							count=ss.createQuery(roleHql).setParameter(0, userId).setParameter(1,domain).setParameter(2, value.length()).setParameter(3, value).executeUpdate();
						}else{
							// Any other query field must be an item of the SYS_UserProp schema
							// before it is spliced into the HQL.
							if(!isRoleField(qField))
								throw new IllegalArgumentException("UnknownQueryField");
							roleHql+=" and "+qField+"=?";
							count=ss.createQuery(roleHql).setParameter(0, userId).setParameter(1,domain).setParameter(2, value).executeUpdate();
						}
					}else{
						// Without a queryField, every property row of the user in that domain is
						// deleted, and the user row goes as well only if no rows remain in other
						// domains.
						count=ss.createQuery(roleHql).setParameter(0, userId).setParameter(1,domain).executeUpdate();
					}
					// 所有角色都已删除时，同时删除用户
					if(res.size()==count)
						ss.createQuery(userHql).setParameter(0, userId).executeUpdate();
				} catch (Exception e) {
					// Runs inside the caller's session and transaction; only the rollback happens
					// here, and the commit is left to the caller.
					ss.getTransaction().rollback();
					throw new DataAccessException(e.getMessage(), e);
				}
			}else{
				throw new DataAccessException("MissingDatebaseConnection");
			}
	}

	/**
	 * 查询用户信息
	 * @param entryName
	 * @param exp
	 * @param ctx
	 * @return
	 */
	public static QueryResult queryUser(String entryName,String exp,Context ctx){
		Schema sc=SchemaController.instance().getSchema(entryName);
		if (sc == null) {
			LOGGER.error("user NoSuchSchema");
			return null;
		}
		SimpleDAO dao = null;
		List queryCnd;
		try {
			// Single quotes become double quotes so that the expression parses as JSON into the
			// list condition that SimpleDAO.find takes.
			exp=exp.replaceAll("'", "\"");
			queryCnd=jsonMapper.readValue(exp,List.class);
			dao = new SimpleDAO(sc, ctx);
			QueryResult qr=dao.find(queryCnd);
			return qr;
		} catch (Exception e) {
			// Parse or query failures are logged and yield null, as a missing schema does.
			LOGGER.error(e.getMessage());
		}
		return null;
	}
	/**
	 * 判断字段是否为用户属性实体的字段
	 * @param name
	 * @return
	 */
	private static boolean isRoleField(String name){
		Schema sc=SchemaController.instance().getSchema(RoleEntry);
		// True only if the role schema exists and defines an item with that name.
		return sc!=null && sc.item(name)!=null;
	}

	/**
	 * 获取Database-SessionFactory
	 * 
	 * @return
	 */
	private static SessionFactory getSessionFactory() {
		ApplicationContext wac = AppContextHolder.get();
		// The bean is looked up by name on every call rather than cached.
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		return sf;
	}
	
	/**
	 * 将一个用户属性列表汇总为一条包含所有角色信息的
	 * @param props
	 * @return
	 */
	public static HashMap<String,Object> combineMap(List<HashMap<String,Object>> props){
		// The first map is cloned as the base. For each later map, keys already in the base get
		// the new value appended after a comma, and keys not in the base are ignored. For example,
		// {jobId:a, unit:x} then {jobId:b} gives jobId a,b and unit x. An empty list returns null.
		HashMap<String,Object> temp=null;
		for(HashMap<String,Object> rp:props){
			if(temp!=null){
				for(String k:rp.keySet()){
					if(temp.containsKey(k)){
						String s1=String.valueOf(temp.get(k));
						String s2=String.valueOf(rp.get(k));
						s1=s1+","+s2;
						temp.put(k, s1);
					}
				}
			}else{
				// Cloning keeps the caller's first map unchanged while values are appended to the
				// copy.
				temp=(HashMap<String, Object>)rp.clone();
			}
		}
		return temp;
	}
	
}
