/*
 * Keeps a process-wide registry of known domains and a separate set of domains currently marked
 * active, and resolves an id's domain from the text before its first dot. init picks the current
 * domain, starts a background load of the registry and, on a non-alone node, starts a node monitor
 * that waits on the shared latch until that load ends. Rows come from SYS_DOMAIN only on a
 * non-alone config server; otherwise the registry holds just the current domain. Active-domain
 * lookups stay local on the config server and go through a remote loader elsewhere.
 */
package ctd.domain;

import ctd.domain.monitor.ServerNodeMonitor;
import ctd.service.remote.base.DomainLoader;
import ctd.util.AppContextHolder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainUtil implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(DomainUtil.class);
	public final static String EntryName="SYS_DOMAIN";
	public static String ServiceId="domainLoader";
	public static final String SIGN = ".";
	private static  String Domain;
	private static boolean isAlone = true;
	private static final Map<String,DomainBean> cache = new ConcurrentHashMap<String,DomainBean>();
	private static final CopyOnWriteArraySet<String> active = new CopyOnWriteArraySet<String>();
	/**
	 * Single-use latch shared with the node monitor, which blocks on it until the first registry
	 * load has run.
	 */
	private static final CountDownLatch cd = new CountDownLatch(1);
	
	@Override
	public void run() {
		addCache();
		LOGGER.info("DB domains : {}", cache.keySet());
		// Counted down only after addCache, so the monitor never starts watching against an empty
		// registry.
		cd.countDown();
	}
	
	private static void prepareCache(){
		Thread t = new Thread(new DomainUtil(),"DomainCache");
		// Daemon thread, so the background load never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
	}
	
	public static void init(){
		Domain=AppContextHolder.getName();
		// An empty application name marks a standalone node: the config server name becomes the
		// domain and no monitor is started.
		if(StringUtils.isEmpty(Domain))
			Domain=AppContextHolder.getConfigServerName();
		else{
			isAlone = false;
			// The monitor starts before the cache thread but stays blocked on cd until the load
			// finishes.
			ServerNodeMonitor.start(cd);
		}
		prepareCache();
	}
	
	/**
	 * 能否获取到domainId：id以"."分隔且前缀为已知domain时为true
	 * @param id
	 * @return
	 */
	public static boolean isContainDomain(String id){
		// Only the text before the first dot is checked, e.g. "G.org" checks "G"; an id with no
		// dot or with an unknown prefix gives false.
		if(StringUtils.contains(id, SIGN)){
			String domain = StringUtils.substringBefore(id, SIGN);
			if(cache.containsKey(domain)) return true;
		}
		return false;
	}
	
	/**
	 * 获取id的domain
	 * G.org=》G
	 * org =》当前domain
	 * @param id
	 * @return
	 */
	public static String getDomainById(String id){
		// E.g. "G.org" gives "G" when G is registered; "X.org" with X unknown, or "org", gives the
		// current domain.
		if(isContainDomain(id)){
			return  StringUtils.substringBefore(id, SIGN);
		}
		//如果没有包含就是当前的Domain
		return Domain;
	}
	
	public static boolean isLegal(String domainName){
		return cache.containsKey(domainName);
	}

	public static boolean isAlone() {
		return isAlone;
	}
	
	public static synchronized void addDomain(String domain,DomainBean bean){
		cache.put(domain, bean);
	}
	public static synchronized void addDomain(String domain){
		cache.put(domain, new DomainBean(domain));
	}
	
	public static synchronized void removeDomain(String domain){
		if(cache.containsKey(domain))
			cache.remove(domain);	
	}
	
	public static Map<String, DomainBean> getAllDomains(){
		return cache;
	}
	
	public static void addActiveDomain(String domain){
		active.add(domain);
	}
	
	public static void removeActiveDomain(String domain){
		if(active.contains(domain))
			active.remove(domain);	
	}
	
	public static CopyOnWriteArraySet<String> getActiveDomains(){
		return active;
	}
	
	public static Map<String, DomainBean> findActiveDomainBeans(){
		// Active names with no registry entry are skipped, so the result may hold fewer entries
		// than the active set.
		Map<String, DomainBean> m = new ConcurrentHashMap<String, DomainBean>();
		for(String d : active){
			if(cache.containsKey(d)) m.put(d, cache.get(d));
		}
		return m;
	}
	
	private static void addCache(){
		List<Map<String, Object>> l = findDomains();
		// Null or no rows (standalone node, non-config node, failed or empty query) leaves only
		// the current domain registered.
		if(l == null || l.size() == 0){
			//附上本服务的domain
			addDomain(Domain, new DomainBean(Domain));
		}else{
			for(Map<String, Object> m : l){
			    // The row's ID column is the registry key; the whole row builds the bean.
			    String d = (String)m.get("ID");
				addDomain(d, new DomainBean(m));
			}
		}
	}
	
	public static List<Map<String, Object>> findDomains(){
		if(!isAlone()){
			if(AppContextHolder.isConfigServer()){
				return query();
			}else{
				return null;
			}
		}
		return null;
	}
	
	private static List<Map<String, Object>> query(){
		SessionFactory sf=(SessionFactory)AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		// Selects every domain row whose Status is not "0".
		String hql="from SYS_DOMAIN where Status !=?";
		Session ss=null;
		try{
			ss=sf.openSession();
			@SuppressWarnings("unchecked")
			List<Map<String,Object>> list=ss.createQuery(hql).setParameter(0, "0").list();
			// An empty result becomes null so addCache falls back to the current domain.
			if(list==null||list.size()==0) return null;
			return list;
		}catch(Exception e){
			// Failures are logged and end in null, giving the same fallback as an empty table.
			LOGGER.error("DB domains : {}", e.getMessage());
		}finally{
			if(ss!=null && ss.isOpen())
			  ss.close();
		}
		return null;
	}

	public void setDomainLoader(String loader) {
		// Instance setter writing a static field, so it changes the loader id used by every
		// caller.
		ServiceId = loader;
	}
	
	public static Map<String, DomainBean> remoteActiveDomains(){
		//如果为配置中心，直接查
		if(AppContextHolder.isConfigServer())
			return findActiveDomainBeans();
		else{
			try {
				DomainLoader loader = (DomainLoader) AppContextHolder.getBean(
					AppContextHolder.getConfigServiceId(ServiceId), DomainLoader.class);
				// A missing loader, a null reply or an RPC failure all end in null for the caller.
				if(loader==null) return null;
				Map<String, DomainBean> ds = loader.getActiveDomainBeans();
				if(ds == null) return null;
				return ds;
			} catch (Exception e) {
				LOGGER.error("rpc find activeDomains : {}", e.getMessage());
			}
		}
		return null;
	}

}
