/*
 * Runs an HQL query in a fresh Hibernate session opened from the mySessionFactory bean and returns
 * its rows.
 */
package ctd.service.remote.base.tabledata;

import ctd.controller.exception.ControllerException;
import ctd.service.remote.base.TableDataLoader;
import ctd.util.AppContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class TableDataLocalLoader implements TableDataLoader {

	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> query(String sql, Map<String, Object> parameters)
			throws ControllerException {
		List<Object[]> ls = new ArrayList<Object[]>();
		SessionFactory sf = (SessionFactory) AppContextHolder.getBean(
				"mySessionFactory", SessionFactory.class);
		Session ss = null;
		try {
			ss = sf.openSession();
			Query q = ss.createQuery(sql);
			// Each map entry binds one named parameter; a null map throws here and is wrapped like
			// any other error.
			for (String key : parameters.keySet()) {
				q.setParameter(key, parameters.get(key));
			}
			ls = q.list();
		} catch (Exception e) {
			// Any failure, including parse or binding errors, reaches callers as
			// ControllerException.
			throw new ControllerException(e);
		} finally {
			// The session is closed on every path, which is fine because list() has already
			// materialised the rows.
			if (ss != null && ss.isOpen())
				ss.close();
		}
		return ls;
	}

}
