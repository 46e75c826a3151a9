/*
 * Reads and writes the records of one Schema as Hibernate dynamic-map entities, building HQL from
 * condition expressions and converting values with the Schema's items. Each public operation first
 * checks the AuthorizeCode set in the constructor. It then gets a session from open() and ends
 * with close(), which commits or rolls back and closes only a session opened here. Query rows are
 * copied into plain maps.
 */
package ctd.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

import ctd.accredit.User;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.config.schema.SchemaItem;
import ctd.dao.exception.DataAccessException;
import ctd.dao.exception.DeleteDataAccessException;
import ctd.dao.exception.InsertDataAccessException;
import ctd.dao.exception.QueryDataAccessException;
import ctd.dao.exception.UpdateDataAccessException;
import ctd.keyserver.invoker.KeyManagerCreator;
import ctd.util.AppContextHolder;
import ctd.util.context.Context;
import ctd.util.exp.ExpException;
import ctd.util.exp.ExpressionProcessor;
import ctd.validator.ValidateException;

/**
 * 按Schema读写一类记录:实体名为Schema的id(Hibernate的map实体),条件为表达式。
 * 使用上下文中的$dbSession(由ServiceExecutor开启并提交),没有时自开会话并在每次操作后提交关闭。
 * 上下文中有登录用户时按其storage权限(AuthorizeCode)检查读、增、改、删。
 * 新增时有主键规则(&lt;key&gt;)的字段由KeyManager产生其值。
 */
public class SimpleDAO {
	/**
	 * Context key under which a caller may leave an open Hibernate session for this DAO to share.
	 */
	private static final String DB_SESSION = "$dbSession";
	private static final String ALIAS = "a";

	private final Schema schema;
	private final Context ctx;
	/**
	 * Session given by the caller; when it is non-null it takes priority over the context session
	 * and is never committed or closed here.
	 */
	private final Session session;
	private final AuthorizeCode ac = new AuthorizeCode();

	public SimpleDAO(String entryName, Context ctx) throws DataAccessException {
		this(null, SchemaController.instance().getSchema(entryName), ctx);
	}

	public SimpleDAO(Schema schema, Context ctx) throws DataAccessException {
		this(null, schema, ctx);
	}

	public SimpleDAO(Session session, String entryName, Context ctx) throws DataAccessException {
		this(session, SchemaController.instance().getSchema(entryName), ctx);
	}

	private SimpleDAO(Session session, Schema schema, Context ctx) throws DataAccessException {
		if (schema == null) {
			throw new DataAccessException("NoSuchSchema");
		}
		this.schema = schema;
		this.ctx = ctx;
		this.session = session;
		// Without a logged-in user in the context, every operation is allowed; otherwise the
		// user's storage permission on this schema id decides.
		User user = (User) ctx.get("user.instance");
		if (user == null) {
			ac.authorizeAll();
		} else {
			ac.parse(user.authorize("storage", schema.getId()).getAuthorizeValue());
		}
	}

	public QueryResult find(List<?> cnd) throws DataAccessException {
		return find(cnd, 0, 0, null, null);
	}

	/**
	 * 分页查询
	 * 
	 * @param pageNo 页号,从1开始,小于1时不分页
	 * @param sortInfo 排序,为空时按Schema的sort
	 * @param args 条件中:name形式的参数值
	 */
	public QueryResult find(List<?> cnd, int pageNo, int pageSize, String sortInfo, Map<String, Object> args)
			throws DataAccessException {
		if (!ac.CAN_READ) {
			throw new QueryDataAccessException("NoReadPermission");
		}
		long start = System.currentTimeMillis();
		String where;
		try {
			where = cnd == null || cnd.isEmpty() ? "" : " where " + ExpressionProcessor.instance().toString(cnd, ctx);
		} catch (ExpException e) {
			throw new QueryDataAccessException(e.getMessage(), e);
		}
		String from = "from " + schema.getId() + " " + ALIAS + where;
		// An explicit sortInfo, even an empty string, overrides the Schema's sort; an empty sort
		// means no order by.
		String sort = sortInfo != null ? sortInfo : schema.getSortInfo();
		String hql = from + (sort == null || sort.length() == 0 ? "" : " order by " + sort);
		Session ss = open();
		try {
			Query q = ss.createQuery(hql);
			// The count query reuses the same from and where clauses without the order by, and
			// gets the same named parameters.
			Query count = ss.createQuery("select count(*) " + from);
			if (args != null) {
				q.setProperties(args);
				count.setProperties(args);
			}
			if (pageNo > 0 && pageSize > 0) {
				// Pages start at 1: for example, pageNo 3 with pageSize 20 skips 40 rows and
				// returns at most 20.
				q.setFirstResult((pageNo - 1) * pageSize).setMaxResults(pageSize);
			}
			List<Map<String, Object>> records = records(q.list());
			// The count query runs only when paging; otherwise all matching rows were fetched, and
			// their number is the total.
			long total = pageNo > 0 && pageSize > 0 ? (Long) count.uniqueResult() : records.size();
			close(ss, true);
			return new QueryResult(total, pageNo > 0 ? (pageNo - 1) * pageSize : 0, pageSize, hql,
					System.currentTimeMillis() - start, records);
		} catch (RuntimeException e) {
			close(ss, false);
			throw new QueryDataAccessException(e.getMessage(), e);
		}
	}

	/**
	 * 按字段值相等查询
	 */
	public List<Map<String, Object>> find(Map<String, Object> queryCnd) throws DataAccessException {
		// Builds an and-expression with one eq per key, comparing field k with the named parameter
		// :k; queryCnd itself supplies the parameter values.
		List<Object> cnd = new ArrayList<Object>();
		cnd.add("and");
		for (String k : queryCnd.keySet()) {
			cnd.add(eq(k, ":" + k));
		}
		return find(cnd.size() > 1 ? cnd : null, 0, 0, null, queryCnd).getRecords();
	}

	/**
	 * 新增记录
	 * 
	 * @return 主键的值
	 */
	public Map<String, Object> create(Map<String, Object> rec) throws DataAccessException {
		if (!ac.CAN_CREATE) {
			throw new InsertDataAccessException("NoCreatePermission");
		}
		// Fields absent from rec fall back to their Schema default values before keys are
		// generated.
		Map<String, Object> data = values(rec, false);
		for (SchemaItem it : schema.getAllItemsList()) {
			if (it.isGenerate()) {
				// Each field with a key rule gets its value from KeyManager, overwriting any value
				// supplied in rec.
				String key = KeyManagerCreator.execute(schema.getId(), it.getKeyRules(), it.getId(), ctx);
				if (key == null) {
					throw new InsertDataAccessException("KeyGenerateFailed:" + it.getId());
				}
				try {
					data.put(it.getId(), it.getTypeValue(key));
				} catch (ValidateException e) {
					throw new InsertDataAccessException(it.getAlias() + ":" + e.getMessage(), e);
				}
			}
		}
		Session ss = open();
		try {
			ss.save(schema.getId(), data);
			// Flushing inside the try makes insert errors surface here, so they roll back a
			// self-opened session and become InsertDataAccessException.
			ss.flush();
			close(ss, true);
		} catch (RuntimeException e) {
			close(ss, false);
			throw new InsertDataAccessException(e.getMessage(), e);
		}
		return keys(data);
	}

	/**
	 * 按主键修改记录中给出的字段
	 * 
	 * @return 主键的值
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> update(Map<String, Object> rec) throws DataAccessException {
		if (!ac.CAN_UPDATE) {
			throw new UpdateDataAccessException("NoUpdatePermission");
		}
		// Only fields whose ids appear in rec are converted and copied, so the other columns keep
		// their stored values.
		Map<String, Object> data = values(rec, true);
		Map<String, Object> keys = keys(data);
		Session ss = open();
		try {
			// The persistent map is loaded by key and changed in place; flush writes those
			// changes, so no explicit update call is needed.
			Map<String, Object> old = (Map<String, Object>) ss.get(schema.getId(), (java.io.Serializable) keyValue(keys));
			if (old == null) {
				throw new UpdateDataAccessException("RecordNotFound:" + keys);
			}
			old.putAll(data);
			ss.flush();
			close(ss, true);
		} catch (UpdateDataAccessException e) {
			close(ss, false);
			throw e;
		} catch (RuntimeException e) {
			close(ss, false);
			throw new UpdateDataAccessException(e.getMessage(), e);
		}
		return keys;
	}

	/**
	 * 删除字段为指定值的记录
	 * 
	 * @return 删除的记录数
	 */
	public int removeByFieldValue(String fieldName, Object fieldValue) throws DataAccessException {
		if (!ac.CAN_REMOVE) {
			throw new DeleteDataAccessException("NoRemovePermission");
		}
		SchemaItem it = schema.item(fieldName);
		if (it == null) {
			throw new DeleteDataAccessException("NoSuchField:" + fieldName);
		}
		Session ss = open();
		try {
			// A bulk HQL delete on one field, with the value first converted to that field's type;
			// it can remove many rows and returns their count.
			int n = ss.createQuery("delete from " + schema.getId() + " where " + fieldName + "=:v")
					.setParameter("v", it.getTypeValue(fieldValue)).executeUpdate();
			close(ss, true);
			return n;
		} catch (ValidateException e) {
			close(ss, false);
			throw new DeleteDataAccessException(e.getMessage(), e);
		} catch (RuntimeException e) {
			close(ss, false);
			throw new DeleteDataAccessException(e.getMessage(), e);
		}
	}

	/**
	 * Rolls back the active transaction of the supplied or context session without closing it;
	 * when there is neither, it does nothing.
	 */
	public void rollbackTransaction() throws DataAccessException {
		Session ss = current();
		if (ss == null) {
			return;
		}
		try {
			Transaction tc = ss.getTransaction();
			if (tc.isActive()) {
				tc.rollback();
			}
		} catch (RuntimeException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/**
	 * A context value counts only if it is a Session and still open; otherwise null tells open()
	 * to create one.
	 */
	private Session current() {
		if (session != null) {
			return session;
		}
		Object ss = ctx.get(DB_SESSION);
		return ss instanceof Session && ((Session) ss).isOpen() ? (Session) ss : null;
	}

	/**
	 * 取得会话:有上下文会话时用它,否则自开一个带事务的会话
	 */
	private Session open() {
		Session ss = current();
		if (ss == null) {
			ss = AppContextHolder.getBean("mySessionFactory", SessionFactory.class).openSession();
			ss.beginTransaction();
		}
		return ss;
	}

	/**
	 * 自开的会话在操作后提交(或回滚)并关闭
	 */
	private void close(Session ss, boolean ok) {
		// Calling current() again separates shared sessions, which are left untouched, from
		// sessions that open() created.
		if (ss == current()) {
			return;
		}
		try {
			if (ss.getTransaction().isActive()) {
				if (ok) {
					ss.getTransaction().commit();
				} else {
					ss.getTransaction().rollback();
				}
			}
		} finally {
			ss.close();
		}
	}

	/**
	 * 记录中Schema字段的值,转为字段的类型;修改时只取记录中给出的字段
	 */
	private Map<String, Object> values(Map<String, Object> rec, boolean update) throws DataAccessException {
		Map<String, Object> data = new HashMap<String, Object>();
		for (SchemaItem it : schema.getAllItemsList()) {
			String id = it.getId();
			// Virtual and reference fields are never written; in update mode, fields missing from
			// rec are left out entirely.
			if (it.isVirtual() || it.isRef() || (update && !rec.containsKey(id))) {
				continue;
			}
			try {
				Object v = it.getTypeValue(rec.get(id));
				if (v == null && !update && it.getDefaultValue() != null) {
					v = it.getTypeValue(it.getDefaultValue());
				}
				data.put(id, v);
			} catch (ValidateException e) {
				throw new DataAccessException(it.getAlias() + ":" + e.getMessage(), e);
			}
		}
		return data;
	}

	private Map<String, Object> keys(Map<String, Object> data) {
		Map<String, Object> keys = new HashMap<String, Object>();
		// Key fields come from getKeys for a composite key, otherwise from the single getKey; with
		// no key the map is empty.
		List<SchemaItem> ks = schema.isCompositeKey() ? schema.getKeys() : null;
		if (ks == null && schema.getKey() != null) {
			ks = new ArrayList<SchemaItem>();
			ks.add(schema.getKey());
		}
		if (ks != null) {
			for (SchemaItem k : ks) {
				keys.put(k.getId(), data.get(k.getId()));
			}
		}
		return keys;
	}

	/**
	 * 主键的值:单一主键为其值,组合主键为各主键组成的map
	 */
	private Object keyValue(Map<String, Object> keys) {
		// For a single key this is the map's only value; for a composite key, a copy of the map is
		// passed as the identifier.
		return schema.isCompositeKey() ? new HashMap<String, Object>(keys) : keys.values().iterator().next();
	}

	/**
	 * 查询结果转为普通map,字典字段附加显示值(字段名_text)
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> records(List<?> ls) {
		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		for (Object o : ls) {
			Map<String, Object> r = new HashMap<String, Object>((Map<String, Object>) o);
			// Drops the entity-name entry that Hibernate's dynamic-map entities carry, so callers
			// get field values only.
			r.remove("$type$");
			for (SchemaItem it : schema.getAllItemsList()) {
				Object v = r.get(it.getId());
				if (v != null && it.isCodedValue()) {
					// Example: a coded field sex with value "1" also gets sex_text, holding the
					// item's display value; null values get no text.
					r.put(it.getId() + "_text", it.getDisplayValue(v));
				}
			}
			records.add(r);
		}
		return records;
	}

	private static List<Object> eq(String field, String value) {
		List<Object> f = new ArrayList<Object>();
		f.add("$");
		f.add(field);
		List<Object> v = new ArrayList<Object>();
		v.add("$");
		v.add(value);
		List<Object> e = new ArrayList<Object>();
		e.add("eq");
		e.add(f);
		e.add(v);
		return e;
	}
}
