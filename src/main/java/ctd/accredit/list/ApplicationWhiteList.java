package ctd.accredit.list;

import org.dom4j.Element;

import ctd.accredit.result.AuthorizeResult;

/**
 * 应用的白名单:按应用.目录.模块.操作逐级匹配授权树(app/catalog/module/action元素),
 * 某级有others元素时其下全部允许
 */
public class ApplicationWhiteList extends WhiteList {
	private static final long serialVersionUID = 1L;

	@Override
	public AuthorizeResult authorize(String id) {
		// For example "app1.cat.mod" splits into three parts: the first looks up the app element,
		// and each later part selects the first child whose id attribute matches.
		String[] ps = id.split("\\.");
		Object item = list.get(ps[0]);
		if (!(item instanceof Element)) {
			// An unlisted app falls back to the OTHERS entry, otherwise the request is denied.
			return list.containsKey(OTHERS) ? positive(list.get(OTHERS)) : negative();
		}
		Element el = (Element) item;
		for (int i = 1; i < ps.length; i++) {
			Element child = null;
			for (Element c : el.elements()) {
				if (ps[i].equals(c.attributeValue("id"))) {
					child = c;
					break;
				}
			}
			if (child == null) {
				Element others = el.element("others");
				// At the first unmatched level only an others child of the current element grants;
				// the list's OTHERS entry is not consulted here.
				return others != null ? positive(others) : negative();
			}
			el = child;
		}
		// The deepest matched element supplies acValue and conditions.
		return positive(el);
	}
}
