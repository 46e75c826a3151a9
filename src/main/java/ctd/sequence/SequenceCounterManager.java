/*
 * Elects one node per domain as the sequence counter leader, using the server node list kept in
 * the ActiveStore. start resolves the store and the node path, then runs startWatcher.
 * startWatcher re-runs itself whenever the connection comes up, the session expires or the
 * children change. Each run picks the node with the smallest sequence suffix and marks this host
 * as leader when the host names match.
 */
package ctd.sequence;

import ctd.util.AppContextHolder;
import ctd.util.converter.ConversionUtils;
import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;
import ctd.util.store.listener.AbstractStateListener;
import ctd.util.store.listener.NodeListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.thymeleaf.util.StringUtils;

/**
 * 序列值计数器管理器
 * 
 */

public class SequenceCounterManager {

	private static final Logger logger = LoggerFactory
			.getLogger(SequenceCounterManager.class);
	private ActiveStore store;
	private AtomicBoolean isLeader = new AtomicBoolean(false);
	private String leaderHost;
	private String serverNodesPath;
	private final Lock lock = new ReentrantLock();

	public void start() {
		store = AppContextHolder.getActiveStore();
		if (store == null) {
			logger.warn("ActiveStore is not inited,SequenceCounterManager not working");
			return;
		}
		// The config server is grouped under a fixed domain and other applications under their own
		// name, so each application elects its own leader.
		String domain = AppContextHolder.isConfigServer() ? AppContextHolder.CONFIG_SERVER_DOMAIN : AppContextHolder.getName();
		serverNodesPath = "/ssdev/serverNodes/" + domain;

		// Watches are re-registered after a connect or expiry, so the election runs again against
		// the fresh node list.
		store.addStateListener(new AbstractStateListener() {
			public void onConnected() {
				SequenceCounterManager.this.startWatcher();
			}

			public void onExpired() {
				SequenceCounterManager.this.startWatcher();
			}
		});

		startWatcher();

	}

	public void startWatcher() {
		try {
			// The child listener fires once per change and calls startWatcher again, which both
			// re-elects and registers the next watch.
			List<String> nodes = store.getChildren(serverNodesPath,
					new NodeListener() {
						public void onChildrenChanged(String path){
							SequenceCounterManager.this.startWatcher();
						}
					});
			// The lock keeps concurrent listener callbacks from interleaving while leaderHost and
			// isLeader are updated; an empty node list leaves both unchanged.
			lock.lock();
			try {
				if (nodes.size() == 0)
					return;
				
				// 节点名形如 host-序号，序号最小的节点为leader
				long min = 0;
				int oldest = 0;
				int nodesCount=nodes.size();
				for (int i = 0; i < nodesCount; i++) {
					String seq = StringUtils.substringAfter(nodes.get(i), "-");
					long l = (Long) ConversionUtils.convert(seq, long.class);
					if (i == 0) {
						min = l;
					} else {
						// The comparison is strict, so on equal suffixes the earlier node in the
						// list wins. For example, nodes a-3, b-1, c-2 give min 1 at index 1, so b
						// is the leader host.
						if (l < min) {
							min = l;
							oldest = i;
						}
					}
				}
				
				String leader = nodes.get(oldest);
				leaderHost = StringUtils.substringBefore(leader, "-");
				String host = AppContextHolder.getHost();
				if (host.equals(leaderHost)) {
					if (!isLeader.get())
						electedForLeader();
				} else {
					logger.info("sequenceCounter leader host is:" + leaderHost);
				}
			} finally {
				lock.unlock();
			}
		} catch (StoreException se) {
			logger.error("sequenceCounter watcher start failed", se);
		}
	}
	
	private void electedForLeader() {
		isLeader.getAndSet(true);
		logger.info("this node is elected to be the sequenceCounter leader.");
	}
	public void shutdown() {

	}
}
