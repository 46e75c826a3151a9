/*
 * Keeps per-user failed-access records, either in a shared ActiveStore at /access/<uid> as UTF-8
 * "count;time" text, or in a local map while store is null. The singleton starts in local mode,
 * and start switches it to the store when ZooKeeper is enabled and creates the root path. Every
 * method checks store on each call, so records written to the cache before start stay there and
 * are not moved. Store and encoding errors are swallowed, and the record is left as it was.
 */
package ctd.account.access;

import ctd.util.AppContextHolder;
import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessSecurityStore {
	private static final Logger logger = LoggerFactory.getLogger(AccessSecurityStore.class);

	private static final String ROOT_DIR = "/access";
	public static final String CHARSET = "UTF-8";
	private static AccessSecurityStore instance;
	/**
	 * Null until start finds ZooKeeper enabled; it chooses between store and cache on every call.
	 */
	private ActiveStore store;
	private final Map<String, Access> cache = new ConcurrentHashMap<String, Access>();

	private AccessSecurityStore() {
		// Private, so instance() is the only way to create the singleton.
		instance = this;
	}

	public static synchronized AccessSecurityStore instance() {
		if (instance == null) {
			instance = new AccessSecurityStore();
		}
		return instance;
	}

	/**
	 * 开启zookeeper时使用ActiveStore存储访问记录，否则使用本地缓存
	 */
	public void start() {
		try {
			if (!AppContextHolder.isZkOpen()) {
				return;
			}
			store = AppContextHolder.getActiveStore();
			store.connectingAwait();
			if (store != null) {
				if (!store.isPathExist(ROOT_DIR)) {
					store.createPath(ROOT_DIR, null);
				}
			} else {
				logger.warn("ActiveStore is not inited...");
			}
		} catch (StoreException e) {
		}
	}

	public void registry(String uid) {
		try {
			if (store != null) {
				String path = this.buildPathStr(ROOT_DIR, "/", uid);
				if (!store.isPathExist(path)) {
					// The first failure creates the record with count 1; each later one adds one
					// and sets the time to now, e.g. count 2 becomes 3.
					store.createPath(path, new Access().toString().getBytes(CHARSET));
				} else {
					Access ac = this.parseAccess(store.getData(path));
					if (ac != null) {
						ac.setCount(ac.getCount() + 1);
						ac.setTime(System.currentTimeMillis());
						store.setData(path, ac.toString().getBytes(CHARSET));
					}
				}
			} else {
				Access ac = cache.get(uid);
				if (ac == null) {
					cache.put(uid, new Access());
				} else {
					ac.setCount(ac.getCount() + 1);
					ac.setTime(System.currentTimeMillis());
				}
			}
		} catch (StoreException e) {
		} catch (UnsupportedEncodingException e) {
		}
	}

	public void reset(String uid) {
		try {
			if (store != null) {
				String path = this.buildPathStr(ROOT_DIR, "/", uid);
				if (store.isPathExist(path)) {
					// In store mode, reset only rewrites an existing node, setting it to count 1
					// at now; in cache mode it always writes a fresh record.
					store.setData(path, new Access().toString().getBytes(CHARSET));
				}
			} else {
				cache.put(uid, new Access());
			}
		} catch (StoreException e) {
		} catch (UnsupportedEncodingException e) {
		}
	}

	public Access find(String uid) {
		Access ac = null;
		try {
			if (store != null) {
				String path = this.buildPathStr(ROOT_DIR, "/", uid);
				if (!store.isPathExist(path)) {
					// A missing record is returned as a fresh Access with count 1 and time now,
					// and nothing is stored.
					ac = new Access();
				} else {
					ac = parseAccess(store.getData(path));
				}
			} else {
				ac = cache.get(uid);
				if (ac == null) {
					ac = new Access();
				}
			}
		} catch (StoreException e) {
		}
		// After a StoreException ac is still null; getAccessCount turns that into 0 and
		// getAccessTime into the current time.
		return ac;
	}

	public int getAccessCount(String uid) {
		Access ac = find(uid);
		return ac != null ? ac.getCount() : 0;
	}

    public long getAccessTime(String uid) {
		Access ac = find(uid);
		return ac != null ? ac.getTime() : System.currentTimeMillis();
		
	}
	
	public void remove(String uid) {
		if (store != null) {
			try {
				String path = this.buildPathStr(ROOT_DIR, "/", uid);
				store.delete(path);
			} catch (StoreException e) {
			}
		} else {
			cache.remove(uid);
		}

	}

	private Access parseAccess(byte[] data) {
		try {
			// Decodes the stored bytes as UTF-8 and parses them as "count;time".
			Access ac = new Access(new String(data, CHARSET));
			if (ac == null) {
				return null;
			}
			return ac;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private String buildPathStr(String... strings) {
		StringBuffer sb = new StringBuffer();
		for (String s : strings) {
			sb.append(s);
		}
		return sb.toString();
	}
}
