/*
 * Turns a condition element into a map of its attributes plus, when the element has text, the
 * JSON-parsed expression stored under exp, and evaluates that expression against a context on
 * demand.
 */
package ctd.accredit.condition;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

import ctd.util.JSONUtils;
import ctd.util.context.Context;
import ctd.util.exp.ExpException;
import ctd.util.exp.ExpressionProcessor;

/**
 * 授权条件:<condition name="notify" type="1">表达式</condition>,
 * 属性放入data(),表达式解析后为data()中的exp
 */
public class Condition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<String, Object> data = new HashMap<String, Object>();

	public Condition(Element el) {
		Iterator<Attribute> it = el.attributeIterator();
		while (it.hasNext()) {
			Attribute a = it.next();
			data.put(a.getName(), a.getValue());
		}
		String text = el.getTextTrim();
		// Blank text leaves exp absent, so run returns null for such a condition.
		if (text.length() > 0) {
			// An attribute named exp would be replaced here by the parsed expression.
			data.put("exp", JSONUtils.parse(text, List.class));
		}
	}

	public String name() {
		return (String) data.get("name");
	}

	public int type() {
		// Defaults to 1 when the attribute is missing; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt((String) data.getOrDefault("type", "1"));
	}

	public HashMap<String, Object> data() {
		return data;
	}

	/**
	 * 对上下文求条件表达式的值
	 */
	public Object run(Context ctx) {
		try {
			return data.containsKey("exp") ? ExpressionProcessor.instance().run(data.get("exp"), ctx) : null;
		} catch (ExpException e) {
			// Expression failures are rethrown unchecked, carrying the condition name.
			throw new IllegalStateException("condition[" + name() + "] run failed:" + e.getMessage(), e);
		}
	}
}
