package ctd.net.rpc;

import ctd.TestServer;

/**
 * A node of another domain for the two-node tests, in its own JVM (the controllers are JVM-wide):
 * runs the web application (a copy in target/test-webapp-domain) in Jetty.
 * Arguments: domain, HTTP port, ZooKeeper address.
 */
public class NodeMain {
	/** printed once the node's controllers are loaded */
	static final String READY = "node ready";

	public static void main(String[] args) throws Exception {
		System.setProperty("ctd.domain", args[0]);
		System.setProperty("ctd.port", args[1]);
		System.setProperty("ctd.zkServer", args[2]);
		// Each domain gets its own copy of the web application, so this node's files stay apart
		// from the configuration node's.
		System.setProperty("ctd.test.webapp", "target/test-webapp-" + args[0]);
		TestServer.start();
		System.out.println(READY);
		// Blocks forever; the process lives until the test destroys it.
		Thread.currentThread().join();
	}
}
