package net.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for net.util.CookieUtils (outside code no registry serves): sets a cookie on the answer.
 */
public class CookieUtils {

	/** a session cookie of the whole host */
	public static void addCookie(String name, String value, HttpServletRequest req, HttpServletResponse resp) {
		Cookie c = new Cookie(name, value);
		c.setPath("/");
		resp.addCookie(c);
	}
}
