/*
 * Provides two response helpers for OAuth 1.0 authorization servlets. One renders a form that
 * posts the request token, the callback, the user id and the password back to the same URI with
 * oauth_authorize=true. The other sends the user back to the consumer once access is granted.
 * Subclasses decide when to call each.
 */
package ctd.oauth;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.server.OAuthServlet;

/**
 * OAuth 1.0授权servlet的基类(仿net.oauth示例的AuthorizationServlet):授权页,授权后带令牌回到应用的回调地址。
 */
public abstract class AuthorizationCostom extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * 回到应用:回调地址(oauth_callback,缺省为应用登记的callbackURL)加上oauth_token
	 */
	protected void returnToConsumer(HttpServletRequest req, HttpServletResponse resp, OAuthAccessor accessor)
			throws IOException {
		String callback = req.getParameter("oauth_callback");
		// An empty or "none" callback in the request falls back to the consumer's registered
		// callbackURL.
		if (OAuth.isEmpty(callback) || "none".equals(callback)) {
			callback = accessor.consumer.callbackURL;
		}
		// With no callback at all, a plain-text page tells the user to close the window.
		if (OAuth.isEmpty(callback)) {
			resp.setContentType("text/plain;charset=UTF-8");
			resp.getWriter().print("已授权" + accessor.consumer.getProperty("description") + ",请关闭此窗口回到应用。");
			return;
		}
		// OAuth.addParameters appends the request token to the callback as the oauth_token query
		// parameter.
		resp.sendRedirect(OAuth.addParameters(callback, "oauth_token", accessor.requestToken));
	}

	/**
	 * 授权页:用户再次输入密码并同意(oauth_authorize=true)后提交到本servlet
	 */
	protected void sendToAuthorizePage(HttpServletRequest req, HttpServletResponse resp, OAuthAccessor accessor)
			throws IOException {
		resp.setContentType("text/html;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.print("<html><head><meta charset='UTF-8'><title>授权</title></head><body><form method='post' action='"
				+ OAuthServlet.htmlEncode(req.getRequestURI()) + "'>");
		out.print("<p>" + OAuthServlet.htmlEncode((String) accessor.consumer.getProperty("description")) + "请求使用您的账户</p>");
		// Null values produce no hidden field, so a missing callback is not posted as an empty
		// one.
		out.print(hidden("oauth_token", accessor.requestToken) + hidden("oauth_callback", req.getParameter("oauth_callback"))
				+ hidden("oauth_authorize", "true"));
		// The user id is pre-filled from the request, and the password field always starts empty.
		out.print("<input name='uid' value='" + OAuthServlet.htmlEncode(req.getParameter("uid"))
				+ "'/><input name='pwd' type='password'/><input type='submit' value='授权'/></form></body></html>");
	}

	private static String hidden(String name, String value) {
		// Values are HTML-encoded before they are placed in the attribute.
		return value == null ? "" : "<input type='hidden' name='" + name + "' value='" + OAuthServlet.htmlEncode(value) + "'/>";
	}
}
