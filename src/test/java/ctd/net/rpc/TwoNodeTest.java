/*
 * Runs the configuration node in this JVM and a platform node in a child JVM (NodeMain), both on
 * one ZooKeeper started here. start creates the H2 tables and rows, starts this node, and builds
 * the platform's configuration and dictionary folders under the webapp. It then launches the child
 * with its output in target/node-platform.log, waits for the ready line, and retries a logon until
 * it returns 200, keeping that response for the tests. Each test changes files or services on the
 * configuration node and polls the platform node over HTTP until the change appears, within 30 s.
 * stop destroys the child and then stops ZooKeeper.
 */
package ctd.net.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ctd.service.dao.SimpleServicesTest.map;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.FileSystemUtils;

import ctd.TestServer;
import ctd.dictionary.Dictionaries;
import ctd.monitor.entity.MonitorInfoHolder;
import ctd.service.core.ServiceExecutor;
import ctd.service.remote.ConfigRpcSupport;
import ctd.stubs.ZooKeeperLauncher;
import ctd.util.AppContextHolder;
import ctd.util.context.ContextUtils;

/**
 * Two nodes on one ZooKeeper: this JVM runs the configuration node (domain configuration, which keeps the
 * platform domain's configuration in WEB-INF/platform, its dictionaries in WEB-INF/config/dictionary/platform and the
 * users in its database), a second JVM the node of the platform domain, which has no configuration of its own and
 * no users.
 */
public class TwoNodeTest {

	/**
	 * The child JVM running the platform node; it is null if start failed before launching it.
	 */
	private static Process node;
	/**
	 * HTTP client aimed at the platform node's port and /ctd context path.
	 */
	private static TestServer.Client platform;
	/**
	 * The first logon that returned 200; two tests read its domain, job and dept fields.
	 */
	private static Map<String, Object> logon;

	@BeforeClass
	public static void start() throws Exception {
		String zk = ZooKeeperLauncher.start(0);
		// Both ports are chosen before either node binds, so each can be written into R_SLAVE
		// ahead of time.
		int configPort = RpcTest.freePort();
		int nodePort = RpcTest.freePort();
		System.setProperty("ctd.zkServer", zk);
		System.setProperty("ctd.domain", "configuration");
		System.setProperty("ctd.port", String.valueOf(configPort));
		// Both R_SLAVE rows use this host, because both nodes run on this machine and each must
		// accept the other's calls.
		String ip = AppContextHolder.getHost();
		// The SYS_UserProp row gives u1 job admin in unit ORG1 of domain platform, which the logon
		// test reads back.
		RpcTest.sql("create table SYS_DOMAIN (ID varchar(50) primary key, DomainName varchar(255), Status varchar(1))",
				"insert into SYS_DOMAIN values ('configuration', '配置域', '1'), ('platform', '平台', '1')",
				"create table R_SLAVE (ID varchar(50) primary key, HOST_NAME varchar(255), PORT varchar(255), ISACCREDIT varchar(1))",
				"insert into R_SLAVE values ('c', '" + ip + "', '" + configPort + "', '1'), ('p', '" + ip + "', '" + nodePort + "', '1')",
				"create table SYS_USERS (userId varchar(50) primary key, password varchar(255), userVersion varchar(255))",
				"insert into SYS_USERS values ('u1', '202cb962ac59075b964b07152d234b70', '1')",
				"create table SYS_UserProp (id bigint primary key, userId varchar(255), jobId varchar(255), manaUnitId varchar(255), domain varchar(255))",
				"insert into SYS_UserProp values (1, 'u1', 'admin', 'ORG1', 'platform')",
				"create table SYS_Personnel (personId varchar(50) primary key, personName varchar(255))",
				"insert into SYS_Personnel values ('u1', '李四')");
		// The configuration node is started before the platform folders exist; they are added
		// while it runs.
		TestServer.start();
		// copied aside and moved in at once: a file the configuration node saw half written would reset the platform's controllers
		File copy = new File(TestServer.webapp(), "WEB-INF/platform.copy");
		// The platform's configuration starts as a full copy of the configuration node's
		// WEB-INF/config.
		FileSystemUtils.copyRecursively(new File(TestServer.webapp(), "WEB-INF/config"), copy);
		// the platform's units are its manageUnit dictionary only
		assertTrue(new File(copy, "dictionary/manageUnit.xml").delete());
		assertTrue(copy.renameTo(new File(TestServer.webapp(), "WEB-INF/platform")));
		// the platform's dictionaries: the folder platform of the configuration node's dictionary home
		File dics = new File(TestServer.webapp(), "WEB-INF/config/dictionary");
		FileSystemUtils.copyRecursively(dics, new File(TestServer.webapp(), "WEB-INF/platform.dictionary"));
		// The same copy-then-rename is used for the dictionaries, so the platform folder appears
		// complete in one step.
		assertTrue(new File(TestServer.webapp(), "WEB-INF/platform.dictionary").renameTo(new File(dics, "platform")));

		// Uses the java binary of the running JVM for the child.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Uses Maven Surefire's test class path when present, otherwise this JVM's class path, so
		// the child can load NodeMain and the server classes.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// Arguments in the order NodeMain reads them: domain, HTTP port, ZooKeeper address.
		node = new ProcessBuilder(java, "-cp", cp, NodeMain.class.getName(), "platform", String.valueOf(nodePort), zk)
				.redirectErrorStream(true).redirectOutput(new File("target/node-platform.log")).start();
		platform = new TestServer.Client("http://127.0.0.1:" + nodePort + "/ctd");
		// One 120 s deadline is shared by both waits below.
		long end = System.currentTimeMillis() + 120000;
		// a logon before the node's controllers are loaded would cache the user without roles
		File log = new File("target/node-platform.log");
		// Rereads the whole log every 200 ms, and stops early if the child has exited.
		while (System.currentTimeMillis() < end && node.isAlive()
				&& !new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(NodeMain.READY)) {
			Thread.sleep(200);
		}
		while (System.currentTimeMillis() < end && node.isAlive()) {
			try {
				logon = platform.call("logon", "uid", "u1", "psw", "123", "forConfig", true);
				// Any code other than 200, or a thrown exception, means another try 500 ms later.
				if (Integer.valueOf(200).equals(logon.get("x-response-code"))) {
					return;
				}
			} catch (Exception e) {
				// not up yet
			}
			Thread.sleep(500);
		}
		// Reached when the deadline passes or the child dies; the last logon response is included
		// in the message.
		fail("the platform node did not log on (target/node-platform.log): " + logon);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (node != null) {
			// waitFor after destroy ensures the child has exited before ZooKeeper is stopped.
			node.destroy();
			node.waitFor();
		}
		ZooKeeperLauncher.stop();
	}

	@Test
	public void domainNodeLogsOnAndKeepsPhotosThroughTheConfigurationNode() throws Exception {
		assertEquals("platform", logon.get("domain"));
		assertEquals("admin", logon.get("jobtitleId"));

		// The bundled default.jpg is used as the upload payload and compared byte for byte at the
		// end.
		byte[] image = Files.readAllBytes(new File("src/main/webapp/photo/default.jpg").toPath());
		String b = "ctdboundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A hand-built multipart body: text fields dirType=photo and fileName=u1.jpg, then the
		// file part, with CRLF separators; the closing boundary ends in "--".
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"dirType\"\r\n\r\nphoto\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"fileName\"\r\n\r\nu1.jpg\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"u1.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
		body.write(image);
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		Map<String, Object> res = platform.json(platform.request("POST", "/photoUpload", body.toByteArray(),
				"multipart/form-data; boundary=" + b));
		assertEquals(200, res.get("x-response-code"));
		// The upload sent to the platform node ends up in the configuration node's webapp.
		File kept = new File(TestServer.webapp(), "photo/u1.jpg");
		assertTrue(kept.isFile());
		// Loading the photo through the platform node returns exactly the bytes stored on the
		// configuration node.
		assertArrayEquals(Files.readAllBytes(kept.toPath()), platform.request("GET", "/photoLoader?img=photo/u1.jpg", null));
	}

	@Test
	public void domainNodeReloadsAConfigurationWhenItsChangeIsPublished() throws Exception {
		assertEquals("应用域", schema("SYS_DOMAIN").get("alias"));
		File f = new File(TestServer.webapp(), "WEB-INF/platform/schema/SYS_DOMAIN.xml");
		String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		Files.write(f.toPath(), xml.replace("alias=\"应用域\"", "alias=\"平台的域\"").getBytes(StandardCharsets.UTF_8));
		// The time is pushed 2 s ahead so the rewritten file is newer than any time noted before
		// the write.
		f.setLastModified(System.currentTimeMillis() + 2000);
		long end = System.currentTimeMillis() + 30000;
		// Polls every 500 ms for up to 30 s until the platform node serves the new alias.
		while (!"平台的域".equals(schema("SYS_DOMAIN").get("alias")) && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
		assertEquals("平台的域", schema("SYS_DOMAIN").get("alias"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void domainNodeResetsAControllerWhenItsDefineFileChanges() throws Exception {
		File f = new File(TestServer.webapp(), "WEB-INF/platform/application/applications.xml");
		String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		Files.write(f.toPath(), xml.replace("title=\"ctd\"", "title=\"平台\"").getBytes(StandardCharsets.UTF_8));
		Map<String, Object> res = null;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			// newer at each look: the configuration node notes a domain's file the first time it sees it
			f.setLastModified(System.currentTimeMillis());
			res = platform.call("logon", "uid", "u1", "psw", "123", "forConfig", true);
			if ("平台".equals(res.get("title"))) {
				break;
			}
		}
		assertEquals("平台", res.get("title"));
		// The reset controller's logon body lists two entries.
		assertEquals(2, ((List<Object>) res.get("body")).size());
	}

	@Test
	public void unitEditedOnTheConfigurationNodeReachesTheDomainNode() throws Exception {
		assertEquals("总部", logon.get("dept"));
		Map<String, Object> res = new HashMap<String, Object>();
		// Runs manageService in this JVM, with the configuration node's RPC context, to change the
		// platform's ORG1 unit.
		ServiceExecutor.execute("manageService", map("cmd", "updateItem", "domain", "platform", "body",
				map("dicId", "manageUnit", "key", "ORG1", "text", "平台总部", "type", "01")), res, ConfigRpcSupport.getContext());
		assertEquals(200, res.get("x-response-code"));
		File f = new File(TestServer.webapp(), "WEB-INF/config/dictionary/platform/manageUnit.xml");
		assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("平台总部"));
		// the platform's positions, as the user editor reads them
		ContextUtils.put("$fromDomain", "platform");
		assertEquals("平台总部", Dictionaries.instance().getDic("platform.positionDic").getText("ORG1"));
		// the platform node's roles at logon, once it has reset its units
		Object roles = null;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			roles = platform.call("roleLocator", "uid", "u1", "psw", "123").get("body");
			if (roles.toString().contains("[平台总部]")) {
				break;
			}
			// Touched again after each miss, so each look gives the configuration node a newer
			// file to notice.
			f.setLastModified(System.currentTimeMillis());
		}
		// The role text is the role followed by the unit's new text in brackets.
		assertEquals("系统管理员[平台总部]", ((Map<?, ?>) ((List<?>) roles).get(0)).get("text"));
	}

	@Test
	public void domainsKnownAndLive() throws Exception {
		// a domain-qualified id reaches that domain's configuration only if the node knows the domain
		assertEquals("SYS_USERS", schema("configuration.SYS_USERS").get("id"));
		long end = System.currentTimeMillis() + 30000;
		Map<?, ?> live;
		do {
			live = (Map<?, ?>) Client.rpcInvoke("configuration.domainLoader", "getActiveDomainBeans", null);
		} while (!live.containsKey("platform") && System.currentTimeMillis() < end && sleep());
		assertTrue(live.keySet().toString(), live.containsKey("platform") && live.containsKey("configuration"));
		// the platform node's monitor figures, uploaded by its ScheduleUpload (first run 10 s after its start)
		String ip = AppContextHolder.getHost();
		// A for loop with no update step; it sleeps until the platform's figures for this host
		// appear or 30 s pass.
		for (end = System.currentTimeMillis() + 30000; MonitorInfoHolder.getMonitorInfo("platform", ip) == null
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(500);
		}
		assertNotNull(MonitorInfoHolder.getMonitorInfo("platform", ip));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> schema(String id) throws Exception {
		// Fetches the schema through the platform node's HTTP path /<id>.schema.
		Map<String, Object> res = platform.json(platform.request("GET", "/" + id + ".schema", null));
		// With no body, the whole response is returned, so a failing assertion shows the error
		// response.
		return res.containsKey("body") ? (Map<String, Object>) res.get("body") : res;
	}

	private static boolean sleep() throws InterruptedException {
		Thread.sleep(500);
		return true;
	}
}
