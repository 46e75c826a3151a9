/*
 * Wraps a ZooKeeper client so callers can read and write shared nodes without tracking connection
 * state. The constructor starts a connection, and session events arrive at process. There they
 * open a latch on connect, notify state listeners, and on expiry replace the client with a new
 * one. Each data operation goes through call, which waits up to the session timeout for that
 * latch, runs against the current client, and turns KeeperException and interruption into
 * StoreException. ZooKeeper watches fire once, so a caller of the watching getChildren must call
 * it again to keep listening.
 */
package ctd.util.store;

import ctd.util.store.listener.NodeListener;
import ctd.util.store.listener.StateListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 活动存储:保存各节点共享的运行状态(服务节点、监控设置、访问记录等),基于ZooKeeper客户端
 */
public class ActiveStore implements Watcher {
	private static final Logger logger = LoggerFactory.getLogger(ActiveStore.class);

	/**
	 * Used both as the ZooKeeper session timeout and as the longest wait in call for a connection.
	 */
	private static final int SESSION_TIMEOUT = 30000;

	private final String address;
	/**
	 * Copy-on-write, so listeners can be added while events are being delivered on ZooKeeper's
	 * event thread.
	 */
	private final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
	/**
	 * Volatile because process replaces the client on expiry while other threads read it in call.
	 */
	private volatile ZooKeeper zk;
	private volatile CountDownLatch connected;

	/**
	 * @param address ZooKeeper地址,形如 host:port[,host:port]
	 */
	public ActiveStore(String address) {
		this.address = address;
		connect();
	}

	/**
	 * Synchronized with close so a reconnect cannot interleave with a close. The latch is renewed
	 * before the client, so the new session's SyncConnected opens the new latch. If construction
	 * fails on first connect, zk stays null and call fails at once.
	 */
	private synchronized void connect() {
		connected = new CountDownLatch(1);
		try {
			zk = new ZooKeeper(address, SESSION_TIMEOUT, this);
		} catch (IOException e) {
			logger.error("connect to store[{}] failed.", address, e);
		}
	}

	@Override
	public void process(WatchedEvent event) {
		switch (event.getState()) {
		case SyncConnected:
			// Counting down an already-open latch has no effect, so repeated connect events are
			// harmless.
			connected.countDown();
			for (StateListener l : stateListeners) {
				l.onConnected();
			}
			break;
		// The latch is not reset on disconnect, so calls still go to the client and fail through
		// ZooKeeper's own errors.
		case Disconnected:
			for (StateListener l : stateListeners) {
				l.onDisconnected();
			}
			break;
		case Expired:
			logger.warn("store[{}] session expired, reconnecting.", address);
			// Listeners hear of expiry only after the new client is started, so their calls wait
			// on the new latch.
			close();
			connect();
			for (StateListener l : stateListeners) {
				l.onExpired();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 等待与存储建立连接
	 */
	public void connectingAwait() {
		try {
			// Waits with no time limit on the latch current at the moment of the call; an
			// interrupt ends the wait with the flag restored.
			connected.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void addStateListener(StateListener listener) {
		stateListeners.add(listener);
	}

	public List<String> getChildren(final String path) throws StoreException {
		// Reads children without leaving a watch.
		return call(z -> z.getChildren(path, false));
	}

	/**
	 * 取子节点并监听该节点的下一次变化(子节点增删、数据修改、节点删除)
	 */
	public List<String> getChildren(final String path, final NodeListener listener) throws StoreException {
		final Watcher w = new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				String p = event.getPath();
				switch (event.getType()) {
				case NodeCreated:
					listener.onCreated(p);
					break;
				case NodeDeleted:
					listener.onDeleted(p);
					break;
				case NodeDataChanged:
					listener.onDataChanged(p);
					break;
				case NodeChildrenChanged:
					listener.onChildrenChanged(p);
					break;
				default:
					break;
				}
			}
		};
		// The watch is registered only if the read succeeds.
		return call(z -> z.getChildren(path, w));
	}

	public boolean isPathExist(final String path) throws StoreException {
		// exists returns node metadata or null, so null means absent.
		return call(z -> z.exists(path, false) != null);
	}

	/**
	 * 创建节点(缺少的上级节点一并创建),节点已存在时报错
	 */
	public void createPath(final String path, final byte[] data) throws StoreException {
		call(z -> {
			// Creates each ancestor, skipping the leading slash, and ignores ones that already
			// exist. For "/a/b/c" it creates "/a" at i=2 and "/a/b" at i=4, then indexOf returns
			// -1 and the loop ends. Ancestors get null data.
			for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
				try {
					z.create(path.substring(0, i), null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				} catch (KeeperException.NodeExistsException e) {
					// 上级节点已存在
				}
			}
			// If the node itself exists, NodeExistsException becomes StoreException.
			return z.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		});
	}

	/**
	 * 创建临时顺序节点(缺少的上级节点一并创建):会话结束时删除,名称后附序号
	 * 
	 * @return 所建节点的路径
	 */
	public String createTempPath(final String path, final byte[] data) throws StoreException {
		// The path must contain a '/', or substring throws. "/srv/n" gives parent "/srv", while
		// "/n" gives an empty parent, which is skipped.
		String parent = path.substring(0, path.lastIndexOf('/'));
		if (!parent.isEmpty() && !isPathExist(parent)) {
			try {
				// Another process may create the parent between the check and this create. Any
				// StoreException is ignored, and a real problem then surfaces from the final
				// create.
				createPath(parent, null);
			} catch (StoreException e) {
				// 上级节点已由别的节点建好
			}
		}
		// The returned path carries the server-added sequence suffix, for example
		// "/srv/n0000000003".
		return call(z -> z.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL));
	}

	public byte[] getData(final String path) throws StoreException {
		return call(z -> z.getData(path, false, null));
	}

	public void setData(final String path, final byte[] data) throws StoreException {
		// Version -1 sets the data unconditionally, whatever the node's current version.
		call(z -> z.setData(path, data, -1));
	}

	public void delete(final String path) throws StoreException {
		call(z -> {
			// Version -1 deletes regardless of version; a missing node raises StoreException.
			z.delete(path, -1);
			return null;
		});
	}

	/**
	 * zk is not cleared, so later calls reach the closed client.
	 */
	public synchronized void close() {
		try {
			if (zk != null) {
				zk.close();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Lets lambdas throw ZooKeeper's checked exceptions so call can translate them.
	 */
	private interface Op<T> {
		T run(ZooKeeper z) throws KeeperException, InterruptedException;
	}

	/**
	 * 连接建立后执行操作,在会话超时时间内未连上则报错
	 */
	private <T> T call(Op<T> op) throws StoreException {
		try {
			// A null client fails at once; otherwise await returns false after 30000 ms without a
			// connection.
			if (zk == null || !connected.await(SESSION_TIMEOUT, TimeUnit.MILLISECONDS)) {
				throw new StoreException("store[" + address + "] not connected.");
			}
			return op.run(zk);
		} catch (KeeperException e) {
			throw new StoreException(e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new StoreException("interrupted", e);
		}
	}
}
