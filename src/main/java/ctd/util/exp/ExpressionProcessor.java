/*
 * Evaluates expressions written as nested lists whose first element names an operator, either
 * against a Context with run or by rendering them as an HQL where clause with toString. Both walk
 * the list recursively: operand evaluates a nested list through run, and toString recurses into
 * each operand. A string is parsed as JSON into such a list first. The single shared instance has
 * no fields, so concurrent calls share only the context passed in.
 */
package ctd.util.exp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;

import ctd.util.JSONUtils;
import ctd.util.PyConverter;
import ctd.util.T;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

/**
 * JSON列表形式的表达式,如['and',['eq',['$','a.status'],['s','1']],['gt',['$','age'],['i',18]]]。
 * run对上下文求值;toString转为HQL的where条件。
 * ['$',name]:求值时取上下文中的值;转HQL时为字段名,以%开头时取上下文中的值作常量。
 */
public class ExpressionProcessor {
	private static final ExpressionProcessor instance = new ExpressionProcessor();

	public static ExpressionProcessor instance() {
		return instance;
	}

	public Object run(Object exp) throws ExpException {
		// Uses the calling thread's context from ContextUtils.
		return run(exp, ContextUtils.getContext());
	}

	public Object run(Object exp, Context ctx) throws ExpException {
		List<?> ls = parse(exp);
		String op = op(ls);
		if (op.equals("s")) {
			// Literal text; an s expression holding null stays null.
			return arg(ls, 1) == null ? null : String.valueOf(arg(ls, 1));
		} else if (op.equals("i")) {
			// ['i','18'] gives Long 18 and ['i','1.5'] gives Double 1.5.
			return toNumber(arg(ls, 1));
		} else if (op.equals("$")) {
			// The name is taken as written, not evaluated, and may start with %.
			return value(String.valueOf(arg(ls, 1)), ctx);
		} else if (op.equals("date")) {
			// The operand may itself be an expression; its text is read as a date or a date and
			// time by length.
			return toDate(String.valueOf(operand(ls, 1, ctx)));
		} else if (op.equals("todate")) {
			String s = String.valueOf(operand(ls, 1, ctx));
			try {
				// A third element supplies an explicit SimpleDateFormat pattern; without it the
				// length rule of toDate applies.
				return ls.size() > 2 ? new SimpleDateFormat(String.valueOf(operand(ls, 2, ctx))).parse(s) : toDate(s);
			} catch (ParseException e) {
				throw new ExpException("todate failed:" + s, e);
			}
		} else if (op.equals("py")) {
			Object v = operand(ls, 1, ctx);
			// Null stays null.
			return v == null ? null : PyConverter.getFirstLetter(String.valueOf(v));
		} else if (op.equals("and") || op.equals("or")) {
			boolean and = op.equals("and");
			for (int i = 1; i < ls.size(); i++) {
				// Stops at the first operand that decides the result: for and, one that is not
				// exactly TRUE returns false; for or, the first TRUE returns true. With no
				// operands, and gives true and or gives false, and any non-boolean result counts
				// as false.
				if (Boolean.TRUE.equals(run(ls.get(i), ctx)) != and) {
					return !and;
				}
			}
			return and;
		} else if (op.equals("eq")) {
			Object a = operand(ls, 1, ctx), b = operand(ls, 2, ctx);
			// Null equals only null; otherwise compare decides, so Long 18 equals Double 18.0.
			return a == null || b == null ? a == b : compare(a, b) == 0;
		} else if (op.equals("gt") || op.equals("ge") || op.equals("lt") || op.equals("le")) {
			Object a = operand(ls, 1, ctx), b = operand(ls, 2, ctx);
			if (a == null || b == null) {
				// Any ordering against null is false, including ge and le between two nulls.
				return false;
			}
			int c = compare(a, b);
			return op.equals("gt") ? c > 0 : op.equals("ge") ? c >= 0 : op.equals("lt") ? c < 0 : c <= 0;
		} else if (op.equals("like")) {
			Object a = operand(ls, 1, ctx), b = operand(ls, 2, ctx);
			if (a == null || b == null) {
				return false;
			}
			// Pattern.quote makes the text literal, then each % closes the quote, inserts .* and
			// reopens it, and each _ does the same with a single dot: a%b becomes \Qa\E.*\Qb\E.
			String regex = Pattern.quote(String.valueOf(b)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
			// matches needs the whole text to fit, as SQL like does, so ab% matches abc but not
			// xabc.
			return String.valueOf(a).matches(regex);
		} else if (op.equals("in")) {
			Object a = operand(ls, 1, ctx);
			for (Object o : values(ls)) {
				// List elements are evaluated; plain values are compared directly.
				Object v = o instanceof List ? run(o, ctx) : o;
				// A null operand matches only a null element.
				if (a == null ? v == null : v != null && compare(a, v) == 0) {
					return true;
				}
			}
			return false;
		}
		// Unknown operator names are rejected.
		throw new ExpException("unsupported expression:" + op);
	}

	public String toString(Object exp) throws ExpException {
		return toString(exp, ContextUtils.getContext());
	}

	public String toString(Object exp, Context ctx) throws ExpException {
		List<?> ls = parse(exp);
		String op = op(ls);
		// Literal text and pinyin initials are evaluated first and quoted, so O'Neil renders as
		// 'O''Neil'.
		if (op.equals("s") || op.equals("py")) {
			return literal(run(ls, ctx));
		} else if (op.equals("i")) {
			// Numbers are written unquoted.
			return String.valueOf(toNumber(arg(ls, 1)));
		} else if (op.equals("$")) {
			String nm = String.valueOf(arg(ls, 1));
			// A plain name is written as a field name; a %-prefixed name is read from the context
			// and written as a literal, so ['$','%age'] with age 18 renders 18.
			return nm.startsWith("%") ? literal(value(nm, ctx)) : nm;
		} else if (op.equals("date")) {
			String s = String.valueOf(operand(ls, 1, ctx));
			// Renders an Oracle-style to_date call whose format mask is chosen by the same length
			// rule as run.
			return "to_date(" + literal(s) + ",'" + (s.length() > 10 ? "yyyy-mm-dd hh24:mi:ss" : "yyyy-mm-dd") + "')";
		} else if (op.equals("todate")) {
			// Both the value and the optional pattern are rendered recursively, so each must
			// itself be an expression.
			return "to_date(" + toString(arg(ls, 1), ctx) + (ls.size() > 2 ? "," + toString(ls.get(2), ctx) : "") + ")";
		} else if (op.equals("and") || op.equals("or")) {
			// Operands are joined by the operator and wrapped in parentheses, so ['and',A,B]
			// renders (A and B) and nested groups keep their precedence.
			StringBuilder sb = new StringBuilder("(");
			for (int i = 1; i < ls.size(); i++) {
				if (i > 1) {
					sb.append(" ").append(op).append(" ");
				}
				sb.append(toString(ls.get(i), ctx));
			}
			return sb.append(")").toString();
		} else if (op.equals("in")) {
			StringBuilder sb = new StringBuilder(toString(arg(ls, 1), ctx)).append(" in (");
			List<?> vs = values(ls);
			for (int i = 0; i < vs.size(); i++) {
				Object v = vs.get(i);
				// List elements are rendered as expressions and other values as literals:
				// ['in',['$','s'],['1',2]] renders s in ('1',2).
				sb.append(i > 0 ? "," : "").append(v instanceof List ? toString(v, ctx) : literal(v));
			}
			return sb.append(")").toString();
		}
		// Comparison operators map to SQL signs; like is padded with spaces so it stays a separate
		// word.
		String sign = op.equals("eq") ? "=" : op.equals("gt") ? ">" : op.equals("ge") ? ">=" : op.equals("lt") ? "<"
				: op.equals("le") ? "<=" : op.equals("like") ? " like " : null;
		if (sign == null) {
			throw new ExpException("unsupported expression:" + op);
		}
		// For example ['eq',['$','a.status'],['s','1']] renders a.status='1'.
		return toString(arg(ls, 1), ctx) + sign + toString(arg(ls, 2), ctx);
	}

	private List<?> parse(Object exp) throws ExpException {
		// Already-parsed lists are used as given.
		if (exp instanceof List) {
			return (List<?>) exp;
		}
		if (exp instanceof String) {
			try {
				// An IllegalArgumentException from JSON parsing becomes an ExpException carrying
				// the text.
				return JSONUtils.parse((String) exp, List.class);
			} catch (IllegalArgumentException e) {
				throw new ExpException("expression parse failed:" + exp, e);
			}
		}
		throw new ExpException("not an expression:" + exp);
	}

	private String op(List<?> ls) throws ExpException {
		// The first element must be a string operator name; an empty list is rejected.
		if (ls.isEmpty() || !(ls.get(0) instanceof String)) {
			throw new ExpException("expression without operator:" + ls);
		}
		return (String) ls.get(0);
	}

	private Object arg(List<?> ls, int i) throws ExpException {
		// Index i must exist; ['eq',x] fails when argument 2 is asked for.
		if (ls.size() <= i) {
			throw new ExpException("expression " + ls + " needs argument " + i);
		}
		return ls.get(i);
	}

	private Object operand(List<?> ls, int i, Context ctx) throws ExpException {
		Object o = arg(ls, i);
		// Nested lists are evaluated and other values pass through, so ['gt',['$','age'],18]
		// compares against the number 18.
		return o instanceof List ? run(o, ctx) : o;
	}

	private List<?> values(List<?> ls) throws ExpException {
		// The values of in are always the element at index 2, which must be a list.
		Object o = arg(ls, 2);
		if (!(o instanceof List)) {
			throw new ExpException("in needs a list of values:" + ls);
		}
		return (List<?>) o;
	}

	/**
	 * 取上下文中的值,名称可以%开头;上下文中没有的"a.b"形式的名称取a对象的b属性
	 */
	private Object value(String name, Context ctx) throws ExpException {
		// The % prefix marks a constant for toString; here it is just removed.
		if (name.startsWith("%")) {
			name = name.substring(1);
		}
		// Names the context knows, and names without a dot, are read from the context directly.
		if (ctx.has(name) || name.indexOf('.') < 0) {
			return ctx.get(name);
		}
		// Otherwise a dotted name is tried once more through get, then split at its first dot.
		Object o = ctx.get(name);
		if (o != null) {
			return o;
		}
		int p = name.indexOf('.');
		// For user.age the user object is read: a Map gives its age entry, any other bean its age
		// property through PropertyUtils.
		Object bean = ctx.get(name.substring(0, p));
		if (bean == null) {
			return null;
		}
		try {
			String prop = name.substring(p + 1);
			return bean instanceof Map ? ((Map<?, ?>) bean).get(prop) : PropertyUtils.getProperty(bean, prop);
		} catch (Exception e) {
			throw new ExpException("get property[" + name + "] failed", e);
		}
	}

	private Number toNumber(Object o) throws ExpException {
		if (o instanceof Number) {
			return (Number) o;
		}
		try {
			String s = String.valueOf(o).trim();
			// Text containing a dot becomes a Double and other text a Long, so 1e3 is rejected
			// while 1.0e3 is accepted.
			return s.contains(".") ? (Number) Double.valueOf(s) : (Number) Long.valueOf(s);
		} catch (NumberFormatException e) {
			throw new ExpException("not a number:" + o);
		}
	}

	private Date toDate(String s) throws ExpException {
		try {
			// More than 10 characters is read as date and time, with a T separator turned into a
			// space.
			return s.length() > 10 ? T.parseDateTime(s.replace("T", " ")) : T.parseDate(s);
		} catch (ParseException e) {
			throw new ExpException("not a date:" + s, e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			// Numbers of any type compare by double value.
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		// Values of the same class use their natural order.
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		// Mixed types fall back to text order, so the text 10 sorts before the Long 9 because 1
		// precedes 9.
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private String literal(Object v) throws ExpException {
		if (v == null) {
			// Null renders as the SQL keyword null, unquoted.
			return "null";
		}
		if (v instanceof Number) {
			return String.valueOf(v);
		}
		if (v instanceof Date) {
			// Dates become a to_date call carrying both date and time.
			return "to_date('" + T.format((Date) v, T.DATETIME_FORMAT) + "','yyyy-mm-dd hh24:mi:ss')";
		}
		// Single quotes are doubled so the text stays one SQL string literal.
		return "'" + String.valueOf(v).replace("'", "''") + "'";
	}
}
