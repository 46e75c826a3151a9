/*
 * Holds one organization unit node read from a dom4j item element. It keeps the key, text, type,
 * pyCode and ref attributes, every attribute copied into the inherited properties, the ids of its
 * child units, and the role aliases allowed in the unit keyed by role id. Parent and child links
 * are stored as ids and resolved through the Organization singleton's cache, so they work only
 * after Organization has built the tree. getRole pairs one of this unit's aliases with the role
 * from RolesController.
 */
package ctd.accredit;

import ctd.config.ElementConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 一个节点单位信息
 * 
 */
public class ManageUnit extends ElementConfig {
	private static final long serialVersionUID = 7397862783237001790L;
	private String name;
	private String parentId;
	//机构类型id
	private String type;
	private String pyCode;
	//引用节点id
	private String ref;

	private List<String> subUnits = new ArrayList<String> ();
	private HashMap<String, RoleAlias> roles = new HashMap<String, RoleAlias>();

	@Override
	public void setDefineElement(Element el) {
		this.define = el;

		// A missing key gives an empty id, and a missing text falls back to the id.
		String id = el.attributeValue("key", "");
		this.id = id;
		name = el.attributeValue("text", id);
		type = el.attributeValue("type", "");
		pyCode = el.attributeValue("pyCode", "");
		ref = el.attributeValue("ref", "");
		
		List<Attribute> attrs = el.attributes();
		// Every attribute, including those read above, is also stored as a property, so data()
		// returns them all.
		for (Attribute attr : attrs) {
			this.setProperty(attr.getName(), attr.getText());
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getPyCode() {
		return pyCode;
	}

	public void setPyCode(String pyCode) {
		this.pyCode = pyCode;
	}
	
	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}
	
	public void setParentId(String id) {
		parentId = id;
	}
	
	public ManageUnit getParent(){
		// Null when no parent id was set, as for the top unit, or when the id is not cached.
		return Organization.instance().getUnit(parentId);
	}
	
	public void addSubUnit(String id) {
		subUnits.add(id);
	}
	
	public void addRole(String urid, RoleAlias ur) {
		roles.put(urid, ur);
	}
	
	public RoleAlias getRoleAlias(String roleId) {
		if (roleId!=null&&roles.containsKey(roleId)){
			return roles.get(roleId);
		}
		return null;
	}
	
	public HashMap<String, RoleAlias> getAllRoleAlias() {
		return roles;
	}

	/**
	 * Builds a new list on each call, adding null for any id that the Organization cache lacks.
	 */
	public List<ManageUnit> getSubUnits() {
		List<ManageUnit> ls = new ArrayList<ManageUnit>();
		for (String id : subUnits) {
			ls.add(Organization.instance().getUnit(id));
		}
		return ls;
	}
	
    public Role getRole(String id){
		// The alias is found by the role part of the id, while the role itself is looked up by the
		// full id.
		String rid = UserFormat.getRoleId(id);
		RoleAlias ra = getRoleAlias(rid);
		if (ra!=null){
			Role r = RolesController.instance().getRole(id);
			if (r!=null){
				// Binds this unit and the alias onto the role before returning it; the result is
				// null if the unit lacks the alias or the role is unknown.
				r.setManageUnit(this);
				r.setRoleAlias(ra);
				return r;
			}
		}
		return null;
    }

	public List<Role> getRoles(){
		
		return null;
	}
	
	public HashMap<String, Object> data(){
		HashMap<String, Object> rec = new HashMap<String, Object>();
		// Properties are put after id and name, so a property named id or name overwrites them.
		rec.put("id", this.id);
		rec.put("name", name);
		Iterator<String> it = properties.keySet().iterator();
		while (it.hasNext()){
			String key = it.next();
			Object v = properties.get(key);
			rec.put(key,v);
		}
		return rec;
	}
	
}
