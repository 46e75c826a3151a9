/*
 * Checks the expression language of config values and queries against one small Context: a flat
 * key that contains a dot, an integer age, and a sub-context named user. Expressions are arrays
 * written with single quotes, operator first. ExpRunner.run evaluates them to a value,
 * ExpRunner.toString renders them as an HQL where clause, and malformed ones must raise
 * ExpException.
 */
package ctd.util.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ctd.util.ConfigValueParser;
import ctd.util.context.Context;
import ctd.util.context.HashMapContext;

public class ExpressionTest {

	/**
	 * server.appConfigHome is stored as one key containing a dot, while user.userId is reached
	 * through the sub-context, so lookup must try the whole key before splitting it.
	 */
	private Context context() {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("userId", "u1");
		Context ctx = new Context();
		ctx.put("server.appConfigHome", "WEB-INF/config/app");
		ctx.put("age", 20);
		ctx.putCtx("user", new HashMapContext(user));
		return ctx;
	}

	@Test
	public void dottedLookupReadsKeysThenSubContexts() {
		Context ctx = context();
		assertEquals("WEB-INF/config/app", ctx.value("server.appConfigHome"));
		assertEquals("u1", ctx.get("user.userId"));
		assertTrue(ctx.has("user.userId"));
		assertNull(ctx.get("user.missing"));
		assertNull(ctx.get("nosuch.userId"));
		assertEquals("u1", ConfigValueParser.parse("%user.userId", ctx));
		assertEquals("plain", ConfigValueParser.parse("plain", ctx));
	}

	@Test
	public void runEvaluatesAgainstContext() throws ExpException {
		Context ctx = context();
		assertEquals(true, ExpRunner.run("['eq',['$','user.userId'],['s','u1']]", ctx));
		// ['i','21'] passes a string to the int operator, which converts it; age 20 is at least 18
		// and below 21, so the result is true.
		assertEquals(true, ExpRunner.run("['and',['ge',['$','age'],['i',18]],['lt',['$','age'],['i','21']]]", ctx));
		assertEquals(false, ExpRunner.run("['or',['gt',['$','age'],['i',30]],['in',['$','user.userId'],['u2','u3']]]", ctx));
		assertEquals(true, ExpRunner.run("['like',['$','user.userId'],['s','u%']]", ctx));
		assertEquals(true, ExpRunner.run("['gt',['todate',['s','2024-03-15'],['s','yyyy-MM-dd']],['date','2024-03-14']]", ctx));
		assertEquals("zg", ExpRunner.run("['py',['s','中国']]", ctx));
		assertEquals("1", ConfigValueParser.parse("['eq',['i',1],['i',1]]", ctx).equals("true") ? "1" : "0");
	}

	@Test
	public void toStringWritesHqlWhereClause() throws ExpException {
		Context ctx = context();
		assertEquals("(a.status='1' and userId='u1')",
				ExpRunner.toString("['and',['eq',['$','a.status'],['s','1']],['eq',['$','userId'],['$','%user.userId']]]", ctx));
		// A quote inside a string is doubled, so y's becomes 'y''s'.
		assertEquals("RecordClassifying in ('x','y''s')", ExpRunner.toString("['in',['$','RecordClassifying'],['x',\"y's\"]]", ctx));
		assertEquals("length(unit)>3", ExpRunner.toString("['gt',['$','length(unit)'],['i',3]]", ctx));
		assertEquals("StatDate>=to_date('2024-01-01','yyyy-MM-dd')",
				ExpRunner.toString("['ge',['$','StatDate'],['todate',['s','2024-01-01'],['s','yyyy-MM-dd']]]", ctx));
	}

	@Test
	public void badExpressionsAreRefused() {
		// In order: an unknown operator, eq with one operand, a non-numeric i, text that is not an
		// array, and an empty array.
		String[] bad = { "['nosuch',['s','1']]", "['eq',['s','1']]", "['i','x']", "not json", "[]" };
		for (String exp : bad) {
			try {
				ExpRunner.toString(exp, context());
				fail("accepted " + exp);
			} catch (ExpException e) {
				// expected
			}
		}
	}
}
