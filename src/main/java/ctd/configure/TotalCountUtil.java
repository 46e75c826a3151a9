/*
 * Counts rows of a Hibernate entity that match equality conditions, using HQL "select count(*)"
 * queries. One overload runs on the session stored in the Context under "$dbSession" and leaves it
 * open. The other two open a session from the "mySessionFactory" Spring bean and close it in
 * finally. Entity and field names are concatenated into the HQL, while values are bound as
 * positional parameters. Any query failure is rethrown as DataAccessException.
 */
package ctd.configure;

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

public class TotalCountUtil {

	@SuppressWarnings("rawtypes")
	public static long getTotalCount(String entryName, String queryField, String fieldValue, Context ctx) throws DataAccessException {
		StringBuffer hql = new StringBuffer();
		hql.append("select count(*)");
		hql.append(" from ").append(entryName);
		// With entryName "User" and queryField "name" this yields "select count(*) from User where
		// name=?".
		hql.append(" where ").append(queryField+"=?");
		Session session = null;
		// The session belongs to the caller, so it is not closed here. Without one, the call fails
		// immediately.
		if (ctx.has("$dbSession")) {
			session = (Session) ctx.get("$dbSession");
			try {
				List ls = session.createQuery(hql.toString()).setParameter(0, fieldValue).list();
				// count(*) returns one row holding a Long, which is unboxed into the result.
				long totalCount = (Long) ls.iterator().next();
				return totalCount;
			} catch (Exception e) {
				throw new DataAccessException(e.getMessage(),e);
			}
		} else {
			throw new DataAccessException("MissingDatebaseConnection");
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static long getTotalCount(String entryName, String queryField, String fieldValue) throws DataAccessException {
		ApplicationContext context = AppContextHolder.get();
		SessionFactory sessionFactory = (SessionFactory)context.getBean("mySessionFactory");
		StringBuffer hql = new StringBuffer();
		hql.append("select count(*)");
		hql.append(" from ").append(entryName);
		hql.append(" where ").append(queryField+"=?");
		Session session = null;
		try {
			session = sessionFactory.openSession();
			List ls = session.createQuery(hql.toString()).setParameter(0, fieldValue).list();
			long totalCount = (Long) ls.iterator().next();
			return totalCount;
		} catch (Exception e) {
			throw new DataAccessException(e.getMessage(),e);
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static long getTotalCount(String entryName, Map<String, Object> req) throws DataAccessException {
		ApplicationContext context = AppContextHolder.get();
		SessionFactory sessionFactory = (SessionFactory)context.getBean("mySessionFactory");
		StringBuffer hql = new StringBuffer();
		StringBuffer where = new StringBuffer();
		List<Object> values = new ArrayList<Object>();
		// Each key adds "and k=? ", and its value is appended at the same position. For {a:1, b:2}
		// the clause becomes "a=? and b=?", in map iteration order.
		for (String k : req.keySet()) {
			values.add(req.get(k));
			where.append("and").append(" ").append(k).append("=? ");
		}
		hql.append("select count(*)");
		hql.append(" from ").append(entryName);
		// substring(3) strips the leading "and". An empty map leaves the clause empty, and
		// substring then throws StringIndexOutOfBoundsException before the try, so no
		// DataAccessException wraps it.
		hql.append(" where ").append(where.substring(3).trim());
		Session session = null;
		try {
			session = sessionFactory.openSession();
			Query query = session.createQuery(hql.toString());
			// Parameter index i lines up with the i-th "?" because both come from the same key
			// iteration.
			for (int i = 0; i < values.size(); i++) {
				query.setParameter(i, values.get(i));
            } 
			List ls = query.list();
			long totalCount = (Long) ls.iterator().next();
			return totalCount;
		} catch (Exception e) {
			throw new DataAccessException(e.getMessage(),e);
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
	}
}
