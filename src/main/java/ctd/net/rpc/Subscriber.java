/*
 * Callback contract for receiving a published message as a string.
 */
package ctd.net.rpc;

/**
 * 消息订阅者
 */
public interface Subscriber {
	void onSubscribeMessage(String message);
}
