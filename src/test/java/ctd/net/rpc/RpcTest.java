/*
 * Starts one test server backed by an embedded ZooKeeper and an in-memory H2 database, seeds node,
 * domain, data element, organization, personnel and user rows, and runs the tests against that
 * shared state. Most tests go through rpc, which posts a serialized call to the RPC servlet in the
 * name of a chosen node and returns whatever object comes back, an RpcException included. Other
 * tests use the active store directly or log on through TestServer.Client.
 */
package ctd.net.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;
import ctd.account.access.AccessSecurityStore;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.dictionary.mapping.DictionaryMapping;
import ctd.net.rpc.exception.RpcException;
import ctd.stubs.ZooKeeperLauncher;
import ctd.util.AppContextHolder;
import ctd.util.store.StoreException;
import ctd.util.xml.XMLHelper;

/**
 * One node, the configuration domain alone, with the active store on: the node registers itself, answers RPC
 * calls of accredited nodes over its RPC servlet with the configuration services.
 */
public class RpcTest {

	static final String NODE = "127.0.0.1:9001";
	static final File DIC_FILE = new File("target/dic.xml");

	@BeforeClass
	public static void start() throws Exception {
		// The embedded ZooKeeper's address becomes ctd.zkServer; all three properties are set
		// before TestServer.start is first called.
		System.setProperty("ctd.zkServer", ZooKeeperLauncher.start(0));
		System.setProperty("ctd.port", String.valueOf(freePort()));
		System.setProperty("ctd.dicMappingFile", DIC_FILE.getPath());
		TestServer.start();
		sql("insert into R_SLAVE values ('a', '127.0.0.1', '9001', '1')",
				"insert into R_SLAVE values ('b', '127.0.0.1', '9002', '0')",
				"insert into R_SLAVE values ('c', '127.0.0.9', '9003', '1')",
				"insert into R_SLAVE (ID, HOST_NAME, PORT, ISACCREDIT) values ('self', '" + AppContextHolder.getHost() + "', '"
						+ System.getProperty("ctd.port") + "', '1')",
				"insert into SYS_DOMAIN (ID, DomainName, Status) values ('platform', '平台', '1')",
				"insert into RES_DataElement (ID, CustomIdentify, StandardIdentify, CodeSystem, DataStandardId) values ('e1', 'C1', 'S1', 'gender', 'V2011')",
				"insert into RES_DataElement (ID, CustomIdentify, StandardIdentify, CodeSystem, DataStandardId) values ('e2', 'C2', 'S2', null, 'V2011')",
				"insert into SYS_Organization (organizCode, organizName) values ('O1', '总院')",
				"insert into SYS_Personnel (personId, personName, organizCode) values ('p1', '张三', 'O1')",
				"insert into SYS_Personnel (personId, personName) values ('u1', '李四')",
				"insert into SYS_USERS (userId, password, userVersion) values ('u1', '202cb962ac59075b964b07152d234b70', '1')",
				"insert into SYS_UserProp (id, userId, jobId, manaUnitId, domain) values (1, 'u1', 'clerk', 'ORG1', 'configuration')");
	}

	@AfterClass
	public static void stop() throws Exception {
		ZooKeeperLauncher.stop();
	}

	@Test
	public void nodeIsRegisteredAndACallToAnUnknownServiceFails() throws Exception {
		// The registered address is host, port and the /ctd path, e.g. host H on port 8080 gives
		// H:8080/ctd.
		String self = AppContextHolder.getHost() + ":" + System.getProperty("ctd.port") + "/ctd";
		assertEquals(self, ServerNode.findNode("configuration"));
		try {
			// not held here: sent over HTTP to the configuration node (this one), which answers 404
			Client.rpcInvoke("configuration.noSuchService", "find", null);
			fail();
		} catch (RpcException e) {
			assertEquals(404, e.getCode());
		}
		try {
			Client.rpcInvoke("platform.configWatcher", "onSubscribeMessage", new Object[] { "{}" });
			fail();
		} catch (RpcException e) {
			assertEquals(404, e.getCode());
		}
		assertEquals(403, ((RpcException) rpc("127.0.0.1:9002", "configuration.domainLoader", "getDomains")).getCode());
		// a node is known by the address its call comes from (127.0.0.1), not by the one it names
		assertEquals(403, ((RpcException) rpc("127.0.0.9:9003", "configuration.domainLoader", "getDomains")).getCode());
		// an argument of a class outside the JDK's collections and values, ctd and dom4j is not read
		assertEquals(RpcException.INVOKE_FAILED, ((RpcException) rpc(NODE, "configuration.domainLoader", "getDomains", new File("x"))).getCode());
	}

	@Test
	public void storePathThatDoesNotExist() throws Exception {
		try {
			AppContextHolder.getActiveStore().getData("/ssdev/serverNodes/noSuchDomain");
			fail();
		} catch (StoreException e) {
			assertTrue(e.getMessage().contains("NoNode"));
		}
	}

	@Test
	public void configurationLoaders() throws Exception {
		// Both arguments pass the servlet's type filter: SchemaController lies under ctd., and
		// String under java.lang.
		Document doc = (Document) rpc(NODE, "configuration.configLoader", "getConfigDoc", SchemaController.class, "SYS_USERS");
		assertEquals("true", doc.getRootElement().attributeValue("isRemote"));
		assertEquals("SYS_USERS", doc.getRootElement().attributeValue("id"));
		Schema sc = (Schema) rpc(NODE, "configuration.schemaLoader", "getSchema", "SYS_Personnel");
		assertTrue(sc.isRemote());
		assertNotNull(sc.item("personName"));
		// getDomains returns a list of row maps keyed by column name; the platform row found here
		// is the one inserted in start.
		assertEquals("platform", ((List<?>) rpc(NODE, "configuration.domainLoader", "getDomains")).stream()
				.map(m -> ((Map<?, ?>) m).get("ID")).filter("platform"::equals).findFirst().orElse(null));
		Document user = (Document) rpc(NODE, "configuration.userLoader", "getUserDoc", "u1");
		assertEquals("clerk", user.getRootElement().element("roles").element("role").attributeValue("id"));
	}

	@Test
	public void recordLoaders() throws Exception {
		assertEquals("张三", ((Map<?, ?>) rpc(NODE, "configuration.baseInfoRemoter", "getPersonnel", "p1")).get("personName"));
		assertEquals("总院", ((Map<?, ?>) rpc(NODE, "configuration.baseInfoRemoter", "getOrganization", "O1")).get("organizName"));
		List<?> persons = (List<?>) rpc(NODE, "configuration.personLoader", "find", 1, 0);
		assertTrue(persons.stream().anyMatch(m -> "O1".equals(((Map<?, ?>) m).get("organizCode"))));
		HashMap<String, Object> q = new HashMap<String, Object>();
		q.put("organizCode", "O1");
		Map<?, ?> organs = (Map<?, ?>) rpc(NODE, "configuration.organizationLoader", "find", q);
		assertEquals("总院", ((Map<?, ?>) ((List<?>) organs.get("body")).get(0)).get("organizName"));
		assertEquals("S1", rpc(NODE, "configuration.dataElementParser", "parse", "C1"));
		// Given a list, parse returns a map from each custom identifier to its standard one, so C2
		// maps to S2 from row e2.
		assertEquals("S2", ((Map<?, ?>) rpc(NODE, "configuration.dataElementParser", "parse", Arrays.asList("C1", "C2"))).get("C2"));
		// Deleting the file first means the document read below must have been written by the
		// getElDocument call, at the path given in ctd.dicMappingFile.
		DIC_FILE.delete();
		rpc(NODE, "configuration.toMapping", "getElDocument");
		Document mapping = XMLHelper.getDocument(DIC_FILE);
		assertEquals("性别", mapping.getRootElement().selectSingleNode("item[@code='C1']/@text").getText());
	}

	@Test
	public void remotersWriteThroughTheConfigurationServices() throws Exception {
		HashMap<String, Object> organ = new HashMap<String, Object>();
		organ.put("organizCode", "O9");
		organ.put("organizName", "九院");
		organ.put("organizType", "01");
		// The calls work on one record, O9, in order: save, rename, find showing the new name,
		// remove, and a find with an empty body.
		assertEquals(200, ((Map<?, ?>) rpc(NODE, "configuration.organizationLoader", "save", organ)).get("x-response-code"));
		organ.put("organizName", "第九医院");
		assertEquals(200, ((Map<?, ?>) rpc(NODE, "configuration.organizationLoader", "update", organ)).get("x-response-code"));
		Map<?, ?> found = (Map<?, ?>) rpc(NODE, "configuration.organizationLoader", "find", "O9");
		assertEquals("第九医院", ((Map<?, ?>) ((List<?>) found.get("body")).get(0)).get("organizName"));
		assertEquals(200, ((Map<?, ?>) rpc(NODE, "configuration.organizationLoader", "remove", "O9")).get("x-response-code"));
		found = (Map<?, ?>) rpc(NODE, "configuration.organizationLoader", "find", "O9");
		assertEquals(0, ((List<?>) found.get("body")).size());
	}

	@Test
	public void counterStartValuesOverRpc() throws Exception {
		// The int literal is boxed to Integer 0, so an answer of another numeric type such as Long
		// would fail this assertion.
		assertEquals(0, rpc(NODE, "counterStartValueGenerator", "getStartValue", "SYS_USERS.userId", new String[] { "u" }));
		// a sequence id that names no field of an entity
		assertEquals(RpcException.INVOKE_FAILED, ((RpcException) rpc(NODE, "counterStartValueGenerator", "getStartValue", "SYS_USERS",
				new String[0])).getCode());
	}

	@Test
	public void failedLogonsCountedInTheStore() throws Exception {
		AccessSecurityStore access = AppContextHolder.getBean("accessSecurityStore", AccessSecurityStore.class);
		// Two registry calls give a count of 2, kept under /access/clerk as text starting with
		// "2;"; remove deletes that path itself.
		access.registry("clerk");
		access.registry("clerk");
		assertEquals(2, access.getAccessCount("clerk"));
		assertTrue(new String(AppContextHolder.getActiveStore().getData("/access/clerk"), "UTF-8").startsWith("2;"));
		access.remove("clerk");
		assertTrue(!AppContextHolder.getActiveStore().isPathExist("/access/clerk"));
	}

	@Test
	public void topicsOfThePublisher() throws Exception {
		TestServer.Client browser = new TestServer.Client();
		browser.call("logon", "uid", "admin", "psw", "123");
		Map<String, Object> topic = new HashMap<String, Object>();
		topic.put("enName", "news");
		topic.put("cnName", "消息");
		topic.put("domain", "platform");
		assertEquals(200, browser.call("topicUtil", "op", "create", "body", topic).get("x-response-code"));
		Map<String, Object> res = browser.call("topicUtil", "op", "getTopics");
		List<?> topics = (List<?>) res.get("body");
		Map<?, ?> news = (Map<?, ?>) topics.stream().filter(t -> "news".equals(((Map<?, ?>) t).get("enName"))).findFirst().get();
		// domain_text is the domain name from the SYS_DOMAIN row inserted in start; the repeated
		// create below must be refused with 500.
		assertEquals("平台", news.get("domain_text"));
		assertEquals(500, browser.call("topicUtil", "op", "create", "body", topic).get("x-response-code"));
	}

	@Test
	public void anotherNodeRunsAServiceAndLoadsADictionaryMapping() throws Exception {
		HashMap<String, Object> req = new HashMap<String, Object>();
		req.put("uid", "admin");
		req.put("psw", "123");
		Map<?, ?> res = (Map<?, ?>) rpc(NODE, "originalServiceProxy", "execute", "roleLocator", req);
		assertEquals("ORG1@admin", ((Map<?, ?>) ((List<?>) res.get("body")).get(0)).get("key"));

		TestServer.Client admin = new TestServer.Client();
		admin.call("logon", "uid", "admin", "psw", "123");
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("dicId", "gender");
		body.put("mappedDicId", "majortype");
		// The mapping is created through the logged-on client, read back over RPC by another bean,
		// then removed.
		admin.call("dictionaryMappingService", "command", "createDicMapping", "body", body);
		DictionaryMapping mapping = (DictionaryMapping) rpc(NODE, "configuration.dictionaryMappingRemoteLoader", "load", "gender");
		assertEquals("majortype", mapping.getMappedDicId());
		admin.call("dictionaryMappingService", "command", "removeDicMapping", "body", body);
	}

	/** a call as the node at host makes it, over this node's RPC servlet */
	static Object rpc(String host, String serviceId, String method, Object... args) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + RpcServlet.PATH).openConnection();
		c.setDoOutput(true);
		try (ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream())) {
			// The four elements match the servlet's call indices; with no varargs, args is an
			// empty array, not null.
			out.writeObject(new Object[] { host, serviceId, method, args });
		}
		// An RpcException answer is returned as an object, not thrown, which is why tests cast
		// results to RpcException.
		try (ObjectInputStream in = new ObjectInputStream(c.getInputStream())) {
			return in.readObject();
		}
	}

	static void sql(String... statements) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// the rows persist for any later connection to the same name in this JVM.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:ctd;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
				Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/**
	 * Port 0 lets the operating system pick a free port; the socket is closed before the server
	 * binds that port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
