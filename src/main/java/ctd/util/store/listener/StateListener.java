/*
 * Called from ActiveStore.process as its ZooKeeper session connects, disconnects or expires.
 */
package ctd.util.store.listener;

/**
 * 活动存储连接状态监听器
 */
public interface StateListener {

	void onConnected();

	void onDisconnected();

	/**
	 * 会话过期,重连后临时数据及监听均已失效
	 */
	void onExpired();
}
