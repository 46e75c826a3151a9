/*
 * Calls MessageUtil directly inside a Hibernate session and transaction opened for each test,
 * acting as the user clerk through the request context. The transaction is committed after each
 * test, so its rows stay in SYS_MESSAGE for later tests. The schema check goes through the
 * simpleSave RPC service as admin instead.
 */
package ctd.message;

import static ctd.service.dao.SimpleServicesTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ctd.account.AccountCenter;
import ctd.service.dao.SimpleServicesTest;
import ctd.util.AppContextHolder;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

/**
 * Messages in SYS_MESSAGE (MessageUtil, the bean sysMessageLoader): created for users of this domain, shown, read
 * and deleted as the receiver; a receiver of an unknown domain gets none here; a message that breaks the schema is
 * refused by simpleSave (Validator).
 */
public class MessagesTest {
	private Context ctx;
	private Session ss;
	private final MessageUtil messages = MessageUtil.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		SimpleServicesTest.logon("admin");
	}

	/** a request of clerk as the front servlet makes it, with the session of a DB service */
	@Before
	public void asClerk() throws Exception {
		// MessageUtil takes the database session and the caller's role from the context keys
		// $dbSession and $userRoleToken.
		ss = AppContextHolder.getBean("mySessionFactory", SessionFactory.class).openSession();
		ss.beginTransaction();
		ctx = ContextUtils.getContext();
		ctx.put("$dbSession", ss);
		// Uses clerk's first role token.
		ctx.put("$userRoleToken", AccountCenter.getUser("clerk").getUserRoleTokens().iterator().next());
	}

	@After
	public void commit() {
		ss.getTransaction().commit();
		ss.close();
		// Clearing the context stops this session and role from staying on the thread.
		ContextUtils.clear();
	}

	private Map<String, Object> call(String method, Map<String, Object> req) {
		Map<String, Object> res = new HashMap<String, Object>();
		if ("createMessage".equals(method)) {
			messages.createMessage(req, res, ctx);
		} else if ("showMessage".equals(method)) {
			messages.showMessage(req, res, ctx);
		} else if ("readMessage".equals(method)) {
			messages.readMessage(req, res, ctx);
		} else {
			// Any other name, including deleteMessages, goes to deleteMessages.
			messages.deleteMessages(req, res, ctx);
		}
		return res;
	}

	private Object count(String hql) {
		return ss.createQuery("select count(*) from SYS_MESSAGE where " + hql).uniqueResult();
	}

	@Test
	public void messageIsCreatedShownReadAndDeleted() throws Exception {
		// The receiver carries a domain prefix, but the row stores clerk without it, as the count
		// shows.
		HashMap<String, Object> body = new HashMap<String, Object>(map("RECEIVER_USERS", "configuration.clerk",
				"RECEIVER_ROLES", "", "RECEIVER_UNITS", "", "SUBJECT", "通知", "CONTENT", "开会", "PERIOD", "2030-01-01"));
		call("createMessage", map("body", body));
		assertEquals(1L, count("RECEIVER_USERS = 'clerk'"));
		// num is clerk's message count and flag is 1 while one is unread; after readMessage both
		// drop to 0.
		assertEquals(1L, call("showMessage", map()).get("num"));
		assertEquals(1, call("showMessage", map()).get("flag"));

		Integer id = (Integer) ss.createQuery("select ID from SYS_MESSAGE where RECEIVER_USERS = 'clerk'").uniqueResult();
		assertEquals(0L, call("readMessage", map("messageId", id)).get("num"));
		assertEquals(0, call("showMessage", map()).get("flag"));
		// Type 1 only sets DELFLAG, type 4 deletes the row, and the count over all rows expects
		// the table to be empty afterwards.
		call("deleteMessages", map("type", "1", "messageId", Arrays.asList(id)));
		assertEquals(1L, count("DELFLAG = 1"));
		call("deleteMessages", map("type", "4", "messageId", Arrays.asList(id)));
		assertEquals(0L, count("1 = 1"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void messageToAUserOfAnUnknownDomainIsNotKeptHereAndOneWithoutSubjectIsRefused() throws Exception {
		HashMap<String, Object> body = new HashMap<String, Object>(map("RECEIVER_USERS", "nodomain.nobody",
				"RECEIVER_ROLES", "", "RECEIVER_UNITS", "", "SUBJECT", "通知", "CONTENT", "开会"));
		call("createMessage", map("body", body));
		// A receiver whose domain is unknown gets no row here.
		assertEquals(0L, count("RECEIVER_USERS = 'nobody'"));

		Map<String, Object> res = SimpleServicesTest.logon("admin").call("simpleSave", "schema", "SYS_MESSAGE", "op", "create",
				"body", map("RECEIVER_USERS", "clerk", "CONTENT", "开会"));
		// The validator's refusal comes back as code 408, with a body naming the missing SUBJECT
		// field.
		assertEquals(408, res.get("x-response-code"));
		assertTrue(((String) res.get("body")).contains("\"id\":\"SUBJECT\""));
	}
}
