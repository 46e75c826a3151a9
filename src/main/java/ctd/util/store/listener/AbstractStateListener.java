/*
 * Lets StateListener implementers override only the events they need; each default does nothing.
 */
package ctd.util.store.listener;

/**
 * 空实现的连接状态监听器,按需覆盖
 */
public abstract class AbstractStateListener implements StateListener {

	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onExpired() {
	}
}
