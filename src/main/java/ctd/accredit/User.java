/*
 * Holds one user account built from a user definition document: name, password, roles per
 * management unit, one UserRoleToken per kept role, and string properties read from "p" elements.
 * setDefineDoc must run after construction; it keeps only the role named after "=" in the id, when
 * one is given, and cuts the id down to the uid. authorize unites the results of every role, and
 * get joins values from roles, management units or role aliases with commas.
 */
package ctd.accredit;

import ctd.account.UserRoleToken;
import ctd.accredit.result.AuthorizeResult;
import ctd.config.DocConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class User extends DocConfig implements Serializable{

	private static final long serialVersionUID = 1L;

	final private static Logger logger = LoggerFactory.getLogger(User.class);

	private String name;
	private String password;
	private List<Role> roles;
	private List<UserRoleToken> tokens = new ArrayList<UserRoleToken>();
	
	private HashMap<String,String> props = new HashMap<String,String>();
	 
	
	/**
	 * The id may be a composite such as "u1=u01@admin"; it stays as given until setDefineDoc
	 * shortens it.
	 */
	public User(String id){
		this.id = id;
		roles = new ArrayList<Role>();
	}
	
	public String getName(){
		return name;
	}
	
	public boolean hasProperty(String name){
		return props.containsKey(name);
	}
	
    public void setProperty(String name,String value){
		props.put(name, value);
	}	
	
	@Override
	public String getProperty(String name){
		return props.get(name);
	}
	
	public List<Role> getRoles(){
		return roles;
	}
	
	@Override
	public void setDefineDoc(Document doc) {
		if (doc == null) {
			logger.error("init failed,can't init user[" + this.id + "]");
			return;
		}
		Element define=doc.getRootElement();
		
		if(define==null){
			return;
		}
		
		// The filter is read before the id is rewritten: "u1=u01@admin" gives sr "u01@admin" and
		// id "u1", while plain "u1" gives an empty sr, so every role is kept.
		String sr = UserFormat.getManageRole(this.id);
		this.id=UserFormat.getUid(this.id);

		super.setDefineDoc(doc);
		
		
		Element re = define.element("roles");
		
		// The document must contain a roles element.
		List<Element> els = re.elements("role");
		for(Element el:els){
			String rid = el.attributeValue("id");
			String unit = el.attributeValue("unit");
			String id = UserFormat.convertToManageRole(unit, rid);
			//对已获得的管理单元权进行过过滤
			if(StringUtils.isEmpty(sr) || sr.equals(id)){
				Role r = Organization.instance().getRole(id);
				if(r!=null){
					this.roles.add(r);
					// Without a urt attribute the token id is its position, so the first kept
					// token gets 1 and the next 2; a non-numeric urt throws NumberFormatException.
					tokens.add(createToken(Integer.parseInt(el.attributeValue("urt", String.valueOf(tokens.size() + 1))), rid, unit, el.attributeValue("domain")));
				}
				// Role-level properties are merged even when the organization has no such role,
				// and a later role overwrites a same-named property.
				this.setProperty(el);	
			}
		}
		password = define.attributeValue("password","");
		name = define.attributeValue("name", "");
		
		// These properties are applied after the role-level ones, so they win on a shared name.
		Element pr = (Element)define.element("proptities");
		if(pr == null){
			return;
		}
		this.setProperty(pr);
	}
	
	/**
	 * 账户角色:用户的每个角色(所在管理单元、应用域)一个,标识为其SYS_UserProp记录的标识(定义文件中的用户为其序号,自1起);
	 * 机构为管理单元所在的顶层单元
	 */
	private UserRoleToken createToken(int n, String rid, String unit, String domain) {
		UserRoleToken t = new UserRoleToken();
		t.setId(n);
		t.setUserId(this.id);
		t.setRoleId(rid);
		t.setManageUnitId(unit);
		t.setDomain(domain);
		// Climbs the parent chain to the topmost unit; when the unit is unknown, the organ id
		// falls back to the unit id itself.
		ManageUnit top = Organization.instance().getUnit(unit);
		while (top != null && top.getParent() != null) {
			top = top.getParent();
		}
		t.setOrganId(top == null ? unit : top.getId());
		t.setLogoff("0");
		return t;
	}

	public Collection<UserRoleToken> getUserRoleTokens() {
		return tokens;
	}

	public UserRoleToken getUserRoleToken(int urt) {
		for (UserRoleToken t : tokens) {
			// Linear scan; if two tokens share an id, the first one is returned.
			if (t.getId() == urt) {
				return t;
			}
		}
		return null;
	}

	/**
	 * 某应用域的账户角色
	 */
	public Collection<UserRoleToken> filterUserRoleTokens(String domain) {
		List<UserRoleToken> ls = new ArrayList<UserRoleToken>();
		for (UserRoleToken t : tokens) {
			// domain must be non-null; tokens without a domain never match.
			if (domain.equals(t.getDomain())) {
				ls.add(t);
			}
		}
		return ls;
	}

	public void setProperty(Element parent){
		@SuppressWarnings("unchecked")
		List<Element> ps = parent.elements("p");
		Iterator<Element> it = ps.iterator();
		while(it.hasNext()){
			Element el = it.next();
			// A later "p" with the same name replaces an earlier one.
			props.put(el.attributeValue("name"), el.getText());
		}
	}
	
	
	public boolean validatePassword(String psw) {
		// password defaults to "" when the attribute is absent, so a null argument gives false.
		return (password.equals(psw));
	}
	
	public String getPassword(){
		return password;
	}
	
	/**
	 * Unites the authorization results of all roles of this user.
	 */
	public AuthorizeResult authorize(String name, String id) {
		AuthorizeResult r1 = null;
		Iterator<Role> itr = roles.iterator();
		while (itr.hasNext()) {
			Role role = itr.next();
			// A single null role makes the whole result null; a user with no roles also gets null.
			if(role==null){
				return null;
			}
			AuthorizeResult r2 = role.authorize(name, id);
			if (r1 == null) {
				r1 =  r2;
			} else {
				r1 = r1.unite(r2);
			}
		}
		return r1;
	}	
	
	public HashMap<String,Object> data(){
		HashMap<String,Object> h = new HashMap<String,Object>();
		h.put("uid", this.id);
		h.put("name", this.getName());
		List<HashMap<String,String>> rs = new ArrayList<HashMap<String,String>>();
		for(Role role:roles){
			HashMap<String,String> r = new HashMap<String,String>();
			r.put("id", role.getRoleId());
			r.put("name", role.getRoleName());
			rs.add(r);
		}
		h.put("role", rs);
		return h;
	}
	@SuppressWarnings("unchecked")
	public String get(String param){
		StringBuffer sb = new StringBuffer();
		// Only "prefix.prop" forms are handled; a param without a dot returns "".
		int p = param.indexOf(".");
		if(p>-1){
			String prefix = param.substring(0,p);
			String prop = param.substring(p+1);
			if("manageUnit".equals(prefix)){
				for(Role r:roles){
					ManageUnit manageUnit = r.getManageUnit();
					if(manageUnit!=null){
						HashMap<String,Object> h = manageUnit.data();
						if(h.containsKey(prop)){
							// Every value is prefixed with a comma that is dropped at the end, so
							// units with values "A" and "B" give "A,B".
							sb.append(",").append(h.get(prop));
						}
					}
				}
			    
			}else if("aliesRole".equals(prefix)){
				for(Role r:roles){
					RoleAlias ra = r.getRoleAlias();
					if(ra!=null){
						HashMap<String,Object> h = ra.data();
						if(h.containsKey(prop)){
							sb.append(",").append(h.get(prop));
						}
					}	
				}
			    
			}else if("role".equals(prefix)){

				for(Role r:roles){
					if(r.hasProperty(prop)){
						sb.append(",").append(r.getProperty(prop));
					}
					// The id and the name are appended in addition to any role property of the
					// same name.
					if("id".equals(prop)){
						sb.append(",").append(r.getId());
					}
					if("name".equals(prop)){
						sb.append(",").append(r.getRoleName());
					}
				}
                // Falls back to the user's own property only when no role gave a value.
                if(sb.length() == 0){
                	sb.append(",").append(this.getProperty(prop));
                }
			}

			if(sb.length()>0){
				return sb.substring(1).toString();
			}
		}
		return "";
	}
	
}
