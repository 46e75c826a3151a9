/*
 * Holds the server side of the OAuth 1.0 flow in static in-memory state. Application consumers are
 * read once from a properties file when the class loads. Request tokens are kept in a set. The
 * flow runs in this order: generateRequestToken issues a token, getAccessor later finds it again
 * and checks the user's credentials, and markAsAuthorized binds the token to that user and records
 * the grant through AuthorizeController. Token methods are synchronized because they share one
 * HashSet.
 */
package ctd.oauth;

import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.oauth.authorize.AuthorizeController;
import ctd.util.MD5StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth 1.0服务方(仿net.oauth示例的SampleOAuthProvider):应用(consumer)取自classpath的oauth/provider.properties
 * (key=secret,key.description,key.callbackURL),发给应用的请求令牌,及令牌由哪个用户授权。
 */
public class SampleOAuthProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(SampleOAuthProvider.class);
	/**
	 * Filled only by the static block and only read afterwards, so getConsumer does no locking.
	 */
	private static final Map<String, OAuthConsumer> ALL_CONSUMERS = new HashMap<String, OAuthConsumer>();
	/**
	 * Issued request tokens; entries are added and never removed here, and lookup is a linear scan
	 * by requestToken.
	 */
	private static final Collection<OAuthAccessor> ALL_TOKENS = new HashSet<OAuthAccessor>();

	static {
		Properties p = new Properties();
		// A missing resource gives null; loading is skipped and no consumer is registered, so
		// every getConsumer call then fails.
		InputStream is = SampleOAuthProvider.class.getClassLoader().getResourceAsStream("oauth/provider.properties");
		try {
			if (is != null) {
				p.load(new InputStreamReader(is, StandardCharsets.UTF_8));
				is.close();
			}
		} catch (IOException e) {
			// A read failure is only logged; whatever keys were read before the error are still
			// registered below.
			LOGGER.error("oauth/provider.properties load failed.", e);
		}
		for (String key : p.stringPropertyNames()) {
			// Only dot-free keys name consumers; dotted keys are their attributes. Example:
			// app1=s3 and app1.description=Demo give consumer app1 with secret s3, description
			// Demo and a null callback URL.
			if (!key.contains(".")) {
				OAuthConsumer c = new OAuthConsumer(p.getProperty(key + ".callbackURL"), key, p.getProperty(key), null);
				// The description falls back to the consumer key when key.description is absent.
				c.setProperty("description", p.getProperty(key + ".description", key));
				ALL_CONSUMERS.put(key, c);
			}
		}
	}

	/**
	 * 应用(consumer);不在oauth/provider.properties中的为CONSUMER_KEY_UNKNOWN
	 */
	public static OAuthConsumer getConsumer(String consumerKey) throws OAuthProblemException {
		OAuthConsumer consumer = ALL_CONSUMERS.get(consumerKey);
		if (consumer == null) {
			throw new OAuthProblemException(OAuth.Problems.CONSUMER_KEY_UNKNOWN);
		}
		return consumer;
	}

	/**
	 * 发给应用一个请求令牌
	 */
	public static synchronized OAuthAccessor generateRequestToken(String consumerKey) throws OAuthProblemException {
		OAuthAccessor accessor = new OAuthAccessor(getConsumer(consumerKey));
		// A random UUID with its four dashes removed gives 32 hex characters; the secret is drawn
		// independently.
		accessor.requestToken = UUID.randomUUID().toString().replace("-", "");
		accessor.tokenSecret = UUID.randomUUID().toString().replace("-", "");
		ALL_TOKENS.add(accessor);
		return accessor;
	}

	/**
	 * 请求令牌(oauth_token)的Accessor;请求中的账号(uid)、密码(pwd)须为系统用户的
	 */
	public static synchronized OAuthAccessor getAccessor(OAuthMessage requestMessage) throws IOException,
			OAuthProblemException {
		String token = requestMessage.getToken();
		OAuthAccessor accessor = null;
		// A null token never matches, because equals(null) is false, so it ends in TOKEN_REJECTED.
		for (OAuthAccessor a : ALL_TOKENS) {
			if (a.requestToken.equals(token)) {
				accessor = a;
				break;
			}
		}
		if (accessor == null) {
			throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
		}
		User user = UsersController.instance().getUser(requestMessage.getParameter("uid"));
		// The uid and pwd request parameters must name a known user, and the MD5 of pwd must pass
		// that user's validatePassword; otherwise PERMISSION_DENIED.
		if (user == null || !user.validatePassword(MD5StringUtil.MD5Encode(requestMessage.getParameter("pwd")))) {
			throw new OAuthProblemException(OAuth.Problems.PERMISSION_DENIED);
		}
		return accessor;
	}

	/**
	 * 令牌由请求参数中的用户(uid)授权,并记下该用户已授权此应用
	 */
	public static synchronized void markAsAuthorized(OAuthAccessor accessor, Map<String, String> params) {
		String uid = params.get("uid");
		// The accessor is mutated in place, so the same object in ALL_TOKENS now carries the user
		// and the authorized flag.
		accessor.setProperty("user", uid);
		accessor.setProperty("authorized", Boolean.TRUE);
		// The grant is also persisted; AuthorizeController.add ignores a consumer/user pair it
		// already knows.
		AuthorizeController.instance().add(accessor.consumer.consumerKey, uid);
	}

	/**
	 * 请求参数(各取第一个值)
	 */
	public static Map<String, String> convertMap(HttpServletRequest req) {
		Map<String, String> m = new HashMap<String, String>();
		for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
			// A parameter with several values keeps only its first value.
			m.put(e.getKey(), e.getValue()[0]);
		}
		return m;
	}
}
