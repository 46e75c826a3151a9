/*
 * Grants an id when the id or one of its dot-separated prefixes is listed, and otherwise falls
 * back to the OTHERS entry. Each result carries the acValue and conditions read from the matched
 * item element and refers back to this list.
 */
package ctd.accredit.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

import ctd.accredit.condition.Condition;
import ctd.accredit.result.AuthorizeResult;
import ctd.accredit.result.NegativeResult;
import ctd.accredit.result.PositiveResult;

/**
 * 白名单:列出的标识(或其上级,如entry之于entry.item)及$others$之外的都不允许
 */
public class WhiteList implements AccreditList, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String OTHERS = "$others$";

	/**
	 * Values are normally item elements; a value of another type grants without acValue or
	 * conditions.
	 */
	protected HashMap<String, Object> list = new HashMap<String, Object>();

	public void add(String name, Object value) {
		list.put(name, value);
	}

	public AuthorizeResult authorize(String id) {
		// Longest key first: "entry.item" is tried before "entry"; because only a dot after
		// position 0 shortens the key, an id starting with a dot is checked only in full.
		for (String k = id; k != null; k = k.lastIndexOf('.') > 0 ? k.substring(0, k.lastIndexOf('.')) : null) {
			if (list.containsKey(k)) {
				return positive(list.get(k));
			}
		}
		return list.containsKey(OTHERS) ? positive(list.get(OTHERS)) : negative();
	}

	public HashMap<String, Object> containers() {
		return list;
	}

	/**
	 * 由授权项元素(acValue属性及condition子元素)生成通过的结果
	 */
	protected AuthorizeResult positive(Object item) {
		String acValue = null;
		List<Condition> cs = new ArrayList<Condition>();
		// A value that is not an Element, including null, gives the default code 1111 and no
		// conditions.
		if (item instanceof Element) {
			Element el = (Element) item;
			acValue = el.attributeValue("acValue");
			for (Element c : el.elements("condition")) {
				cs.add(new Condition(c));
			}
		}
		AuthorizeResult r = new PositiveResult(acValue, cs);
		r.setContextList(this);
		return r;
	}

	protected AuthorizeResult negative() {
		AuthorizeResult r = new NegativeResult();
		r.setContextList(this);
		return r;
	}
}
