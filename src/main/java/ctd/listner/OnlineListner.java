/*
 * Keeps a process-wide map from logged-in uid to client IP by watching the "uid" session
 * attribute, and reports logons and session ends to OnlineUserInfoCollector. Replacing uid drops
 * the old one and re-adds the current value; removing it only drops the map entry.
 */
package ctd.listner;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.lang.StringUtils;

import ctd.servlet.SystemInitialize;
import ctd.util.collect.OnlineUserInfoCollector;

public class OnlineListner implements HttpSessionListener,
		HttpSessionAttributeListener {
	/**
	 * One entry per uid, so two sessions with the same uid share an entry: the later logon
	 * overwrites the IP and the first removal drops it.
	 */
	private static Map<String, Object> users = new ConcurrentHashMap<String, Object>();

	/**
	 * Returns the live shared map, not a copy.
	 */
	public static Map<String, Object> getUsers() {
		return users;
	}

	@Override
	public void sessionCreated(HttpSessionEvent se) {

	}

	@Override
	public void attributeAdded(HttpSessionBindingEvent hsbe) {
		if (!hsbe.getName().equals("uid"))
			return;
		String uid = (String) hsbe.getValue();
		if(StringUtils.isEmpty(uid))
			return;
		HttpSession s = hsbe.getSession();
		users.put(uid, (String) s.getAttribute("_CLIENT_IP"));
		OnlineUserInfoCollector.instance().logon(s.getId(), uid, SystemInitialize.getSERVER_IP(), null, (String) s.getAttribute("_CLIENT_IP"), null, new Date());
	}

	@Override
	public void attributeReplaced(HttpSessionBindingEvent hsbe) {
		if (!hsbe.getName().equals("uid"))
			return;
		// The replace event carries the old value, so this removes the previous uid before the
		// current one is added.
		attributeRemoved(hsbe);
		HttpSession s = hsbe.getSession();
		attributeAdded(new HttpSessionBindingEvent(s, "uid", s.getAttribute("uid")));
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent hse) {
		HttpSession s = hse.getSession();
		String uid = (String) s.getAttribute("uid");
		if(StringUtils.isEmpty(uid))
			return;
		users.remove(uid);
		OnlineUserInfoCollector.instance().leave(s.getId(), new Date(s.getLastAccessedTime()), new Date());
	}

	@Override
	public void attributeRemoved(HttpSessionBindingEvent hsbe) {
		if (!hsbe.getName().equals("uid"))
			return;
		String uid = (String) hsbe.getValue();
		if(StringUtils.isEmpty(uid))
			return;
		users.remove(uid);
	}
}
