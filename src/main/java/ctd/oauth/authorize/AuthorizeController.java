/*
 * Caches user-to-application grants in a lazily created singleton. The whole grant map is loaded
 * from an AuthorizeDBStore on first use. Each new pair is written to the store before the
 * in-memory map is updated. All public methods are synchronized on the single instance.
 */
package ctd.oauth.authorize;

import ctd.oauth.AuthorizeDBStore;

import java.util.HashSet;
import java.util.Map;

/**
 * 用户对应用的授权,单体:首次用到时从存放处(AuthorizeDBStore,表SYS_Authorization)读入,新的授权同时写入存放处。
 */
public class AuthorizeController {
	private static AuthorizeController instance;

	private final AuthorizeStore store = new AuthorizeDBStore();
	/**
	 * Maps consumerKey to the set of uids that authorized it; stays null until first read through
	 * authorize().
	 */
	private Map<String, HashSet<String>> authorize;

	public static synchronized AuthorizeController instance() {
		if (instance == null) {
			instance = new AuthorizeController();
		}
		return instance;
	}

	/**
	 * @return 用户uid是否已授权应用consumerKey
	 */
	public synchronized boolean isAuthorize(String consumerKey, String uid) {
		HashSet<String> users = authorize().get(consumerKey);
		return users != null && users.contains(uid);
	}

	public synchronized void add(String consumerKey, String uid) {
		// isAuthorize loads the map through authorize(), so the field used directly below is never
		// null here.
		if (!isAuthorize(consumerKey, uid)) {
			// The store is written first; if it throws, the cache is left unchanged.
			store.add(consumerKey, uid);
			if (!authorize.containsKey(consumerKey)) {
				authorize.put(consumerKey, new HashSet<String>());
			}
			authorize.get(consumerKey).add(uid);
		}
	}

	private Map<String, HashSet<String>> authorize() {
		if (authorize == null) {
			authorize = store.find();
		}
		return authorize;
	}
}
