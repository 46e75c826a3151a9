/*
 * Drives the OAuth 1.0 request-token and authorize endpoints of a running test server over raw
 * HTTP, covering both the granted paths and the refusals. Each test gets a request token through
 * requestToken, which signs a POST with a consumer key and secret, and then posts the authorize
 * form through authorize. Both go through post, which does not follow redirects, so the tests can
 * read the 302 Location and Set-Cookie headers themselves. The second test relies on an approval
 * being remembered for the same user and consumer across tokens.
 */
package ctd.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;

import org.junit.Test;
import org.springframework.util.StreamUtils;

import ctd.TestServer;
import ctd.service.dao.SimpleServicesTest;

/**
 * OAuth 1.0 through the running program: the consumer ctdclient (oauth/provider.properties) gets a request token
 * from /oauth/request_token (signed with its secret), a user authorizes it at /oauth/authorize (ctd.oauth.AuthLogon)
 * and goes back to its callback.
 */
public class AuthLogonTest {
	/**
	 * The callback already has a query string, so a granted token is appended with
	 * "&oauth_token=". A refusal sends the user to the callback's host joined with its returnTo
	 * path, as the last tests assert.
	 */
	private static final String CALLBACK = "http://client.example/cb?x=1&returnTo=/back";

	private static HttpURLConnection requestToken(String key, String secret) throws Exception {
		String url = TestServer.start() + "/oauth/request_token";
		// The consumer is built from key and secret only. newRequestMessage adds the oauth_*
		// parameters and the signature over this URL, and they are sent form-encoded in the body
		// rather than in a header.
		return post(url, OAuth.formEncode(new OAuthAccessor(new OAuthConsumer(null, key, secret, null)).newRequestMessage("POST", url, null).getParameters()));
	}

	private static String requestToken() throws Exception {
		HttpURLConnection c = requestToken("ctdclient", "ctdsecret");
		// Returns only oauth_token from the form-encoded reply. On a 4xx or 5xx reply
		// getInputStream throws, so a refused request fails the calling test here.
		return OAuth.newMap(OAuth.decodeForm(StreamUtils.copyToString(c.getInputStream(), StandardCharsets.UTF_8))).get("oauth_token");
	}

	private static HttpURLConnection authorize(String token, String uid, String pwd, boolean authorize) throws Exception {
		// token, uid and pwd are joined without encoding, so callers must pass form-safe values;
		// only the callback is URL-encoded. Leaving out oauth_authorize lets the server answer
		// with its consent page instead of redirecting.
		String form = "oauth_token=" + token + "&uid=" + uid + "&pwd=" + pwd + "&oauth_callback="
				+ URLEncoder.encode(CALLBACK, "UTF-8") + (authorize ? "&oauth_authorize=true" : "");
		return post(TestServer.start() + "/oauth/authorize", form);
	}

	private static HttpURLConnection post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The 302 and its Location and Set-Cookie headers must reach the test, so redirects are
		// not followed.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = c.getOutputStream();
		os.write(form.getBytes(StandardCharsets.UTF_8));
		os.close();
		// Completes the exchange here so callers can read the status, the headers and either the
		// input stream or the error stream.
		c.getResponseCode();
		return c;
	}

	@Test
	public void userAuthorizesTheTokenOnTheAuthorizePageAndGoesBackToTheCallback() throws Exception {
		String token = requestToken();
		// Without the approval flag, the server answers 200 with a page that names the consumer
		// and carries a hidden oauth_authorize field for the second post.
		HttpURLConnection c = authorize(token, "admin", "123", false);
		assertEquals(200, c.getResponseCode());
		String page = StreamUtils.copyToString(c.getInputStream(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("示例应用") && page.contains("name='oauth_authorize' value='true'"));

		c = authorize(token, "admin", "123", true);
		assertEquals(302, c.getResponseCode());
		// Approval redirects to the callback with the same token appended after its existing
		// query.
		assertEquals(CALLBACK + "&oauth_token=" + token, c.getHeaderField("Location"));
		assertTrue(c.getHeaderField("Set-Cookie").startsWith("SSO=true"));
	}

	@Test
	public void aUserWhoAuthorizedTheConsumerOncePassesWithoutTheAuthorizePage() throws Exception {
		// This first approved pass for clerk is what lets the next token skip the consent page.
		authorize(requestToken(), "clerk", "123", true);
		String token = requestToken();
		HttpURLConnection c = authorize(token, "clerk", "123", false);
		assertEquals(302, c.getResponseCode());
		assertEquals(CALLBACK + "&oauth_token=" + token, c.getHeaderField("Location"));

		// A condition in the list form the query service takes: the operator, then a field
		// reference and a string literal, here userId equal to clerk.
		List<?> cnd = Arrays.asList("eq", Arrays.asList("$", "userId"), Arrays.asList("s", "clerk"));
		// Exactly one authorization row for clerk, so the second pass did not store the approval
		// again.
		assertEquals(1, SimpleServicesTest.logon("admin").call("simpleQuery", "schema", "SYS_Authorization", "cnd", cnd).get("totalCount"));
	}

	@Test
	public void unknownTokenOrWrongPasswordSendsTheUserBackWithoutAToken() throws Exception {
		// An unknown token still redirects, but to the returnTo path and with no token.
		HttpURLConnection c = authorize("unknown", "admin", "123", true);
		assertEquals(302, c.getResponseCode());
		assertEquals("http://client.example/back", c.getHeaderField("Location"));

		c = authorize(requestToken(), "admin", "bad", true);
		assertEquals("http://client.example/back", c.getHeaderField("Location"));
	}

	@Test
	public void anUnknownConsumerOrABadSignatureGetsNoToken() throws Exception {
		HttpURLConnection c = requestToken("nobody", "ctdsecret");
		assertEquals(401, c.getResponseCode());
		// An unknown key gives exactly this problem text.
		assertEquals("oauth_problem=consumer_key_unknown", StreamUtils.copyToString(c.getErrorStream(), StandardCharsets.UTF_8));
		c = requestToken("ctdclient", "wrong");
		assertEquals(401, c.getResponseCode());
		// A wrong secret is matched only by prefix, since more text may follow the problem name.
		assertTrue(StreamUtils.copyToString(c.getErrorStream(), StandardCharsets.UTF_8).startsWith("oauth_problem=signature_invalid"));
	}
}
