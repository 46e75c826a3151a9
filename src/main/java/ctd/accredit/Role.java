/*
 * Parses a role definition document into a name, a property map and one access list per resource
 * kind, then answers authorization questions against those lists. setDefineDoc fills this state,
 * authorize picks the list by resource kind and delegates to it, and menuNodes builds menu nodes
 * from the apps section of the stored define element.
 */
package ctd.accredit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

import ctd.accredit.list.AccreditList;
import ctd.accredit.list.ApplicationWhiteList;
import ctd.accredit.list.BlackList;
import ctd.accredit.list.WhiteList;
import ctd.accredit.result.AuthorizeResult;
import ctd.accredit.result.NegativeResult;
import ctd.app.menu.MenuController;
import ctd.app.menu.MenuNode;
import ctd.config.DocConfig;
import ctd.controller.Configurable;

/**
 * 角色:定义文件的根元素带name属性,proptities下为其属性,accredit下每类资源(apps/service/storage)一个授权名单,
 * acType为blacklist时是黑名单,否则是白名单;apps按应用树授权
 */
public class Role extends DocConfig implements Configurable {
	private static final long serialVersionUID = 1L;

	/**
	 * Role properties from the p elements under proptities, keyed by their name attribute; a
	 * repeated name keeps the last value.
	 */
	private final HashMap<String, String> props = new HashMap<String, String>();
	private String name;
	/**
	 * One access list per child element name under accredit, for example apps, service or storage.
	 */
	private final HashMap<String, AccreditList> accredits = new HashMap<String, AccreditList>();
	private ManageUnit manageUnit;
	private RoleAlias roleAlias;

	public Role(String id) {
		this.id = id;
	}

	@Override
	public void setDefineDoc(Document doc) {
		// The id is saved and put back around super.setDefineDoc so the role keeps the id given to
		// its constructor, whatever the superclass sets from the document.
		String rid = this.id;
		super.setDefineDoc(doc);
		this.id = rid;
		Element root = doc.getRootElement();
		name = root.attributeValue("name");
		Element pr = root.element("proptities");
		if (pr != null) {
			for (Element p : pr.elements("p")) {
				props.put(p.attributeValue("name"), p.getText());
			}
		}
		Element accredit = root.element("accredit");
		// Without an accredit element the role has no lists, so authorize denies every resource.
		if (accredit == null) {
			return;
		}
		for (Element res : accredit.elements()) {
			// The apps element always becomes an ApplicationWhiteList regardless of acType; any
			// other element becomes a BlackList when acType is blacklist, otherwise a WhiteList.
			AccreditList list = "apps".equals(res.getName()) ? new ApplicationWhiteList()
					: "blacklist".equals(res.attributeValue("acType")) ? new BlackList() : new WhiteList();
			for (Element item : res.elements()) {
				// An others element is stored under OTHERS as the fallback entry; other items are
				// keyed by their id attribute, and the element itself is kept as the value so
				// acValue and condition children can be read later.
				list.add("others".equals(item.getName()) ? WhiteList.OTHERS : item.attributeValue("id"), item);
			}
			// A second child element with the same name replaces the earlier list.
			accredits.put(res.getName(), list);
		}
	}

	public String getRoleId() {
		return id;
	}

	public String getRoleName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 菜单:授权名单apps下每个app元素为一个菜单节点(其下catagory、module、others为子节点)
	 */
	public Set<MenuNode> menuNodes() {
		Set<MenuNode> nodes = new LinkedHashSet<MenuNode>();
		// Reads the define element rather than the parsed lists, and returns an empty set before a
		// document is set or when there is no accredit or apps element.
		Element apps = defineDoc == null || define.element("accredit") == null ? null : define.element("accredit").element("apps");
		if (apps != null) {
			for (Element app : apps.elements("app")) {
				nodes.add(MenuController.load(app));
			}
		}
		return nodes;
	}

	/**
	 * 首页模块:属性portlets,逗号分隔的模块标识
	 */
	public List<String> findPortlets() {
		String p = props.get("portlets");
		// Returns null, not an empty list, when the property is absent; for example "a,b" gives
		// the fixed-size list [a, b].
		return p == null ? null : Arrays.asList(p.split(","));
	}

	public boolean hasProperty(String name) {
		return props.containsKey(name);
	}

	@Override
	public String getProperty(String name) {
		return props.get(name);
	}

	public AccreditList getAccreditList(String name) {
		return accredits.get(name);
	}

	/**
	 * 按资源类别的授权名单判断,没有该类名单时不允许
	 */
	public AuthorizeResult authorize(String name, String id) {
		AccreditList list = accredits.get(name);
		// For example authorize("storage", x) on a role without a storage list returns a
		// NegativeResult with no context list.
		return list == null ? new NegativeResult() : list.authorize(id);
	}

	public ManageUnit getManageUnit() {
		return manageUnit;
	}

	public void setManageUnit(ManageUnit manageUnit) {
		this.manageUnit = manageUnit;
	}

	public RoleAlias getRoleAlias() {
		return roleAlias;
	}

	public void setRoleAlias(RoleAlias roleAlias) {
		this.roleAlias = roleAlias;
	}
}
