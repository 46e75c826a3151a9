/*
 * Static key-generation service. init opens the database-backed storage once. getKeyByName builds
 * or reuses a cached KeyEntry per entry name, or per name plus field, and returns its next key.
 * The seed lookups let counter rules read the last stored value. init must run before any seed
 * lookup or exit, because those calls go straight to mStorage, and the key-producing methods are
 * synchronized on the class.
 */
package ctd.util.keyManager;

import ctd.util.keyManager.storage.DBStorageImpl;
import ctd.util.keyManager.storage.KeyManagerStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * KeyManager主键生成服务
 */

public class KeyManager{
	private static Log logger = LogFactory.getLog(KeyManager.class);
	/**
	 * Keyed by the getCacheKey result; entries stay for the life of the class.
	 */
	private static final Map<String,KeyEntry> keysCache=new ConcurrentHashMap<String,KeyEntry>();
	public static boolean EXIT_SUCCESS = false;
	public static boolean ON_LINE = false;
	private static KeyManagerStorage mStorage;

	public static void init(){
		if(mStorage==null){
			try{
				// A storage setup failure is logged and ends the JVM with status 1.
				mStorage = new DBStorageImpl();
			}catch(KeyMgtInitException e){
				logger.error(e.getMessage());
				System.exit(1);
			}
		}		
	}
	public static Map<String,KeyEntry> getKeysCache(){
		return keysCache;
	}

	public static String getSeedByID(String id){
		return mStorage.getSeed(id);
	}

	public static String getSeedByID(String entryName,String pkey){
		return mStorage.getSeed(entryName,pkey);
	}

	public static String getRelationSeed(String id,int index,String val){
		return mStorage.getSeedRelation(id,index, val);
	}

	public static String getRelationSeed(String id,int index,String val,String pkey){
		return mStorage.getSeedRelation(id,index, val,pkey);
	}

	/**
	 * Always returns null.
	 */
	public static Map<String,Long> getSeedMapByID(String id){
		return null;
	}

	public static synchronized void exit(){
		mStorage.exit();
	}
	/**
	 * 通过某一Seed名称来获取相关Key
	 * @param entryName
	 * @return key
	 */

	public static synchronized String getKeyByName(String entryName,List<HashMap<String,String>> res) throws KeyMgtInitException{
		// The rule list is read only the first time a name is seen; later calls reuse the cached
		// entry and ignore res.
		KeyEntry key=keysCache.get(entryName);
		if(key==null){
			key=new KeyEntry(entryName,res);
			keysCache.put(entryName, key);
		}
		return key.toString();
	}

	public static synchronized String getKeyByName(String entryName,List<HashMap<String,String>> res,Object c) throws KeyMgtInitException{
		KeyEntry key=keysCache.get(entryName);
		if(key==null){
			key=new KeyEntry(entryName,res);
			keysCache.put(entryName, key);
		}
		return key.toString(c);
	}

	public static synchronized String getKeyByName(String entryName,List<HashMap<String,String>> res,String pkey,Object c) throws KeyMgtInitException{
		// Entries with a field are cached apart from plain ones, for example under "order-id".
		String k = getCacheKey(entryName,pkey);
		KeyEntry key=keysCache.get(k);
		if(key==null){
			key=new KeyEntry(entryName,pkey,res);
			keysCache.put(k, key);
		}
		return key.toString(c);
	}
	public static String getCacheKey(String entryName,String pkey){
		// A null pkey gives entryName alone, the same cache key the overloads without a field use.
		if(pkey==null){
			return entryName;
		}else{
			return entryName+"-"+pkey;
		}
	}
}
