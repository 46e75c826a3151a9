/*
 * Static helpers that copy request parameters into the HTTP session and read session attributes
 * back as strings. For a repeated parameter only its first value is kept.
 */
package ctd.sso;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionHelper {

	public static Map<String,String> parseQueryString(HttpServletRequest req){
		Map<String,String[]> m = req.getParameterMap();
		Map<String,String> res = new HashMap<String,String>();
		for(String key : m.keySet()){
			String[] ss = m.get(key);
			// For a parameter given several times, e.g. a=1&a=2, only "1" is kept.
			res.put(key, ss[0]);
		}
		return res;					
	}
	public static String get(HttpSession session,String id){
		Object obj = session.getAttribute(id);
		if(obj == null) return null;
		// Attributes that are not strings are returned through String.valueOf.
		return String.valueOf(obj);
	}
	
	public static void setParameterToSession(HttpServletRequest req){
		HttpSession session = req.getSession();
		Map<String,String[]> m = req.getParameterMap();
		for(String key : m.keySet()){
			String[] vs = m.get(key);
			session.setAttribute(key, vs[0]);
		}
	}
	
	public static String getAndRemove(HttpSession session,String id){
		String value = get(session,id);
		// The attribute is removed only when a value was found, and null is returned otherwise.
		if(value != null){
			remove(session,id);
		}
		return value;
	}

	public static void remove(HttpSession session,String id){
		session.removeAttribute(id);
	}
	public static String getSessionId(HttpSession session){
		return session.getId();
	}
}
