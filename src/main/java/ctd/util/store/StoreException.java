/*
 * Checked exception ActiveStore raises when not connected, when interrupted, or on a ZooKeeper
 * error, which it keeps as the cause.
 */
package ctd.util.store;

/**
 * 活动存储(ZooKeeper)操作异常
 */
public class StoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public StoreException(String msg) {
		super(msg);
	}

	public StoreException(String msg, Throwable t) {
		super(msg, t);
	}
}
