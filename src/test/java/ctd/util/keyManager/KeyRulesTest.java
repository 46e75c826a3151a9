package ctd.util.keyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

import ctd.util.AppContextHolder;

/**
 * Key rules as a schema item's &lt;key&gt; gives them, seeded through DBStorageImpl from an in-memory H2 table
 * that already holds the key of an earlier day.
 */
public class KeyRulesTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the short connections of sql()
	 * and Hibernate's; otherwise closing the last connection drops the table.
	 */
	private static final String URL = "jdbc:h2:mem:keyrules;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void storage() throws Exception {
		sql("create table KEY_ORDER(ID varchar(20) primary key)");
		// This is an earlier day's key, with counter 42.
		sql("insert into KEY_ORDER values('DH20000101000042')");
		SessionFactory sf = new Configuration().setProperty("hibernate.connection.url", URL)
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.addXML("<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\""
						+ " \"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\"><hibernate-mapping>"
						+ "<class entity-name=\"KEY_ORDER\" table=\"KEY_ORDER\"><id name=\"id\" type=\"string\" column=\"ID\"/>"
						+ "</class><class entity-name=\"KEY_ORDER_B\" table=\"KEY_ORDER\"><id name=\"id\" type=\"string\" column=\"ID\"/>"
						+ "</class></hibernate-mapping>").buildSessionFactory();
		StaticApplicationContext ctx = new StaticApplicationContext();
		ctx.getBeanFactory().registerSingleton("mySessionFactory", sf);
		// KeyManager.init runs only after the context holding the session factory has been set.
		new AppContextHolder().setApplicationContext(ctx);
		KeyManager.init();
	}

	@Test
	public void ruleChainsBuildKeys() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// seedRel on the date: the earlier day's counter does not carry over, today's starts at startPos
		List<HashMap<String, String>> byDay = rules("type=string,text=DH,length=2", "type=date,name=day,length=8,timeFormat=yyyyMMdd",
				"type=increase,length=6,startPos=1,seedRel=day");
		// For example, "DH" + "yyyyMMdd" + "000001" makes 16 chars, which fits ID varchar(20).
		assertEquals("DH" + today + "000001", KeyManager.getKeyByName("KEY_ORDER", byDay, null));
		assertEquals("DH" + today + "000002", KeyManager.getKeyByName("KEY_ORDER", byDay, null));
		// a counter first met while the table holds keys of today follows today's largest one
		sql("insert into KEY_ORDER values('DH" + today + "000009')");
		assertEquals("DH" + today + "000010", KeyManager.getKeyByName("KEY_ORDER", byDay, "id", null));

		// no seedRel: the counter follows the table's largest key, stepping by set; the prefix is a request parameter
		List<HashMap<String, String>> plain = rules("type=parameter,text=org,length=2,fillPos=after,defaultFill=H",
				"type=date,length=8", "type=increase,length=6,set=2");
		// The table's largest key is now ...000010, so this gives 000011, and the next call steps
		// by 2 to 000013.
		assertEquals("DH" + today + "000011", KeyManager.getKeyByName("KEY_ORDER_B", plain, Collections.singletonMap("org", "D")));
		assertEquals("DH" + today + "000013", KeyManager.getKeyByName("KEY_ORDER_B", plain, Collections.singletonMap("org", "D")));
	}

	/**
	 * The timeout fails the test instead of letting it hang.
	 */
	@Test(timeout = 5000)
	public void unknownTypeAndMissingParameterAreErrors() {
		// The first type is unknown; the parameter rule has no text naming its request parameter.
		for (String bad : new String[] { "type=serial", "type=parameter,length=2" }) {
			try {
				KeyManager.getKeyByName("KEY_BAD", rules(bad), null);
				fail(bad);
			} catch (KeyMgtInitException e) {
				// expected
			}
		}
	}

	private static void sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL)) {
			c.createStatement().execute(sql);
		}
	}

	/**
	 * Each definition is key=value pairs split by commas; only the first '=' splits, so a value
	 * may hold '=' but never a comma.
	 */
	private static List<HashMap<String, String>> rules(String... defs) {
		List<HashMap<String, String>> rules = new ArrayList<HashMap<String, String>>();
		for (String d : defs) {
			HashMap<String, String> r = new HashMap<String, String>();
			for (String kv : d.split(",")) {
				r.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
			rules.add(r);
		}
		return rules;
	}
}
