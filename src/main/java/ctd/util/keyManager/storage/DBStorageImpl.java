/*
 * Reads the current maximum key of a Hibernate-mapped entity and turns it into a seed through the
 * KeyEntry cached for that entity. Both getSeed and getSeedRelation build the cache key from pkey
 * exactly as passed. They then default a null pkey to the entity's identifier property and build
 * an HQL max query. The query runs through find, and its result goes to KeyEntry.getSeed. When no
 * KeyEntry is cached under that key, no query runs and null is returned.
 */
package ctd.util.keyManager.storage;

import ctd.util.AppContextHolder;
import ctd.util.keyManager.KeyEntry;
import ctd.util.keyManager.KeyManager;
import ctd.util.keyManager.KeyMgtInitException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.springframework.context.ApplicationContext;

public class DBStorageImpl implements KeyManagerStorage {
	
	/**
	 * Fetched once in the constructor from the application context bean "mySessionFactory"; every
	 * query opens its own session from it.
	 */
	private SessionFactory sf;
	
	/**
	 * 初始化查找SessionFactory对象
	 * @throws KeyMgtInitException
	 */
	public DBStorageImpl() throws KeyMgtInitException{
		ApplicationContext wac = AppContextHolder.get();
	    sf = (SessionFactory) wac.getBean("mySessionFactory");
	    if(sf == null){
	    	throw new KeyMgtInitException("SessionFactory: 无法获取SessionFactory,请检查DB配置!");
	    }
	}
	
	@Override
	public void exit() {
			//do nothing
	}

	@Override
	public String getSeed(String entryName) {
		return getSeed(entryName, null);
	}

	@Override
	public String getSeed(String entryName, String pkey) {
		// Computed before a null pkey is replaced below, so the cache lookup uses the caller's
		// pkey, not the resolved identifier name.
		String cacheKey = KeyManager.getCacheKey(entryName, pkey);		
		if(pkey == null)
			pkey = getpkeyId(entryName);		
		KeyEntry key = (KeyEntry) KeyManager.getKeysCache().get(cacheKey);
		if( key != null){
			String hql = "select max(" + pkey +") from " + entryName;
			// For entries flagged with no length increase, the key is cast to integer so the
			// maximum is numeric: for keys "9" and "10" the result is 10, where the string maximum
			// would be "9".
			if(key.isNoLengthIncrease()){
				hql = "select max(Cast(" + pkey +" as integer)) from " + entryName;
			}
			return key.getSeed(find(hql, null));
		}
		return null;
	}

	@Override
	public String getSeedRelation(String entryName, int index, String val) {
		return getSeedRelation(entryName, index, val,null);
	}

	@Override
	public String getSeedRelation(String entryName, int index, String val, String pkey) {
		String cacheKey = KeyManager.getCacheKey(entryName, pkey);	
		if(pkey == null)
			pkey = getpkeyId(entryName);	
		KeyEntry key = (KeyEntry) KeyManager.getKeysCache().get(cacheKey);
		if( key != null){
			StringBuffer hql = new StringBuffer();
			// With index 3 and val "AB" this builds "... where substring(pkey,3,2)=:val", so only
			// keys whose two characters from position 3 equal AB count; val itself is bound as a
			// parameter, not appended.
			hql.append("select max(").append(pkey).append(") from ")
			.append(entryName).append(" where substring(")
			.append(pkey).append(",").append(index).append(",")
			.append(val.length()).append(")=:val");
			return key.getSeed(find(hql.toString(), val));
		}
		return null;
	}

	@Override
	public String getSeedRelation(String id) {
		return null;
	}
	
	/**
	 * Used when the caller gives no pkey; the name comes from Hibernate metadata for entryName.
	 */
	private String getpkeyId(String entryName) {
		ClassMetadata meta = sf.getClassMetadata(entryName);
		return  meta.getIdentifierPropertyName();
	}

	/**
	 * 执行hql查询，val不为空时作为命名参数":val"绑定
	 */
	@SuppressWarnings("deprecation")
	private String find(String hql, String val) {
		Session s = null;
		try {
			//openSession 不会帮你管理事务
			s = sf.openSession();
			// 根据传入的hql语句，查询相关的数据对象
			Object obj = val == null ? s.createQuery(hql).uniqueResult()
					: s.createQuery(hql).setParameter("val", val).uniqueResult();
			String maxId ;
			if(obj!=null){
				maxId = String.valueOf(obj);
				// A null result (empty table or no matching rows) and a blank string both fall
				// through to the final return null.
				if(!isNull(maxId)){
					return maxId;
				}
			}
		} catch(Exception e){
			// Any query failure surfaces as an unchecked exception carrying the HQL text.
			throw new IllegalStateException("KeyManager: 查询最大值失败: " + hql, e);
		} finally {
			if (s != null) {
				if (s.isOpen()) {
					s.close();
				}
			}
		}
		return null;
	}
	
	private boolean isNull(String str){
		if( str == null || "".equals(str.trim())){
			return true;
		}		
		return false;
	}
}
