/*
 * Keeps every attribute of a role definition root element as a name-to-value map, replaced as a
 * whole by update.
 */
package ctd.accredit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 角色在机构中的别名:角色定义文件根元素的属性
 */
public class RoleAlias implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<String, Object> data = new HashMap<String, Object>();

	public RoleAlias(Element root) {
		update(root);
	}

	public void update(Element root) {
		// Cleared first so attributes removed from the element do not linger after an update.
		data.clear();
		Iterator<Attribute> it = root.attributeIterator();
		while (it.hasNext()) {
			Attribute a = it.next();
			data.put(a.getName(), a.getValue());
		}
	}

	public String getName() {
		// Null when the root element had no name attribute.
		return (String) data.get("name");
	}

	public HashMap<String, Object> data() {
		return data;
	}
}
