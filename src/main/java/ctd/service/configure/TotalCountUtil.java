/*
 * Counts rows of an entity that match equality conditions, using an HQL count(*) query. One
 * overload uses the Session stored in the context under "$dbSession" and leaves it open. The other
 * two open their own session from the "mySessionFactory" bean and close it in finally. Entity and
 * field names are joined into the query text, while values are bound as positional parameters.
 */
package ctd.service.configure;

import ctd.dao.exception.DataAccessException;
import ctd.util.AppContextHolder;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;

/**
 * <p>获取当前记录总数</p>
 * 
 */
public class TotalCountUtil {
	/**
	 * 根据字段名和字段值获取总数
	 * 
	 * @param entryName
	 *            实体名
	 * @param queryField
	 *            查询字段
	 * @param fieldValue
	 *            字段值
	 * @return
	 * @throws DataAccessException
	 */
	public static long getTotalCount(String entryName, String queryField,
			String fieldValue, Context ctx) throws DataAccessException {
		StringBuffer hql = new StringBuffer();
		// For example, entity "Patient" and field "idCard" give "select count(*) from Patient
		// where idCard=?".
		hql.append("select count(*) from ").append(entryName);
		hql.append(" where ").append(queryField).append("=?");
		Session ss = null;
		// Without a context session this overload throws rather than opening one.
		if (ctx.has("$dbSession")) {
			ss = (Session) ctx.get("$dbSession");
			try {
				List<?> ls = ss.createQuery(hql.toString())
						.setParameter(0, fieldValue).list();
				// count(*) returns a single Long row.
				long totalCount = (Long) ls.iterator().next();
				return totalCount;
			} catch (Exception e) {
				throw new DataAccessException(e.getMessage(), e);
			}
		} else {
			throw new DataAccessException("MissingDatebaseConnection");
		}

	}

	public static long getTotalCount(String entryName, String queryField, String fieldValue)
			throws DataAccessException {
		ApplicationContext wac = AppContextHolder.get();
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		StringBuffer hql = new StringBuffer();
		hql.append("select count(*) from ").append(entryName);
		hql.append(" where ").append(queryField).append("=?");
		Session ss = null;
		try {
			ss = sf.openSession();
			List<?> ls = ss.createQuery(hql.toString())
					.setParameter(0, fieldValue).list();
			long totalCount = (Long) ls.iterator().next();
			return totalCount;
		} catch (Exception e) {
			throw new DataAccessException(e.getMessage(), e);
		} finally {
			// The session is closed only if it was opened and is still open.
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}

	}
	/**
	 * 统计符合多个条件的记录个数
	 * @param entryName
	 * @param req
	 * @return
	 * @throws DataAccessException
	 */
	public static long getTotalCount(String entryName,Map<String,Object> req)throws DataAccessException {
		ApplicationContext wac = AppContextHolder.get();
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		StringBuffer hql = new StringBuffer();
		StringBuffer where = new StringBuffer();
		List<Object> v = new ArrayList<Object>();
		// Keys and values come from the same keySet pass, so parameter i binds the i-th
		// placeholder.
		for(String k:req.keySet()){
			v.add(req.get(k));
			where.append("and").append(" ").append(k).append("=? ");
		}
		hql.append("select count(*) from ").append(entryName);
		// substring(3) strips the leading "and", e.g. {a:1, b:2} gives "a=? and b=?". An empty map
		// makes it throw StringIndexOutOfBoundsException before any session is opened.
		hql.append(" where ").append(where.substring(3).trim());
		Session ss = null;
		try {
			ss = sf.openSession();
			Query q=ss.createQuery(hql.toString());
			for(int i=0;i<v.size();i++)
				q.setParameter(i, v.get(i));
			List<?> ls = q.list();
			long totalCount = (Long) ls.iterator().next();
			return totalCount;
		} catch (Exception e) {
			throw new DataAccessException(e.getMessage(), e);
		} finally {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}

	}
}
