package ctd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StreamUtils;

import ctd.util.JSONUtils;
import ctd.util.print.PrintController;

/**
 * Runs the war's web application (a copy of src/main/webapp, in target/test-webapp or the folder
 * of ctd.test.webapp) in Jetty once per test JVM, on a free port or the one of ctd.port, and
 * talks to it over HTTP as a browser does: one client per session.
 */
public class TestServer {
	private static Server server;
	private static String base;
	private static File webapp;

	/**
	 * Synchronized and guarded by the null check, so every test class in the JVM shares one server
	 * and later calls only return base. Nothing here stops the server.
	 */
	public static synchronized String start() throws Exception {
		if (server == null) {
			webapp = new File(System.getProperty("ctd.test.webapp", "target/test-webapp"));
			// Each run starts from a fresh copy, because tests rewrite files under WEB-INF/config
			// in the copy and must leave src/main/webapp alone.
			FileSystemUtils.deleteRecursively(webapp);
			FileSystemUtils.copyRecursively(new File("src/main/webapp"), webapp);
			// Port 0 lets Jetty pick a free port. The real port is read back from getURI after
			// start.
			server = new Server(Integer.getInteger("ctd.port", 0));
			WebAppContext ctx = new WebAppContext(webapp.getAbsolutePath(), "/ctd");
			// Classes load from the test classpath first, so the tests and the web application see
			// the same controller and AccountCenter instances.
			ctx.setParentLoaderPriority(true);
			// A failing web application makes start() throw, instead of the tests running against
			// a dead context.
			ctx.setThrowUnavailableOnStartupException(true);
			server.setHandler(ctx);
			server.start();
			base = "http://127.0.0.1:" + server.getURI().getPort() + "/ctd";
			// the controllers load in a thread of their own after the start (SystemInitialize); the print controller is the last
			for (long end = System.currentTimeMillis() + 30000; PrintController.instance().getDefineDoc() == null
					&& System.currentTimeMillis() < end;) {
				// After 30 seconds the tests go on even if loading has not finished.
				Thread.sleep(100);
			}
		}
		return base;
	}

	/** the running copy of the web application */
	public static File webapp() {
		return webapp;
	}

	/** a browser: keeps its session cookie */
	public static class Client {
		private final CookieManager cookies = new CookieManager();
		private final String base;
		public int status;

		public Client() {
			this(null);
		}

		/** a browser of the node at base (http://host:port/ctd), this JVM's node when null */
		public Client(String base) {
			this.base = base;
		}

		/** calls a service through the front servlet */
		public Map<String, Object> call(String serviceId, Object... keyValues) throws Exception {
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("serviceId", serviceId);
			// keyValues alternate key and value. An odd count throws
			// ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
			for (int i = 0; i < keyValues.length; i += 2) {
				req.put((String) keyValues[i], keyValues[i + 1]);
			}
			return json(request("POST", "/" + serviceId + ".jsonRequest", JSONUtils.toString(req).getBytes(StandardCharsets.UTF_8)));
		}

		@SuppressWarnings("unchecked")
		public Map<String, Object> json(byte[] body) {
			return JSONUtils.parse(new String(body, StandardCharsets.UTF_8), HashMap.class);
		}

		public byte[] request(String method, String path, byte[] body) throws Exception {
			return request(method, path, body, "application/json;charset=UTF-8");
		}

		public byte[] request(String method, String path, byte[] body, String contentType) throws Exception {
			// A client without base starts this JVM's server on first use.
			String url = (base != null ? base : start()) + path;
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			List<HttpCookie> cs = cookies.getCookieStore().get(new URI(url));
			if (!cs.isEmpty()) {
				// Only the first stored cookie is sent, which carries the session.
				c.setRequestProperty("Cookie", cs.get(0).toString());
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				OutputStream os = c.getOutputStream();
				os.write(body);
				os.close();
			}
			status = c.getResponseCode();
			// Set-Cookie is stored from every response, so the next request keeps the same
			// session.
			cookies.put(new URI(url), c.getHeaderFields());
			// Codes from 400 up read the error stream. A missing or unreadable body gives an empty
			// array, and status still holds the HTTP code.
			InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
			try {
				return is == null ? new byte[0] : StreamUtils.copyToByteArray(is);
			} catch (IOException e) {
				return new byte[0];
			}
		}
	}
}
