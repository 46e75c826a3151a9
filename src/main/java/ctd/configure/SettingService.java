/*
 * Serves a multi-application entry page through three "op" commands. It lists enabled active
 * domains other than the current one, lists the logged-in user's roles within a chosen domain, and
 * returns login data plus an entry URL for a domain. execute dispatches on op and answers 401 when
 * op is missing. Results go into res as x-response-code, x-response-msg and an optional body.
 * index must be set through setIndex before loadDomainInfo builds URLs.
 */
package ctd.configure;

import ctd.accredit.RolesController;
import ctd.accredit.User;
import ctd.accredit.UserFormat;
import ctd.accredit.UsersController;
import ctd.domain.DomainBean;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.util.DomainUtil;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 多应用映射逻辑
 *
 */
public class SettingService implements Service{
	
	public static final String UID = "uid";		//用户唯一标志
	public static final String PASSWORD = "psw";//登陆密码
	public static final String URL = "url";		//返回需要跳转的应用url
	
	/**
	 * Page path appended to a domain's base URL in loadDomainInfo.
	 */
	private String index;	//默认跳转页面

	
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,Context ctx) throws ServiceException {
		String cmd = (String) req.get("op");
		if (StringUtils.isEmpty(cmd)) {			
			int code=401;
			String msg="op missing";
			res.put("x-response-code", code);
			res.put("x-response-msg", msg);
			return;
		}
		// The checks are independent ifs, but an op matches at most one of them. An unknown op
		// returns with res left untouched.
		if ("loadApp".equals(cmd)) {
			loadApp(req,res,ctx);
		}
		if ("loadRoles".equals(cmd)) {
			loadRoles(req,res,ctx);
		}
		if ("loadDomainInfo".equals(cmd)) {
			loadDomainInfo(req,res,ctx);
		}
	}


	protected void loadApp(Map<String, Object> req, Map<String, Object> res,
			Context ctx)  throws ServiceException {
		List<Map<String,Object>> ls = new ArrayList<Map<String,Object>>();
		Map<String, DomainBean> m = DomainUtil.getAllDomains();		
		CopyOnWriteArraySet<String> active = DomainUtil.getActiveDomains();
		for(String domain:active) {
			// The current domain is skipped, as is any active domain with no registered bean. Only
			// beans with status "1" are listed, in the active set's iteration order.
			if(DomainUtil.isCurrentDomain(domain) || !m.containsKey(domain))
				continue;
			String text = m.get(domain).getDomainName();
			String status = m.get(domain).getStatus();
			if("1".equals(status)){
				HashMap<String,Object> rec = new HashMap<String,Object>();
				rec.put("id", domain);
				rec.put("title", text);
				rec.put("iconCls", "display");
				ls.add(rec);
			}
		 }		
		 setCode(res,200,"success",ls);
	}


	

	@SuppressWarnings("unchecked")
	protected void loadRoles(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		 List<Map<String,Object>> ls = new ArrayList<Map<String,Object>>();
		 String domain = (String)req.get("domain");
		 if(StringUtils.isEmpty(domain)) {
			 int code=601;
			 String msg="domain missing";
			 res.put("x-response-code", code);
			 res.put("x-response-msg", msg);
			 return;
		 }
		 User user = (User) ctx.get("user.instance");
		 // The logged-in user's id is qualified with the target domain to find that domain's copy
		 // of the user. If none exists, 406 is returned.
		 String uid = DomainUtil.getIdWithDomain(user.getId(), domain);
		 
		 Document doc = UsersController.instance().getUserDoc(uid);
		 if(doc == null){
			 res.put("x-response-code", 406);
			 res.put("x-response-msg", "user not found");
			 return;
		 }
		 Element root = doc.getRootElement();
		 // Each roles/role element of the user document becomes one tree entry.
		 List<Element> roles = (List) root.selectNodes("roles/role");
		 for(Element rel:roles) {
			 HashMap<String,Object> rec = new HashMap<String,Object>();
			 String name = "" ;
			 String rid = rel.attributeValue("id");
			 Document roleDoc = RolesController.instance().getConfigDoc(DomainUtil.getIdWithDomain(rid, domain));
			 if(roleDoc != null) {
				 Element roleRoot = roleDoc.getRootElement();
				 // The title is the role document's name attribute, falling back to the role id.
				 // It stays empty when no role document exists.
				 name = roleRoot.attributeValue("name",rid);
			 } 
			 String unit = rel.attributeValue("unit");
			 // The entry id combines the role's unit attribute and role id via UserFormat.
			 rec.put("id", UserFormat.convertToManageRole(unit, rid));
			 rec.put("title", name);
			 rec.put("iconCls", "role");
			 ls.add(rec);
		 }
		 setCode(res,200,"success",ls);
		 
	}
	
	protected void loadDomainInfo(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		User user = (User) ctx.get("user.instance");
		String domain = (String) req.get("domain");
		if(StringUtils.isEmpty(domain)) {
			 int code=601;
			 String msg="domain missing";
			 res.put("x-response-code", code);
			 res.put("x-response-msg", msg);
			 return;
		}
		HashMap<String,Object> rec = new HashMap<String,Object>();
		Map<String, DomainBean> ds = DomainUtil.getAllDomains();
		// An unknown domain leaves rec empty, so the reply is 200 with no body.
		if(ds.containsKey(domain)) {
			DomainBean bean = ds.get(domain);
			rec.put("uid",user.getId());
			rec.put("psw", user.getPassword());
			String url = bean.getDomainUrl();
			if(!StringUtils.isEmpty(url)) {
				if(!url.startsWith("http")){
					url = "http://"+url;
				}
				String ch = url.substring(url.length()-1);
				if("/".equals(ch)) {
					url = url + index;
				}else {
					url = url + "/" + index;
				}				
				rec.put("url", url);
			}
		}		
		setCode(res,200,"success",rec.size()>0?rec:null);
	}
	
	/**
	 * The body key is written only for non-null bodies, so callers passing null get just the code
	 * and message.
	 */
	protected void setCode(Map<String, Object> res, int code, String msg, Object body) {
		res.put("x-response-code", code);
		res.put("x-response-msg", msg);
		if(body != null){
			res.put("body", body);
		}
	}

	public void setIndex(String index) {
		this.index = index;
	}

}
