/*
 * Serializable description of one key server, with a mutable alive flag and heartbeat counter.
 * Equality and hashing use only host and port, so status updates never change an instance's
 * identity in a set or map.
 */
package ctd.keyserver;

import java.io.Serializable;

/**
 * 集群中一台主键服务的地址(ip、端口)与存活状态(isAlive: 1存活,-1未连接)、心跳计数.
 */
public class ServerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String hostName = "";
	private int port;
	private int isAlive = -1;
	private int counter;

	public ServerInfo() {
	}

	public ServerInfo(String hostName, int port, int isAlive) {
		this.hostName = hostName;
		this.port = port;
		this.isAlive = isAlive;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public int getIsAlive() {
		return isAlive;
	}

	public void setIsAlive(int isAlive) {
		this.isAlive = isAlive;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServerInfo)) {
			return false;
		}
		ServerInfo si = (ServerInfo) o;
		// hostName starts as an empty string, but the three-argument constructor stores whatever
		// it is given, and equals and hashCode dereference it.
		return port == si.port && hostName.equals(si.hostName);
	}

	@Override
	public int hashCode() {
		return hostName.hashCode() * 31 + port;
	}

	@Override
	public String toString() {
		return hostName + ":" + port;
	}
}
