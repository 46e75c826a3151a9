/*
 * Handles the login step of an OAuth flow. With uid and pwd present it resolves the request's
 * accessor and sets an SSO cookie. It then either authorizes at once and returns to the consumer,
 * or sends the user to the authorize page. Any failure becomes a redirect built from
 * oauth_callback.
 */
package ctd.oauth;

import ctd.oauth.authorize.AuthorizeController;
import ctd.util.S;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;
import net.util.CookieUtils;

public class AuthLogon extends AuthorizationCostom {
	private static final long serialVersionUID = 3154061530324836101L;

	/**
	 * GET is handled exactly like POST.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// 1.获取Message。账号密码记录在message中
		try {
			String uid = req.getParameter("uid");
			String psw = req.getParameter("pwd");
			// If either parameter is missing, nothing is written to the response.
			if (uid != null && psw != null) {
				OAuthMessage requestMessage = OAuthServlet.getMessage(req, null);
				// 2.获取Accessor。根据Message解析后，获得Accessor
				OAuthAccessor accessor = SampleOAuthProvider.getAccessor(requestMessage);
				String key = accessor.consumer.consumerKey;
				// 3.唯一登陆
				CookieUtils.addCookie("SSO", "true", req, resp);
				String oauth_authorize = req.getParameter("oauth_authorize");
				// The page is skipped when oauth_authorize parses as true or AuthorizeController
				// already records this consumer key and user.
				if (Boolean.parseBoolean(oauth_authorize) || AuthorizeController.instance().isAuthorize(key, uid)) {
					// 已授权,直接授权
					SampleOAuthProvider.markAsAuthorized(accessor, SampleOAuthProvider.convertMap(req));
					// 返回客户端
					this.returnToConsumer(req, resp, accessor);
				} else {
					// 未授权,跳转授权页面
					sendToAuthorizePage(req, resp, accessor);
				}
			}
		} catch (Exception e) {
			String callback = req.getParameter("oauth_callback");
			if (!S.isEmpty(callback)) {
				List<OAuth.Parameter> parameters = OAuth.decodeForm(callback);
				String returnTo = "";
				for (OAuth.Parameter parameter : parameters) {
					if ("returnTo".equals(parameter.getKey())) {
						returnTo = parameter.getValue();
						break;
					}
				}
				if (callback.contains("//")) {
					// 去掉http:
					callback = S.substringAfter(callback, "//");
				}
				// 后退
				String redirectUrl = "http://" + S.substringBefore(callback, "/") + returnTo;
				resp.sendRedirect(redirectUrl);
			}
			return;
		}
	}

}
