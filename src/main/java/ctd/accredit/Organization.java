/*
 * Keeps a single in-memory tree of organization units built from a unit configuration document,
 * with every unit cached by its key, and resolves roles through that tree. setDefineDoc loads the
 * unit-type dictionary and then recursively turns the first item element into ManageUnit objects,
 * giving each unit the role aliases its type lists. getRole splits an id into unit and role parts
 * and asks that unit; when the document has no units, it goes straight to RolesController.
 * convertToDictionaryXML turns the unit tree of this or another domain into a dictionary document
 * in which each unit item also carries one child item per role of its type.
 */
package ctd.accredit;

import ctd.config.SingleConfigController;
import ctd.configure.ConfigDicConstants;
import ctd.dictionary.Dictionaries;
import ctd.util.DomainUtil;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 机构与角色的关系
 * 
 */
public class Organization extends SingleConfigController {

	private static final long serialVersionUID = -5092866351755267572L;

	private ManageUnit topUnit;
	
	/**
	 * Created lazily by instance(); the constructor is private.
	 */
	private static Organization organization = null;
	public static final String UNIT_TYPE = "unitType";
	private boolean isEmpty = false;
	private Element typeDefine = null;
	
	private Organization() {
		super();
		calalog = "unit";
	}

	public static Organization instance() {
		if (organization == null) {
			organization = new Organization();
		}
		return organization;
	}
	
	@Override
	public void setDefineDoc(Document doc)  {
		// A null document keeps the previous tree and cache and marks the controller as non-empty.
		isEmpty = false;
		if (doc == null) return;
		
		defineDoc = doc;
		// Only the first item under the root becomes the top unit; sibling items at that level are
		// not read.
		Element el = (Element)defineDoc.getRootElement().element("item");
		if (el==null){
			isEmpty = true;
			return;
		}
		
		// The type dictionary has to be loaded before conversion, because covertToUnit reads
		// typeDefine for every unit.
		Document typeDoc = Dictionaries.instance().getConfigDoc(UNIT_TYPE);
		if (typeDoc!=null)
			typeDefine = typeDoc.getRootElement();
		
		topUnit = covertToUnit(el);
	}

	private ManageUnit covertToUnit(Element el) {
		String id = el.attributeValue("key", "");
		String type = el.attributeValue("type", "");
		ManageUnit unit = new ManageUnit();
		unit.setDefineElement(el);
		if (typeDefine!=null&&!StringUtils.isEmpty(type)){
			// The unit type selects a dictionary item whose roles attribute lists comma-separated
			// role ids. For example, roles a,b adds aliases a and b when both have role configs.
			Element tel = (Element)typeDefine.selectSingleNode("item[@key='"+type+"']");
			if (tel!=null){
				String roles = tel.attributeValue("roles");
				if (!StringUtils.isEmpty(roles)){
					String[] rs = roles.split(",");
					for(int i=0;i<rs.length;i++){
						String rid = rs[i];
						
						Document rDoc = RolesController.instance().getConfigDoc(rid);
						if (rDoc!=null){
							Element root = rDoc.getRootElement();
							RoleAlias ur = new RoleAlias(root);
							unit.addRole(rid, ur);
						}
					}
				}	
			}
		}
		
		// Children are converted depth-first before this unit is cached, and each child gets this
		// unit's key as its parent id.
		List<Element> subUnits = el.elements("item");
		for (Element se : subUnits) {
			ManageUnit sub = covertToUnit(se);
			unit.addSubUnit(sub.getId());
			sub.setParentId(id);
		}
		
		// Units sharing a key overwrite each other in the cache.
		this.cache.put(id, unit);
		return unit;
	}
	
	public ManageUnit getTopUnit() {
		return topUnit;
	}
	
	public ManageUnit getUnit(String id) {
		if (id!=null&&this.cache.containsKey(id)){
			return (ManageUnit)this.cache.get(id);
		}
		return null;
	}

    public Role getRole(String id){
    	// With no units defined, the role is looked up by its role part alone and the unit part is
    	// ignored.
    	if (isEmpty){
    		String rid = UserFormat.getRoleId(id);;
    		return RolesController.instance().getRole(rid);
    	}
    	String mid = UserFormat.getManageUnitId(id);
    	ManageUnit mu = getUnit(mid);
    	if (mu!=null){
    		return mu.getRole(id);
    	}
    	
    	return null;
    }

	public RoleAlias getManageRoleAlias(String unit, String rid) {
		ManageUnit mu = getUnit(unit);
    	if (mu!=null){
    		return mu.getRoleAlias(rid);
    	}
		return null;
	}

	/**
	 * Applies the element to the alias for that role id in every cached unit that has one.
	 */
	public void updateRoleAlias(String rid, Element el) {
		for (String k : cache.keySet()) {
			ManageUnit mu = (ManageUnit)cache.get(k);
			RoleAlias ra = mu.getRoleAlias(rid);
			if (ra!=null)
				ra.update(el);
		}
	}
	
	public boolean isEmpty() {
		return isEmpty;
	}

	/**
	 * 其他域的机构即该域的机构字典:字典目录/域/manageUnit.xml
	 */
	@Override
	protected String getDomainCtrlFilename(String domain) {
		return Dictionaries.instance().getConfigFilename(ConfigDicConstants.ManageUnit, domain);
	}

	public Document convertToDictionaryXML(String domain){
		Document organDoc = null;
		// The current domain reuses the loaded document, while other domains read their manageUnit
		// file from disk.
		if (DomainUtil.isCurrentDomain(domain)) {
			if (defineDoc==null) return null;
			organDoc = defineDoc;
		}else {
			String filePath = getDomainCtrlFilename(domain);
			File f = new File(filePath);
			organDoc = XMLHelper.getDocument(f);
		}

		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("dic").addAttribute("searchKey", "pyCode");
		Element defineRoot =organDoc.getRootElement();
		createToElement(defineRoot, root,domain);
		return doc;
	}

	public void createToElement(Element oldEl, Element newEl,String domain) {
		// Copies every attribute of each item. It then adds one child item per role of the unit
		// type, keyed unit key@role id (for example 3301@doctor), before recursing, so role items
		// come before sub-unit items.
		List<Element> els = oldEl.elements("item");	
		for(Element it : els) {
			Element el = newEl.addElement("item");
			Iterator<Attribute> i = it.attributeIterator();
			while(i.hasNext()) {
				Attribute att = (Attribute) i.next();
				el.addAttribute(att.getName(), att.getText());
			}
			String type = el.attributeValue("type", "");
			String typeDic=UNIT_TYPE;
			// For another domain, the type dictionary and the role configs are looked up with the
			// domain attached, while the key and the rid attribute keep the bare role id.
			if(!DomainUtil.isCurrentDomain(domain)){
				typeDic = DomainUtil.getIdWithDomain(UNIT_TYPE, domain);
			}
			Document typeDoc = Dictionaries.instance().getConfigDoc(typeDic);
			Element troot = typeDoc == null ? null : typeDoc.getRootElement();
			if (troot!=null&&!StringUtils.isEmpty(type)){
				Element tel = (Element)troot.selectSingleNode("item[@key='"+type+"']");
				if (tel!=null){
					String roles = tel.attributeValue("roles");
					if (!StringUtils.isEmpty(roles)){
						String[] rs = roles.split(",");
						for(int j=0;j<rs.length;j++){
							String rid = rs[j];
							String r = rid;
							if(!DomainUtil.isCurrentDomain(domain)){
								r= DomainUtil.getIdWithDomain(rid, domain);
							}
							Document rDoc = RolesController.instance().getConfigDoc(r);
							if (rDoc!=null){
								Element root = rDoc.getRootElement();
								Element rit = el.addElement("item");
								rit.addAttribute("key",el.attributeValue("key")+"@"+rid);
								rit.addAttribute("text", root.attributeValue("name"));
								rit.addAttribute("limit", "999");
								rit.addAttribute("rid", rid);
								rit.addAttribute("iconCls", "list");
							}
						}
					}	
				}
			}
			createToElement(it,el,domain);
		}
	}

	@Override
	public void reset() {
		// Clears the cached units before the inherited reset.
		this.cache.clear();
		super.reset();
	}
}
