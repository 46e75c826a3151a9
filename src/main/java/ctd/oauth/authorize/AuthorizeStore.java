/*
 * Storage contract for grants, keyed by consumer key, each holding a set of user ids.
 */
package ctd.oauth.authorize;

import java.util.HashSet;
import java.util.Map;

/**
 * 用户对应用的授权的存放处:应用标识(consumerKey)对应已授权的用户
 */
public interface AuthorizeStore {

	Map<String, HashSet<String>> find();

	void add(String key, String uid);

	void remove(String key, String uid);
}
