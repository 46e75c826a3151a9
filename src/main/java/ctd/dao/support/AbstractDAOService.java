/*
 * Implements DAOService by building a fresh SimpleDAO for every call from the current thread's
 * context, so each call runs with that context's session and user permissions. Errors from
 * SimpleDAO come back as DAOException with the same code and message. Bulk operations are built
 * from single-record get, update and remove calls by primary key.
 */
package ctd.dao.support;

import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.dao.DAOService;
import ctd.dao.SimpleDAO;
import ctd.dao.exception.DAOException;
import ctd.dao.exception.DataAccessException;
import ctd.util.context.ContextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按实体(Schema标识)存取记录的服务,经SimpleDAO以当前线程的上下文(及其会话、用户的存储授权)执行
 */
public abstract class AbstractDAOService implements DAOService {

	@SuppressWarnings("unchecked")
	private static Map<String, Object> rec(Object vo) throws DAOException {
		if (!(vo instanceof Map)) {
			throw new DAOException(DAOException.VALUE_NEEDED, "record must be a map");
		}
		return (Map<String, Object>) vo;
	}

	private static SimpleDAO dao(String id) throws DAOException {
		try {
			return new SimpleDAO(id, ContextUtils.getContext());
		} catch (DataAccessException e) {
			// SimpleDAO's constructor fails with NoSuchSchema when no Schema has this id; that is
			// reported here as 404 with the id appended.
			throw new DAOException(404, e.getMessage() + ":" + id);
		}
	}

	private static String key(String id) throws DAOException {
		Schema sc = SchemaController.instance().getSchema(id);
		// A single key field is required; a missing Schema, or one whose getKey() is null, is
		// reported as 404.
		if (sc == null || sc.getKey() == null) {
			throw new DAOException(404, "NoSuchSchema:" + id);
		}
		return sc.getKey().getId();
	}

	private static DAOException failed(DataAccessException e) {
		return new DAOException(e.getCode(), e.getMessage());
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> records(QueryResult<?> r) {
		return (List<Map<String, Object>>) r.getItems();
	}

	@Override
	public Object save(String id, Object vo) throws DAOException {
		try {
			return dao(id).create(rec(vo));
		} catch (DataAccessException e) {
			throw failed(e);
		}
	}

	@Override
	public Object update(String id, Object vo) throws DAOException {
		try {
			return dao(id).update(rec(vo));
		} catch (DataAccessException e) {
			throw failed(e);
		}
	}

	/**
	 * 修改符合条件的各记录的给定字段
	 */
	@Override
	public Object update(String id, HashMap<String, Object> values, List<Object> cnds) throws DAOException {
		String k = key(id);
		int n = 0;
		// Matches are fetched without paging, then each record is updated on its own with the
		// given values plus its own key; the count returned is the number of matches, so 3 matches
		// give 3.
		for (Map<String, Object> r : records(find(id, cnds, null))) {
			Map<String, Object> u = new HashMap<String, Object>(values);
			u.put(k, r.get(k));
			update(id, u);
			n++;
		}
		return n;
	}

	@Override
	public Object saveOrUpdate(String id, Object vo) throws DAOException {
		Object pkey = rec(vo).get(key(id));
		// Updates only when the record carries a key and a record with that key exists; otherwise
		// it inserts, and create generates or uses the key.
		return pkey != null && get(id, pkey) != null ? update(id, vo) : save(id, vo);
	}

	@Override
	public Object get(String id, Object pkey) throws DAOException {
		Map<String, Object> cnd = new HashMap<String, Object>();
		cnd.put(key(id), pkey);
		try {
			List<Map<String, Object>> ls = dao(id).find(cnd);
			// find returns every record equal on the key; the answer is the first one, or null
			// when there is none.
			return ls.isEmpty() ? null : ls.get(0);
		} catch (DataAccessException e) {
			throw failed(e);
		}
	}

	@Override
	public Integer remove(String id, Object pkey) throws DAOException {
		try {
			return dao(id).removeByFieldValue(key(id), pkey);
		} catch (DataAccessException e) {
			throw failed(e);
		}
	}

	@Override
	public Integer removeByCnds(String id, List<Object> conditions) throws DAOException {
		String k = key(id);
		int n = 0;
		for (Map<String, Object> r : records(find(id, conditions, null))) {
			// Removes the matches one by one through the key field and adds up each deletion
			// count.
			n += remove(id, r.get(k));
		}
		return n;
	}

	@Override
	public Object loadAndRemove(String id, Object pkey) throws DAOException {
		Object o = get(id, pkey);
		if (o != null) {
			remove(id, pkey);
		}
		return o;
	}

	@Override
	public QueryResult<?> find(String id, List<Object> conditions, QueryContext qc) throws DAOException {
		return find(id, null, conditions, qc);
	}

	/**
	 * 按条件分页查询,给出字段时记录只带这些字段
	 */
	@Override
	public QueryResult<?> find(String id, List<String> fields, List<Object> conditions, QueryContext qc)
			throws DAOException {
		try {
			// Without a QueryContext, page number and size are 0, which SimpleDAO treats as no
			// paging.
			ctd.dao.QueryResult r = dao(id).find(conditions, qc == null ? 0 : qc.getPageNo(), qc == null ? 0 : qc.getPageSize(), null, null);
			List<Map<String, Object>> items = r.getRecords();
			// With a field list, each record is cut down to those fields; a field absent from the
			// record becomes a null entry.
			if (fields != null) {
				items = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> rec : r.getRecords()) {
					Map<String, Object> m = new HashMap<String, Object>();
					for (String f : fields) {
						m.put(f, rec.get(f));
					}
					items.add(m);
				}
			}
			return new QueryResult<Map<String, Object>>(r.getTotalCount(), items);
		} catch (DataAccessException e) {
			throw failed(e);
		}
	}
}
