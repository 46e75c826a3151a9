package ctd.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.oauth.OAuthAccessor;

import org.junit.Test;
import org.springframework.util.StreamUtils;

import ctd.TestServer;
import ctd.service.dao.SimpleServicesTest;

/**
 * The OAuth 1.0 authorize servlet (/oauth/authorize, ctd.oauth.AuthLogon) through the running program: a user
 * authorizes a request token of the consumer ctdclient (oauth/provider.properties) and goes back to its callback.
 */
public class AuthLogonTest {
	private static final String CALLBACK = "http://client.example/cb?x=1&returnTo=/back";

	private static HttpURLConnection authorize(String token, String uid, String pwd, boolean authorize) throws Exception {
		String form = "oauth_token=" + token + "&uid=" + uid + "&pwd=" + pwd + "&oauth_callback="
				+ URLEncoder.encode(CALLBACK, "UTF-8") + (authorize ? "&oauth_authorize=true" : "");
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + "/oauth/authorize").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = c.getOutputStream();
		os.write(form.getBytes(StandardCharsets.UTF_8));
		os.close();
		c.getResponseCode();
		return c;
	}

	@Test
	public void userAuthorizesTheTokenOnTheAuthorizePageAndGoesBackToTheCallback() throws Exception {
		OAuthAccessor a = SampleOAuthProvider.generateRequestToken("ctdclient");
		HttpURLConnection c = authorize(a.requestToken, "admin", "123", false);
		assertEquals(200, c.getResponseCode());
		String page = StreamUtils.copyToString(c.getInputStream(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("示例应用") && page.contains("name='oauth_authorize' value='true'"));
		assertNull(a.getProperty("authorized"));

		c = authorize(a.requestToken, "admin", "123", true);
		assertEquals(302, c.getResponseCode());
		assertEquals(CALLBACK + "&oauth_token=" + a.requestToken, c.getHeaderField("Location"));
		assertTrue(c.getHeaderField("Set-Cookie").startsWith("SSO=true"));
		assertEquals("admin", a.getProperty("user"));
	}

	@Test
	public void aUserWhoAuthorizedTheConsumerOncePassesWithoutTheAuthorizePage() throws Exception {
		authorize(SampleOAuthProvider.generateRequestToken("ctdclient").requestToken, "clerk", "123", true);
		OAuthAccessor a = SampleOAuthProvider.generateRequestToken("ctdclient");
		HttpURLConnection c = authorize(a.requestToken, "clerk", "123", false);
		assertEquals(302, c.getResponseCode());
		assertEquals(CALLBACK + "&oauth_token=" + a.requestToken, c.getHeaderField("Location"));
		assertEquals(Boolean.TRUE, a.getProperty("authorized"));

		List<?> cnd = Arrays.asList("eq", Arrays.asList("$", "userId"), Arrays.asList("s", "clerk"));
		assertEquals(1, SimpleServicesTest.logon("admin").call("simpleQuery", "schema", "SYS_Authorization", "cnd", cnd).get("totalCount"));
	}

	@Test
	public void unknownTokenOrWrongPasswordSendsTheUserBackWithoutAToken() throws Exception {
		HttpURLConnection c = authorize("unknown", "admin", "123", true);
		assertEquals(302, c.getResponseCode());
		assertEquals("http://client.example/back", c.getHeaderField("Location"));

		OAuthAccessor a = SampleOAuthProvider.generateRequestToken("ctdclient");
		c = authorize(a.requestToken, "admin", "bad", true);
		assertEquals("http://client.example/back", c.getHeaderField("Location"));
		assertNull(a.getProperty("authorized"));
	}
}
