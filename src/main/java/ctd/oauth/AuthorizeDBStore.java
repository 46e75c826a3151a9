/*
 * Records which users authorized which consumer keys in the SYS_Authorization entity through
 * Hibernate. Each call opens and closes its own session from the mySessionFactory bean. find maps
 * every consumer key to its user set, and add inserts one pair.
 */
package ctd.oauth;

import ctd.oauth.authorize.AuthorizeStore;
import ctd.util.AppContextHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class AuthorizeDBStore implements AuthorizeStore {

	private final static String OAuthQueryHQL = "from SYS_Authorization";

	@Override
	public Map<String, HashSet<String>> find() {
		// Rows arrive as maps, and users of one key share a set, so a repeated pair appears once.
		// On an exception the trace is printed and whatever was grouped so far, possibly nothing,
		// is returned.
		Map<String, HashSet<String>> authorize = new HashMap<String, HashSet<String>>();
		SessionFactory sf = (SessionFactory) AppContextHolder.getBean("mySessionFactory",SessionFactory.class);
		Session ss = null;
		try {
			ss = sf.openSession();
			List<Map<String, Object>> list = ss.createQuery(OAuthQueryHQL).list();
			for (Map<String, Object> o : list) {
				String key = (String) o.get("consumerKey");
				if (!authorize.containsKey(key)) {
					authorize.put(key, new HashSet<String>());
				}
				HashSet<String> users = authorize.get(key);
				users.add((String) o.get("userId"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ss != null && ss.isOpen())
				ss.close();
		}
		return authorize;
	}

	@Override
	public void add(String key, String uid) {
		SessionFactory sf = (SessionFactory) AppContextHolder.getBean("mySessionFactory",SessionFactory.class);
		Session ss = null;
		try {
			ss = sf.openSession();
			StringBuffer query = new StringBuffer(OAuthQueryHQL);
			query.append(" where userId=:userId and consumerKey=:consumerKey");
			// The pair is inserted only when this lookup finds none, so a second add keeps one
			// row; uniqueResult throws if the pair already occurs more than once.
			Object ob = ss.createQuery(query.toString()).setParameter("userId", uid).setParameter("consumerKey", key).uniqueResult();
			if (ob == null) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("userId", uid);
				data.put("consumerKey", key);
				ss.beginTransaction();
				ss.save("SYS_Authorization", data);
				ss.getTransaction().commit();
			}
		} catch (Exception e) {
			// A failure rolls back any open transaction and is rethrown unchecked.
			if (ss != null && ss.getTransaction().isActive())
				ss.getTransaction().rollback();
			throw new RuntimeException(e);
		} finally {
			if (ss != null && ss.isOpen())
				ss.close();
		}
	}

	@Override
	public void remove(String key, String uid) {

	}

}
