package ctd.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Stands in for the ZooKeeper ensemble behind the active store (ctd.util.store.ActiveStore):
 * starts the real ZooKeeper server of the served org.apache.zookeeper package, standalone, on
 * loopback, with its data in a temporary folder removed at stop. Tests call start(0) (a free port)
 * and give the address it returns to AppContextHolder's zkServer setting; for a run:
 * java -cp (test classpath) ctd.stubs.ZooKeeperLauncher [port], port 2181 by default.
 */
public class ZooKeeperLauncher {

	private static ServerCnxnFactory factory;
	private static File dir;

	/**
	 * @return the address to connect to, 127.0.0.1:port
	 */
	public static synchronized String start(int port) throws IOException, InterruptedException {
		if (factory == null) {
			dir = Files.createTempDirectory("zookeeper").toFile();
			factory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 60);
			factory.startup(new ZooKeeperServer(dir, dir, 2000));
		}
		return "127.0.0.1:" + factory.getLocalPort();
	}

	public static synchronized void stop() throws IOException {
		if (factory != null) {
			factory.shutdown();
			factory = null;
			try (Stream<Path> s = Files.walk(dir.toPath())) {
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println("ZooKeeper on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 2181));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stop();
			} catch (IOException e) {
				// temporary folder left behind
			}
		}));
		Thread.currentThread().join();
	}
}
