/*
 * Issues an OAuth 1.0 request token to an application whose signed request passes validation. The
 * consumer's secret comes from SampleOAuthProvider and is used to check the signature. Only a
 * valid request makes SampleOAuthProvider create and record a new token. The token and its secret
 * go back as a form-encoded plain-text body, and any failure is turned into an OAuth error
 * response by OAuthServlet.handleException.
 */
package ctd.oauth;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthMessage;
import net.oauth.OAuthValidator;
import net.oauth.SimpleOAuthValidator;
import net.oauth.server.OAuthServlet;

/**
 * 发请求令牌(仿net.oauth示例的RequestTokenServlet):应用以其secret签名(HMAC-SHA1)请求,得到oauth_token、oauth_token_secret(表单编码)
 */
public class RequestTokenServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * One validator is shared by every request; validateMessage checks the message against the
	 * accessor it is given.
	 */
	private static final OAuthValidator VALIDATOR = new SimpleOAuthValidator();

	/**
	 * GET is handled exactly like POST, so clients may use either method.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			// The OAuth parameters are read from the request (header, query or form); passing null
			// leaves the request URL to be taken from the request itself.
			OAuthMessage requestMessage = OAuthServlet.getMessage(req, null);
			// Validation comes before token creation, so an unknown consumer key
			// (CONSUMER_KEY_UNKNOWN from getConsumer) or a bad signature never produces a stored
			// token.
			VALIDATOR.validateMessage(requestMessage, new OAuthAccessor(SampleOAuthProvider.getConsumer(requestMessage.getConsumerKey())));
			OAuthAccessor accessor = SampleOAuthProvider.generateRequestToken(requestMessage.getConsumerKey());
			resp.setContentType("text/plain");
			OutputStream out = resp.getOutputStream();
			// The body looks like oauth_token=<32 hex chars>&oauth_token_secret=<32 hex chars>.
			OAuth.formEncode(OAuth.newList("oauth_token", accessor.requestToken, "oauth_token_secret", accessor.tokenSecret), out);
			out.close();
		} catch (Exception e) {
			// Catches every exception, including OAuthProblemException from validation or lookup,
			// and writes it as an OAuth problem response.
			OAuthServlet.handleException(resp, e, null);
		}
	}
}
