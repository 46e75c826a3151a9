/*
 * Serializable tree node for menu configuration. appendChild sets the child's parent link, which
 * getRef and getFullId follow upward to build slash-joined paths. Tag name "others" marks a
 * wildcard child.
 */
package ctd.app.menu;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

public class MenuNode implements Serializable {

	private static final long serialVersionUID = -6336406265550235104L;

	private String id;
	
	private String name;
	
	private String ref;
	
	private String acType;
	
	private String tagName;
	
	/**
	 * Keyed by child id, with insertion order kept for iteration; a duplicate id replaces the
	 * earlier child.
	 */
	private HashMap<String, MenuNode> items = new LinkedHashMap<String, MenuNode>();
	
	private MenuNode parent;
	
	public void appendChild(MenuNode item) {
		item.setParent(this);
		items.put(item.getId(), item);
	}
	
	public MenuNode getChild(String id) {
		return items.get(id);
	}
	
	public Collection<MenuNode> getItems() {
		return items.values();
	}
	
	public void setParent(MenuNode parent) {
		this.parent = parent;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * An empty ref falls back to the parent's ref plus this id, recursively, so a parent ref of
	 * "app" and id "m" give "app/m".
	 */
	public String getRef() {
		if(StringUtils.isEmpty(ref)) {
			if(parent != null)
				return parent.getRef() + "/" + id;
			return id;
		}
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getAcType() {
		return acType;
	}

	public void setAcType(String acType) {
		this.acType = acType;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	
	/**
	 * True for leaves or when any direct child is tagged "others"; callers treat such nodes as
	 * wildcard matches.
	 */
	public boolean containOthersOrEmpty() {
		if(items.size() == 0)
			return true;
		for(MenuNode n : getItems())
			if(n.isOthers())
				return true;
		return false;
	}
	
	public boolean hasName() {
		if(StringUtils.isEmpty(name))
			return false;
		return true;
	}
	
	public boolean isOthers() {
		return "others".equals(tagName);
	}

	/**
	 * Joins ids from root to this node and ignores refs, so a root "r" with child "c" gives "r/c".
	 */
	public String getFullId() {
		if(parent != null) {
			return parent.getFullId() + "/" + id;
		}
		return id;
	}

}
