/*
 * Builds a MenuNode tree from dom4j elements, and answers menu questions for the role returned by
 * UserRoleToken.getCurrent(). lookupNodeMapping turns a resource id into the menu full id that the
 * role's menu gives it. authorizedApps turns the role's menu nodes into Application copies taken
 * from ApplicationController, cut down to the menu's items. A menu node with no children or with
 * an "others" child acts as a wildcard: it matches any id containing its ref and keeps the
 * application's whole subtree.
 */
package ctd.app.menu;

import ctd.account.UserRoleToken;
import ctd.accredit.Role;
import ctd.app.ApplicationController;
import ctd.app.ApplicationNode;
import ctd.config.app.Application;
import ctd.config.app.Catalog;
import ctd.controller.exception.ControllerException;
import ctd.util.converter.ConversionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class MenuController {
	
	/**
	 * Each top-level node is tried in set order and the first match wins. A wildcard top node
	 * whose ref occurs in id returns id unchanged; otherwise its subtree is searched. With no role
	 * or no match, id itself is returned.
	 */
	public static String lookupNodeMapping(String id) {
		Role role = UserRoleToken.getCurrent().getRole();
		if(role != null) {
			Set<MenuNode> nodes = role.menuNodes();
			for(MenuNode app : nodes) {
				//对于通配符mapping的 module需要特殊处理.
				if(app.containOthersOrEmpty())
					if(id.contains(app.getRef()))
						return id;
				String tmp = childsMapping(id, app.getItems());
				if(tmp != null)
					return tmp;
			}
		}
		return id;
	}
	
	/**
	 * Depth-first search in insertion order. An exact ref match gives the node's full id, so a ref
	 * of "sys/users" under full id "root/m1" maps to "root/m1". A wildcard node rewrites id
	 * instead: ref "sys" with full id "a/b" turns "sys/x" into "a/b/x", and String.replace swaps
	 * every occurrence of the ref. Returns null when nothing in the subtree matches.
	 */
	private static String childsMapping(String id, Collection<MenuNode> nodes) {
		for(MenuNode n : nodes) {
			if(n.getRef().equals(id))
				return n.getFullId();
			//对于通配符的情况单独处理
			if(n.containOthersOrEmpty())
				if(id.contains(n.getRef()))
					return id.replace(n.getRef(), n.getFullId());
			String tmp = childsMapping(id, n.getItems());
			if(tmp != null)
				return tmp;
		}
		return null;
	}
           
	public static MenuNode initMenuApp(Element root) {
		return load(root);
	}

	
	/**
	 * Throws IllegalStateException for a null root, and for any conversion failure, naming the
	 * root's id attribute.
	 */
	public static MenuNode load(Element root) {
		if (root == null) {
			throw new IllegalStateException("root element missing.");
		}
		try {	
			MenuNode app = (MenuNode) ConversionUtils.convert(root, MenuNode.class);
			app.setTagName(root.getName());
			parseChilds(app, root);
			return app;
		} catch (Exception e) {
			throw new IllegalStateException("MenuNode["
                    + root.attributeValue("id") + "] init unknow error:" +e.getMessage());
		}
	}
	
	/**
	 * Children are appended in a fixed order: all catalog elements, then module elements, then
	 * others elements, whatever their order in the XML. Only catalogs and modules recurse;
	 * "others" nodes stay leaves. A repeated id replaces the earlier sibling in the map.
	 */
	private static void parseChilds(MenuNode appNode, Element el) {
		List<Element> children = el.elements("catalog");
		for(Element catEl : children) {
			MenuNode category = (MenuNode)ConversionUtils.convert(catEl, MenuNode.class);
			category.setTagName(catEl.getName());
			appNode.appendChild(category);
			parseChilds(category, catEl);
		}
		children = el.elements("module");
		for(Element modEl : children) {
			MenuNode mod = (MenuNode)ConversionUtils.convert(modEl, MenuNode.class);
			mod.setTagName(modEl.getName());
			appNode.appendChild(mod);
			parseChilds(mod, modEl);
		}
		children = el.elements("others");
		for(Element othersEl : children) {
			MenuNode other = (MenuNode)ConversionUtils.convert(othersEl, MenuNode.class);
			other.setTagName(othersEl.getName());
			appNode.appendChild(other);
		}
	}
	
	/**
	 * With no role the list is empty. A role with an empty menu set gets every installed app,
	 * fetched from ApplicationController. Otherwise each childless top menu node is skipped, as is
	 * any whose application cannot be resolved. A wildcard node keeps its application's full
	 * subtree.
	 */
	public static List<Application> authorizedApps(Set<String> installedApps) throws ControllerException  {
		List<Application> apps = new ArrayList<Application>();
		Role role = UserRoleToken.getCurrent().getRole();
		if(role != null) {
			Set<MenuNode> nodes = role.menuNodes();
			if(nodes.size() == 0) {
				for(String appId : installedApps) {
					apps.add(ApplicationController.instance().get(appId));
				}
			}
			else {
				for(MenuNode n : nodes) {
					if(n.getItems().size() == 0)
						continue;
					Application app = (Application)findApplicationNode(n, role.getlastModify());
					if(app == null) {
						continue;
					}
					if(n.hasName())
						app.setName(n.getName());
					if(!n.containOthersOrEmpty())
						parseChilds(app, n);
					apps.add(app);
				}
			}
			
		}
		
		return apps;
	}
	
	/**
	 * Empties the copied node and rebuilds its children from the menu items only, renaming them
	 * where the menu gives a name. Items whose ref does not resolve are left out.
	 */
	private static void parseChilds(ApplicationNode appNode, MenuNode menu) throws ControllerException {
		appNode.clearItems();
		Collection<MenuNode> items = menu.getItems();
		for(MenuNode n : items) {
			ApplicationNode node = findApplicationNode(n, 0);
			if(node == null)
				continue;
			if(n.hasName())
				node.setName(n.getName());
			appNode.appendChild(node);
			if(!n.containOthersOrEmpty())
				parseChilds(node, n);
		}
	}
	
	/**
	 * The ref is split on "/"; the first segment is the application id, so "hr/staff/list" looks
	 * up app "hr", then child "staff", then "list". If the lookup throws, a bare Application is
	 * made with the menu node's id and lastModi.
	 */
	private static ApplicationNode findApplicationNode(MenuNode mn, long lastModi) throws ControllerException {
		ApplicationNode node = null;
		String id = mn.getRef();
		String[] nodes = id.split("/");
		try {
			node = ApplicationController.instance().get(nodes[0]);
		} catch(Exception e) {
			if(node == null) {
				//application can set default
				node = new Application();
				node.setId(mn.getId());
				((Application)node).setLastModify(lastModi);
			}
		}
		for(int i=1;i<nodes.length;i++) {
			node = node.getChild(nodes[i]);
			// A missing segment yields null, except for a catalog menu node, which gets an empty
			// Catalog carrying the menu node's id.
			if(node == null) {
				if("catalog".equals(mn.getTagName())) {
					node = new Catalog(null);
					node.setId(mn.getId());
				}
				break;
			}
		}
		if(node == null)
			return null;
		return node.copy();
	}
	
	/**
	 * Resolves a full id path such as "app/cat/mod". A missing application gives a 404
	 * ControllerException, while a missing deeper segment gives null.
	 */
	private static ApplicationNode findApplicationNode(String id) throws ControllerException {
		String[] nodes = id.split("/");
		if (nodes.length >= 1) {     
	        Application app = ApplicationController.instance().get(nodes[0]);
	        if(app == null)
	        	throw new ControllerException(404,
	        			"App[" + nodes[0] +"] not exist");
	        ApplicationNode node = app;
	        for (int i = 1; i < nodes.length; i++) {
	            node = node.getChild(nodes[i]);
	            if(node == null)
	            	break;
	        }
	        if(node == null)
	        	return null;
	        return node.copy();
        }
        else
            //非法的情况
            throw new ControllerException(404, "module fullId[" + id + "] length error");
	}

}
