package ctd.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stands in for the MongoDB server of the monitor collectors and the key storage
 * (server.configServerIp/configServerPort): starts the served in-memory
 * mongo-java-server on loopback, for runs and tests. Its data lives as long as the process.
 * Run: mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.6.4:java -Dexec.mainClass=ctd.stubs.MongoLauncher -Dexec.classpathScope=test [-Dexec.args=PORT]
 */
public class MongoLauncher {

	private final MongoServer server = new MongoServer(new MemoryBackend());

	/** Binds 127.0.0.1 on the port (0: a free one) and answers the port bound. */
	public int start(int port) {
		server.bind("127.0.0.1", port);
		return server.getLocalAddress().getPort();
	}

	public void stop() {
		server.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		int port = new MongoLauncher().start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
