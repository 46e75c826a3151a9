/*
 * Serves configuration commands that create, update, remove and read item elements in XML
 * dictionary documents, choosing the handler from the request's cmd value. Each edit resolves the
 * body's dicId against the request domain and changes the dom4j document that Dictionaries
 * returns. It then writes that document back to the dictionary's config file and calls reload,
 * which reloads the affected dictionaries and the organization tree. Results go into res as
 * x-response-code and x-response-msg, with 200 for success and separate codes for a missing body,
 * a missing id, a failed lookup or a conflict. Every key placed into an XPath query is quoted
 * through xpathLiteral.
 */
package ctd.configure;

import ctd.accredit.Organization;
import ctd.accredit.UsersController;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.Dictionaries;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.util.AppContextHolder;
import ctd.util.DomainUtil;
import ctd.util.PyConverter;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;

public class ManageUnitConfig implements Service{
	/**
	 * These body keys are either written explicitly (key, text, pyCode) or never stored as item
	 * attributes; every other body key except props is copied onto the item as an attribute.
	 */
	private static final String[] pk = {"key","text","parentKey","parentText","dicId","pyCode"};
	/**
	 * doChangeGridList searches these dictionaries in this order; a key found in officeType
	 * selects the office schema, and otherwise the organization schema stays.
	 */
	private static final String[] dicType = {"organizType","officeType"};//机构管理单元类型
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		// An unrecognised non-empty cmd returns without writing any response code or message.
		String cmd = (String)req.get("cmd");
		if(StringUtils.isEmpty(cmd)){
			res.put("x-response-code",401);
			res.put("x-response-msg","OPMissing");
			return;
		}
		if(cmd.equals("createItem")){
			doNewItem(req,res,ctx);
			return;
		}
		if(cmd.equals("updateItem")){
			doSaveItem(req,res,ctx);
			return;
		}
		if(cmd.equals("removeItem")){
			doRemoveItem(req,res,ctx);
			return;
		}
		if(cmd.equals("loadData")){
			doLoadData(req,res,ctx);
			return;
		}
		if(cmd.equals("changeType")){
			doChangeGridList(req,res,ctx);
			return;
		}

	}
	
	/**
	 * Adds an item under the root, or under the item whose key is parentKey. It answers 406 when
	 * an item already carries the same ref, when the key is already used anywhere in the document,
	 * or when parentKey names no item.
	 */
	public void doNewItem(Map<String, Object> req, Map<String, Object> res,
			Context ctx){
		@SuppressWarnings("unchecked")
		HashMap<String,Object> data = (HashMap<String,Object>)req.get("body");
		String msg = "Success";
		int code = 200;
		if(data == null){
			code = 402;
			msg = "NoData";
		}else{
			String dicId = (String)data.get("dicId");
			if(StringUtils.isEmpty(dicId)){
				code = 403;
				msg = "IdMissing";
			}else{
				msg = "Created";
				String domain = (String)req.get("domain");
				// The id is qualified with the request domain, so the same dicId maps to a
				// separate document for each domain.
				dicId  = DomainUtil.getIdWithDomain(dicId, domain);
				Document dicDoc = Dictionaries.instance()
						.getConfigDoc(dicId);
				if(dicDoc!=null){
					String ref = (String) data.get("ref");
					if (!StringUtils.isEmpty(ref)) {
						// The ref must be unique across the whole document; this early return
						// skips both the save and the reload.
						Element rf = (Element) dicDoc.selectSingleNode("//item[@ref="+xpathLiteral(ref)+"]");
						if(rf != null) {
							code = 406;
							msg = "相关部门已存在,请选择其他部门" ;
							res.put("x-response-code",code);
							res.put("x-response-msg",msg);
							return ;
						}
					}
					String parentKey = (String)data.get("parentKey");
					Element parent = null;
					Element find = null ;
					String key = (String)data.get("key");
					if(StringUtils.isEmpty(parentKey)){
						parent = dicDoc.getRootElement();
					}else{
						parent = (Element)dicDoc.selectSingleNode("//item[@key="+xpathLiteral(parentKey)+"]");
					}
					// The search covers the whole document, not just the chosen parent, so keys
					// stay unique across all levels; a null key is quoted by xpathLiteral as the
					// text null.
					find = (Element)dicDoc.selectSingleNode("//item[@key="+xpathLiteral(key)+"]");
					
					if(parent != null && find == null){
						String text = (String)data.get("text");
						Element item = parent.addElement("item").addAttribute("key", key).addAttribute("text",text)
								.addAttribute("pyCode", PyConverter.getFirstLetter(text));
						for(String k : data.keySet()){
							if(Arrays.asList(pk).contains(k) || "props".equals(k))continue;
							// Each remaining body value is cast to String, so a non-string value
							// under any key other than props fails here with ClassCastException.
							item.addAttribute(k, (String)data.get(k));
						}
						String filename = Dictionaries.instance().getConfigFilename(dicId);
						// The document is saved to the dictionary's config file first; reload is
						// called only after the save.
						XMLHelper.putDocument(new File(filename),dicDoc);
						if("manageUnit".equals(DomainUtil.getId(dicId))){
							List<Element> list = (List) dicDoc.getRootElement().selectNodes("//item");
							// The expression //item matches every item in the document, so a size
							// of one means the item just added is the only one, as for the first
							// unit created in an empty manageUnit dictionary.
							if(list.size()==1){//如果是添加的第一个根节点，将当前用户的机构管理单元设置为该节点
								try {
									updateUser(key,domain,ctx);
								} catch (DataAccessException e) {
									// The new item stays saved even when the user update fails;
									// only the response code reports the failure.
									code =409;
									msg="Modify UnitId Failed";
								}
							}
							// The init message replaces Created or the 409 message, while code
							// keeps whatever value it already has.
							if(Organization.instance().isEmpty()){//如果该机构下还没有用户，则初始化用户节点
								UsersController.instance().reset();
								msg = "init";
							}
						}
						reload(dicId,domain);
					}else{
						code = 406;
						msg = "该机构类型已添加";
					}
				}else{
					code = 405;
					msg = "DicLookupFailed";
				}
			}
		}
		res.put("x-response-code",code);
		res.put("x-response-msg",msg);
	}


	/**
	 * Rewrites the item whose key matches. All its attributes are removed and rebuilt from the
	 * body, so any attribute not sent again is lost, and the key itself cannot change because it
	 * is the lookup value.
	 */
	public void doSaveItem(Map<String, Object> req, Map<String, Object> res,
			Context ctx){
		@SuppressWarnings("unchecked")
		HashMap<String,Object> data = (HashMap<String,Object>)req.get("body");
		String msg = "" ;
		int code = 200;
		if(data == null){
			code = 402;
			msg = "NoData";
		}else{
			String dicId = (String)data.get("dicId");
			if(StringUtils.isEmpty(dicId)){
				code = 403;
				msg = "IdMissing";
			}else{
				msg = "Update";
				String domain = (String)req.get("domain");
				dicId  = DomainUtil.getIdWithDomain(dicId, domain);
				Document dicDoc = Dictionaries.instance()
						.getConfigDoc(dicId);
				if(dicDoc!=null){
					String key = (String)data.get("key");
					Element item = (Element)dicDoc.selectSingleNode("//item[@key="+ xpathLiteral(key) + "]");
					if(item != null){
						String text = (String)data.get("text");
						@SuppressWarnings("unchecked")
						List<HashMap<String, Object>> props = (List<HashMap<String, Object>>) data
								.get("props");

						// Every existing attribute is removed through the iterator before the new
						// set is added.
						Iterator<Attribute> it = item.attributeIterator();
						while(it.hasNext()){					 
							@SuppressWarnings("unused")
							Attribute attr = (Attribute) it.next();							 
							it.remove();
						}
						item.addAttribute("key", key).addAttribute("text",
								text)
								.addAttribute("pyCode",PyConverter.getFirstLetter(text));
						for(String k : data.keySet()){
							if(Arrays.asList(pk).contains(k) || "props".equals(k))continue;
							item.addAttribute(k, (String)data.get(k));
						}
						String filename = Dictionaries.instance().getConfigFilename(dicId);
						XMLHelper.putDocument(new File(filename),dicDoc);
						reload(dicId,domain);
						//机构名发生变化时，更新机构下用户的机构名称
						UsersController.instance().reload(key);
					}else{
						code = 406;
						msg = "ItemNotFound";
					}
				}else{
					code = 405;
					msg = "DicLookupFailed";
				}
			}
		}
		res.put("x-response-code",code);
		res.put("x-response-msg",msg);
	}
	
	
	/**
	 * Deletes an item, and because the whole element is removed, every item nested under it goes
	 * too. The delete is refused with 601 when any SYS_UserProp row in the domain has this key as
	 * its manaUnitId.
	 */
	public void doRemoveItem(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException{
		@SuppressWarnings("unchecked")
		HashMap<String,Object> data = (HashMap<String,Object>)req.get("body");
		String msg = "" ;
		int code = 200;
		if(data == null){
			code = 402;
			msg = "NoData";
		}else{
			String dicId = (String)data.get("dicId");
			if(StringUtils.isEmpty(dicId)){
				code = 403;
				msg = "IdMissing";
			}else{
				String domain = (String)req.get("domain");
				dicId = DomainUtil.getIdWithDomain(dicId, domain);
				Document dicDoc = Dictionaries.instance()
						.getConfigDoc(dicId);
				if(dicDoc!=null){
					String key = (String)data.get("key");
					//判断该组织架构是否已经被关联到用户上
					Map<String,Object> m = new HashMap<String, Object>();
					m.put("domain", domain);
					m.put("manaUnitId", key);
					// Users are counted for the request's domain before the item is looked up.
					long totalCount = TotalCountUtil.getTotalCount("SYS_UserProp", m);
					if(totalCount>0){
						code = 601;
						msg = "组织架构已经关联用户，不能删除";
						res.put("x-response-code",code);
						res.put("x-response-msg",msg);
						return ;
					}
					//判断结束
					Element item = (Element)dicDoc.selectSingleNode("//item[@key="+ xpathLiteral(key) + "]");
					if(item != null){
						item.getParent().remove(item);
						String filename = Dictionaries.instance().getConfigFilename(dicId);
						XMLHelper.putDocument(new File(filename),dicDoc);
						reload(dicId,domain);
					}else{
						code = 406;
						msg = "ItemNotFound";
					}
				}else{
					code = 405;
					msg = "DicLookupFailed";
				}
			}
		}
		res.put("x-response-code",code);
		res.put("x-response-msg",msg);
	}
	
	/**
	 * 单个机构信息的加载
	 * @param req
	 * @param res
	 * @param ctx
	 */
	public void doLoadData(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		// Returns the item's attributes as a flat map with trimmed names and values; a missing
		// dictionary and a missing item both yield 406 ItemNotFound.
		@SuppressWarnings("unchecked")
		HashMap<String,Object> data = (HashMap<String,Object>)req.get("body");
		String msg = "" ;
		int code = 200;
		if(data == null){
			code = 402;
			msg = "NoData";
		}else{
			String dicId = (String)data.get("dicId");
			if(StringUtils.isEmpty(dicId)){
				code = 403;
				msg = "IdMissing";
			}else{
				String domain = (String)req.get("domain");
				dicId = DomainUtil.getIdWithDomain(dicId, domain);
				Document dicDoc = Dictionaries.instance().getConfigDoc(dicId);
				HashMap<String,Object> rec = new HashMap<String,Object>();
				if(dicDoc!=null){
					String key = (String)data.get("key");
					Element item = (Element)dicDoc.selectSingleNode("//item[@key="+ xpathLiteral(key) + "]");
					if(item != null){
						Iterator<Attribute> it = item.attributeIterator();
						while(it.hasNext()){
							Attribute attr = it.next();
							String k = attr.getName().trim();
							String v = attr.getText().trim();
							// A type attribute becomes a key/text map, with the text looked up in
							// unitType; the dictionary id is domain-qualified only when the domain
							// is not the current one.
							if("type".equals(k)){//组织管理单元需要特殊处理
								HashMap<String,Object> jo = new HashMap<String, Object>();
								String utDic = "unitType";
								if(!DomainUtil.isCurrentDomain(domain)){
									utDic = DomainUtil.getIdWithDomain(utDic, domain);
								}
								String text = Dictionaries.instance().getDic(utDic).getText(v);
								jo.put("key", v);
								jo.put("text", text);
								rec.put(k, jo);
							}else{
								rec.put(k, v);
							}
						}
						res.put("body", rec);
					}else{
						code = 406;
						msg = "ItemNotFound";
					}
				}else{
					code = 406;
					msg = "ItemNotFound";
				}
			}
		}
		res.put("x-response-code",code);
		res.put("x-response-msg",msg);
		
	}
	
	/**
	 * 修改选择机构类型，设置相应列表模型
	 * @param req
	 * @param res
	 * @param ctx
	 */
	protected void doChangeGridList(Map<String, Object> req,
			Map<String, Object> res, Context ctx){
		// pkey is read from the request itself, not from its body; only null is rejected, so an
		// empty string still runs the search.
		String key = (String)req.get("pkey");
		if(key==null){
			res.put("x-response-code",403);
			res.put("x-response-msg","keyMissing");
			return;
		}
		String schema = "SYS_Organization";
		for(String dic : dicType){
			Document doc = Dictionaries.instance()
					.getConfigDoc(dic);
			// These lookups use the plain dictionary ids with no domain, and the first dictionary
			// that holds the key wins.
			Element el = (Element)doc.selectSingleNode("//item[@key="+ xpathLiteral(key) + "]");
			if (el == null) {
				continue;
			}else{
				res.put("key", key);
				if(dic.equals("officeType")){
					schema = "SYS_Office";
				}
				break;
			}
		}
		// When no dictionary holds the key, key is left out of the response and schema stays
		// SYS_Organization, still with code 200.
		res.put("schema", schema);
		res.put("x-response-code",200);
		res.put("x-response-msg","Success");
	}
	
	/**
	 * 重新加载内存中的机构数据字典
	 * 当前域加载数据时，不能加域标签
	 * @param id
	 */
	public static void reload(String id,String domain){
		// In the current domain the plain id is reloaded and the organization tree is rebuilt.
		// Other domains reload domain-qualified ids, and also reload that domain's manageUnit
		// whenever a different dictionary changed.
		if(DomainUtil.isCurrentDomain(domain)){
			Dictionaries.instance().reload(DomainUtil.getId(id));
			Organization.instance().reset();//重新生成组织机构的树
			Dictionaries.instance().reload("positionDic");//重新加载职位字典
		}else{
			Dictionaries.instance().reload(id);
			if(!"manageUnit".equals(DomainUtil.getId(id))){//如果进来的不是依据机构管理单元生成的字典
				String muId = DomainUtil.getIdWithDomain("manageUnit", domain);
				Dictionaries.instance().reload(muId);
			}
			Dictionaries.instance().reload(DomainUtil.getIdWithDomain("positionDic", domain));//重新加载职位字典
		}
	}
	
	/**
	 * 更新用户信息
	 * @param key
	 * @param ctx
	 * @throws DataAccessException 
	 */
	private void updateUser(String key, String domain,Context ctx) throws DataAccessException{
		// Sets the unit for the current user's current role: in the user's XML config when one
		// exists, otherwise in the SYS_UserProp rows that match the user, the domain and the role
		// as jobId.
		String rid = (String) ctx.get("user.roleId");//获取当前登录用户的角色id
		//更新用户机构管理单元为当前选择机构单元
		String uid = (String) ctx.get("user.userId");
		String id = DomainUtil.getIdWithDomain(uid, domain);
		Document doc = UsersController.instance().getConfigDoc(id); 
		if(doc!=null){
			Element define = doc.getRootElement();
			
			@SuppressWarnings("unchecked")
			List<Element> list = (List) define.selectNodes("roles/role[@id=" + xpathLiteral(rid) + "]");
			// Only the first role element with that id is changed.
			list.get(0).addAttribute("unit",key);
			String fileName = UsersController.instance().getConfigFilename(id) ;
			// With no config file name, the change is not written to any file.
			if(!StringUtils.isEmpty(fileName)){
				File file = new File(fileName);
				XMLHelper.putDocument(file, doc);
			}
		}else{
			ApplicationContext wac=AppContextHolder.get();
			SessionFactory sf=(SessionFactory)wac.getBean("mySessionFactory");
			StringBuffer hql= new StringBuffer();
			hql.append("update ").append("SYS_UserProp").append(" set ")
				.append("manaUnitId").append("=?").append(" where ")
				.append("userId").append("=? and ").append("domain").append("=? and ")
				.append("jobId").append("=?");
			
			Session ss=null;
			try{
				// The update runs in its own session and transaction; any failure rolls back and
				// surfaces as a DataAccessException, which doNewItem turns into code 409.
				ss=sf.openSession();
				ss.beginTransaction();
				ss.createQuery(hql.toString())
				.setParameter(0, key)
				.setParameter(1, uid)
				.setParameter(2, domain)
				.setParameter(3, rid)
				.executeUpdate();
				
				ss.getTransaction().commit();
			}catch(Exception e){
				ss.getTransaction().rollback();
				throw new DataAccessException(e.getMessage());
			}finally{
				if(ss!=null && ss.isOpen()){
					ss.close();
				}
			}
		}
	}
	/**
	 * 组织管理单元的数据字典
	 * 
	 * @return Document
	 */
	public Document dic() {
		// The domain comes from the $fromDomain context value, which
		// OrganizTypeService.getDictionary sets for other domains; it defaults to an empty string
		// when absent.
		Object od = ContextUtils.get("$fromDomain");
		String domain = (od!=null)? (String)od : "";
		Document doc = Organization.instance().convertToDictionaryXML(domain);
		return doc;
	}
	
	/**
	 * Builds an XPath string literal for any value: single quotes when it has no apostrophe,
	 * double quotes when it has no double quote, and otherwise a concat of the parts split at each
	 * apostrophe. For example, a'b"c becomes concat('a',"'",'b"c'), and null becomes 'null'.
	 */
	static String xpathLiteral(String value) {
		String s = String.valueOf(value);
		if (s.indexOf('\'') < 0) {
			return "'" + s + "'";
		}
		if (s.indexOf('"') < 0) {
			return "\"" + s + "\"";
		}
		StringBuilder sb = new StringBuilder("concat(");
		// The -1 limit keeps empty trailing parts, so a value that ends in an apostrophe still
		// emits that apostrophe.
		String[] parts = s.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(",\"'\",");
			}
			sb.append('\'').append(parts[i]).append('\'');
		}
		return sb.append(')').toString();
	}
	
}
