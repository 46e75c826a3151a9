/*
 * RpcServlet calls auth with the caller's host:port and refuses the call when it returns false.
 */
package ctd.net.rpc.auth;

/**
 * 节点认证:判断来访节点(ip:port)是否被允许
 */
public interface NodeAuthProvide {
	boolean auth(String host);
}
