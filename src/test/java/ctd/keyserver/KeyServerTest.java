/*
 * Runs two MsockServer instances in one JVM by loading a second copy of the classes through a
 * URLClassLoader whose parent sits above the application class path, so its statics are separate.
 * Both read the same servers.xml listing two free ports on the local address, and the lower port
 * becomes the host. A key request made by the host blocks on a worker thread until the member
 * connects. A key requested by the member ends up in the host's key cache while the member's cache
 * stays empty.
 */
package ctd.keyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ctd.keyserver.invoker.KeyManagerCreator;
import ctd.util.keyManager.KeyManager;

/**
 * Two key servers on two loopback ports: this class loader's MsockServer is the host, a second copy of the
 * classes (own class loader, so own static state) is the member.
 */
public class KeyServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void memberTakesKeyFromHost() throws Exception {
		String ip = InetAddress.getLocalHost().getHostAddress();
		int a = freePort(), b = freePort();
		File f = tmp.newFile("servers.xml");
		Files.write(f.toPath(), ("<servers isCluster=\"true\"><server ip=\"" + ip + "\" port=\"" + a
				+ "\"/><server ip=\"" + ip + "\" port=\"" + b + "\"/></servers>").getBytes("UTF-8"));

		MsockServer.newInstance().setDefineDoc(f.getPath());
		// The host's list has three entries, with both configured servers among them.
		List<?> servers = serverList(ip, Math.min(a, b));
		assertEquals(3, servers.size());
		assertTrue(servers.contains(new ServerInfo(ip, a, 1)) && servers.contains(new ServerInfo(ip, b, 1)));
		// Runs on its own thread because the host's request does not return until a member has
		// connected.
		FutureTask<String> own = new FutureTask<String>(() -> KeyManagerCreator.execute("KS_OWN", rules("string:H", "guid:"), null));
		new Thread(own).start(); // the host's own request waits until a member has connected

		List<URL> urls = new ArrayList<URL>();
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(p).toURI().toURL());
		}
		// With the system loader's parent as parent, classes on the class path are loaded a second
		// time instead of being delegated.
		ClassLoader member = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
		Class<?> msc = member.loadClass(MsockServer.class.getName());
		Object ms = msc.getMethod("newInstance").invoke(null);
		Thread.currentThread().setContextClassLoader(member); // dom4j and the member's threads take their classes from it
		msc.getMethod("setDefineDoc", String.class).invoke(ms, f.getPath());
		Thread.currentThread().setContextClassLoader(KeyServerTest.class.getClassLoader());
		// Waits until the member knows its host and this loader's MsockServer reports that the
		// service is up.
		while (msc.getMethod("getServerHost").invoke(ms) == null || !MsockServer.isService) {
			Thread.sleep(100);
		}
		assertEquals(new ServerInfo(ip, Math.min(a, b), 1).toString(), msc.getMethod("getServerHost").invoke(ms).toString());
		assertTrue(own.get().startsWith("H"));

		Method execute = member.loadClass(KeyManagerCreator.class.getName()).getMethod("execute", String.class, List.class, Object.class);
		Map<String, String> param = new HashMap<String, String>();
		param.put("org", "A1");
		String key = (String) execute.invoke(null, "KS_ENTRY", rules("string:K", "parameter:org", "guid:"), param);
		// The key joins the literal K, the org parameter A1 and a 32-digit lowercase hex guid.
		assertTrue(key, key.matches("KA1[0-9a-f]{32}"));
		assertTrue(KeyManager.getKeysCache().containsKey("KS_ENTRY"));
		assertTrue(((Map<?, ?>) member.loadClass(KeyManager.class.getName()).getMethod("getKeysCache").invoke(null)).isEmpty());
		assertTrue(KeyManagerCreator.execute("KS_ENTRY", rules("string:K", "parameter:org", "guid:"), param).startsWith("KA1"));

		// A serial rule without text gives the member null instead of a key.
		assertNull(execute.invoke(null, "KS_BAD", rules("serial:"), param));
	}

	/**
	 * Splits each definition at its colon into type and text; text is left out when nothing
	 * follows the colon, so guid: gives only the type guid.
	 */
	private static List<HashMap<String, String>> rules(String... defs) {
		List<HashMap<String, String>> rules = new ArrayList<HashMap<String, String>>();
		for (String d : defs) {
			HashMap<String, String> r = new HashMap<String, String>();
			r.put("type", d.substring(0, d.indexOf(':')));
			if (d.indexOf(':') < d.length() - 1) {
				r.put("text", d.substring(d.indexOf(':') + 1));
			}
			rules.add(r);
		}
		return rules;
	}

	private static List<?> serverList(String ip, int port) throws Exception {
		while (true) {
			try (Socket so = new Socket(ip, port)) {
				// The ObjectInputStream constructor reads the stream header, so the server must
				// write first; the request is the object true and the reply is the server list.
				ObjectInputStream in = new ObjectInputStream(so.getInputStream());
				new ObjectOutputStream(so.getOutputStream()).writeObject(true);
				return (List<?>) in.readObject();
			} catch (java.net.ConnectException e) {
				// Retries every 100 ms until the host is listening.
				Thread.sleep(100);
			}
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port, and the socket is closed on return so a
		// server can bind to it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
