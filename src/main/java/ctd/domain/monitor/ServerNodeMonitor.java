/*
 * Keeps DomainUtil's active-domain set in step with the store's /ssdev/serverNodes tree: a domain
 * counts as active while its node has at least one child. The daemon thread first waits on the
 * latch passed to start, then until the store is connected. Each watch registers a listener that
 * reruns the same method on any event, rereading the children and registering again. A
 * StoreException sleeps RETRY_DELAY seconds, then retries by calling the method again.
 */
package ctd.domain.monitor;

import ctd.util.DomainUtil;
import ctd.util.AppContextHolder;
import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;
import ctd.util.store.listener.NodeListener;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ServerNodeMonitor implements Runnable{
	private ActiveStore store;
	private static final int RETRY_DELAY = 10;
	/**
	 * Static field set by start before the thread is created; run awaits it.
	 */
	private static CountDownLatch countDown = null;
	public static void start(CountDownLatch cd){
		countDown = cd;
		Thread t = new Thread(new ServerNodeMonitor(),"DomainNodeMonitor");
		t.setDaemon(true);
		t.start();
	}
	@Override
	public void run() {
		try {
			// On interruption the wait is abandoned and watching begins anyway.
			countDown.await();
		} catch (InterruptedException e) {
		}
		runWatcher();
	}
	
	public void runWatcher(){
		store = AppContextHolder.getActiveStore();
		// With no store, nothing is watched and the active set is never filled.
		if(store != null){
			store.connectingAwait();
			startWatchAppDomains();
		}
	}
	
	private void startWatchAppDomains(){
		String appDomainRoot="/ssdev/serverNodes";
		try {
			List<String> domainPaths = store.getChildren(appDomainRoot, new NodeListener() {
				@Override
				public void onChildrenChanged(String path) {
					startWatchAppDomains();
				}

				@Override
				public void onDeleted(String path) {
					startWatchAppDomains();
				}

				@Override
				public void onCreated(String path) {
					startWatchAppDomains();
				}

				@Override
				public void onDataChanged(String path) {
					startWatchAppDomains();
				}
				
			});
			if(domainPaths!=null){
				for(String p:domainPaths){
					// Domains already in the active set are skipped, so only newly seen domains
					// get a child watch here.
					if(!DomainUtil.getActiveDomains().contains(p))
						startWatchServerNodes(p);
				}
			}

		} catch (StoreException e) {
			try {
				TimeUnit.SECONDS.sleep(RETRY_DELAY);
			} catch (InterruptedException e1) {

			}
			startWatchAppDomains();
		}
	}
	
	/**
	 * 每一个domain里的各个node监控
	 * @param domain
	 */
	private void startWatchServerNodes(String domain){
		final String domainName = domain;
		String serverNodesRoot="/ssdev/serverNodes/"+domain;
		List<String> serverNodes = null;
		try {
			serverNodes = store.getChildren(serverNodesRoot, new NodeListener() {
				@Override
				public void onChildrenChanged(String path) {
					startWatchServerNodes(domainName);
				}

				@Override
				public void onDeleted(String path) {
					startWatchServerNodes(domainName);
				}

				@Override
				public void onCreated(String path) {
					startWatchServerNodes(domainName);
				}

				@Override
				public void onDataChanged(String path) {
					startWatchServerNodes(domainName);
				}
				
			});
			// One or more child nodes marks the domain active; an empty or null list removes it.
			if(serverNodes!=null && serverNodes.size() >0){
				DomainUtil.addActiveDomain(domain);
			}else{
				DomainUtil.removeActiveDomain(domain);
			}
		} catch (StoreException e) {
			try {
				TimeUnit.SECONDS.sleep(RETRY_DELAY);
			} catch (InterruptedException e1) {
			}
			startWatchServerNodes(domain);
		}
	}
}
