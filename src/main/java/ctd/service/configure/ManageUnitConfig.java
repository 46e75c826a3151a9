/*
 * Handles organization-structure configuration commands and builds dictionary documents from organ
 * XML files. execute picks a handler by the request's "cmd". Handlers read or rewrite ".org" files
 * on the classpath: an organ root element with nested unit elements, plus properties/p and
 * installedApps/app sections. After writing, they reload the affected dictionaries and
 * OrganController, then broadcast updates through WatchHelper. Results go into res as "code",
 * "msg" and usually "body". The dic* methods turn the same files into item trees, enriched with
 * rows from SYS_Organization or SYS_Office read through a Hibernate session.
 */
package ctd.service.configure;

import ctd.account.organ.OrganController;
import ctd.account.role.RoleController;
import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.WatchHelper;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.support.XMLDictionary;
import ctd.domain.DomainBean;
import ctd.domain.DomainUtil;
import ctd.resource.ResourceCenter;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.service.dao.SimpleQuery;
import ctd.service.dao.SimpleSave;
import ctd.util.AppContextHolder;
import ctd.util.FileFinder;
import ctd.util.PyConverter;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Organ ids map to files by turning dots into path separators and adding postfix, so "demo.X1"
 * resolves to "demo/X1.org" on the classpath.
 */
public class ManageUnitConfig extends DBService {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ManageUnitConfig.class);
	
	public static final String postfix = ".org";
	/**
	 * Units whose resolved typeCode equals this value get a generated ref of VIRTUAL + "_" + key,
	 * and their names must be unique among units of this type.
	 */
	public static final String VIRTUAL_TYPE = "P121";
	private static final String VIRTUAL = "vir";
	/**
	 * Dictionary whose item keys are the "type" values sent by the client; each item's "typeCode"
	 * property is what gets stored in the XML.
	 */
	private String unitTypeDic = "platform.reg.dictionary.unitType";
	private String officeDic = "platform.reg.dictionary.officeType";
	/**
	 * Static, so the static reload method can use it; setOrganDic changes it for every instance.
	 */
	private static String organDic = "platform.reg.dictionary.organDic";
	/**
	 * Request keys that are never copied as attributes when saving a unit; key and text are
	 * written separately as id, name and pyCode.
	 */
	private static final String[] pk = {"key", "text", "parentKey", "parentText", "dicId", "pyCode", "organId"};
	
	public ManageUnitConfig() {
		transactionSupport = true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		// A missing cmd answers 401; an unknown cmd returns with res left untouched.
		String cmd = (String) req.get("cmd");
		if (StringUtils.isEmpty(cmd)) {
			res.put("code", 401);
			res.put("msg", "OPMissing");
			return;
		}
		
		if (cmd.equals("createItem")) {
			doNewItem(req, res, ctx);
			return;
		} else if (cmd.equals("updateItem")) {
			doSaveItem(req, res, ctx);
			return;
		} else if (cmd.equals("removeItem")){
			doRemoveItem(req, res, ctx);
			return;
		} else if (cmd.equals("loadData")) {
			doLoadData(req, res, ctx);
			return;
		} else if (cmd.equals("changeType")) {
			doChangeGridList(req, res, ctx);
			return;
		} else if (cmd.equals("queryData")) {
			doQueryData(req, res, ctx);
			return;
		} else if (cmd.equals("queryUnitId")) {
			doQueryUnitId(req, res, ctx);
			return;
		}else if(cmd.equals("loadApps")){
			doLoadApps(req,res,ctx);
			return;
		}else if(cmd.equals("saveApps")){
			doSaveApps(req,res,ctx);
			return;
		}else if(cmd.equals("loadProps")){
			loadProps(req,res,ctx);
			return;
		}else if(cmd.equals("saveProps")){
			saveProps(req,res,ctx);
			return;
		}
	}
	/**
	 * Reads the name/text pairs under properties/p of one organ file into a map. If the domain is
	 * missing, it falls back to the application name and then the config server name. If the body
	 * is missing, the organ id becomes domain + "." + domain, so domain "demo" reads
	 * "demo/demo.org". Any failure, including a missing file, is swallowed, and the reply is 200
	 * with whatever was collected, possibly an empty map.
	 */
	@SuppressWarnings("unchecked")
	public void loadProps(Map<String, Object> req, Map<String, Object> res, Context ctx){
		String domain = (String) req.get("domain");
		if(S.isEmpty(domain)){
			domain = AppContextHolder.getName();
		}
		if(S.isEmpty(domain)){
			domain = AppContextHolder.getConfigServerName();
		}
		String organId =(String) req.get("body");
		if(S.isEmpty(organId)){
			organId = domain + "." + domain;
		}
		String filename = organId;
		Map<String,Object> map = new HashMap<String,Object>();
		if(!S.isEmpty(filename)){
			try {
				String path = filename.replaceAll("\\.", "/")+postfix;
				Resource r = ResourceCenter.load("classpath:", path,
					false);
				Document define = XMLHelper.getDocument(r.getInputStream());
				List<Element> list = (List) define.getRootElement().selectNodes("properties/p");
				for(Element e:list){
					map.put(e.attributeValue("name"), e.getText());
				}
			} catch (Exception e) {
				
			}
		}
		
		res.put("code", 200);
		res.put("msg", "success");
		res.put("body", map);
	}
	/**
	 * Replaces every properties/p entry of one organ file with the "props" list from the body.
	 * Values are written as CDATA. The file is written through r.getFile(), so the classpath
	 * resource must be backed by a real file. A missing file gives 403 naming the path; other
	 * failures are logged and give 500 SaveFailed.
	 */
	@SuppressWarnings("unchecked")
	public void saveProps(Map<String, Object> req, Map<String, Object> res, Context ctx){
		Map<String,Object> rec = (Map<String,Object>) req.get("body");
		List<HashMap<String,Object>> list = (List<HashMap<String,Object>>) rec.get("props");
		int code = 200;
		String msg = "success";
		if (list == null) {
			res.put("code", 403);
			res.put("msg", "NoSaveDataFound");
			return;
		}
		String domain = (String) req.get("domain");
		if(S.isEmpty(domain)){
			domain = AppContextHolder.getName();
		}
		if(S.isEmpty(domain)){
			domain = AppContextHolder.getConfigServerName();
		}
		String organId = (String) rec.get("organId");
		if(S.isEmpty(organId)){
			organId = domain + "." + domain;
		}
		String filename = organId;
		String path = filename.replaceAll("\\.", "/")+postfix;
		try {
			Resource r = ResourceCenter.load("classpath:", path,
					false);
			Document define = XMLHelper.getDocument(r.getInputStream());
			Element root = define.getRootElement();
			// Creates the properties section on first save so the loop below always has a parent.
			Element args = root.element("properties");
			if(args==null)
				args = root.addElement("properties");
			// Existing entries are cleared first, so after saving the file holds exactly the
			// entries sent in the request.
			List<Element> els = args.elements("p");
			for(Element e :els){
				args.remove(e);
			}
			for (HashMap<String,Object> m : list) {
				String id = ((String) m.get("p_key")).trim();
				// A null p_value becomes "" and is then skipped, so sending a blank value removes
				// that property.
				String text = ifNullString(m.get("p_value")).trim();
				if (S.isEmpty(text))
					continue;
				args.addElement("p").addAttribute("name", id).addCDATA(text);
			}
			// The file is written before the reload, so OrganController reads the new content;
			// other nodes are notified afterwards.
			XMLHelper.putDocument(r.getFile(), define);
			OrganController.instance().reload(filename);
			WatchHelper.send("organUpdate", filename, 0);
		} catch (FileNotFoundException e) {
			code = 403;
			msg = "file not found:"+path;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			code = 500;
			msg = "SaveFailed";
		}
		res.put("code", code);
		res.put("msg", msg);
	}
	
	/**
	 * Replaces the installedApps list of an organ file with the comma-separated ids in body "app",
	 * skipping empty entries, so "a,,b" stores a and b. The domain comes only from the request;
	 * with no organId the file is domain + "." + domain. A missing file is first created with an
	 * organ root whose id is the domain. Any exception gives 406 with a message naming domain +
	 * postfix.
	 */
	private void doSaveApps(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		@SuppressWarnings("unchecked")
		Map<String,Object> rec = (Map<String,Object>) req.get("body");
		String applist = (String) rec.get("app");
		String organId = (String) rec.get("organId");
		String domain  = (String) req.get("domain");
		String[] apps = applist.split(",");
		try {
			String path ="";
			if(S.isEmpty(organId)){
				organId = domain+"."+domain;
			}
			String filename=organId;
			path = ResourceCenter.getAbstractClassPath(filename.replaceAll("\\.", "/")+postfix);
			File file = new File(path);
			if (!file.exists()){
				Document doc = XMLHelper.createDocument();
				doc.addElement("organ").addAttribute("id", domain);
				XMLHelper.putDocument(file, doc);
			}
			Document doc = XMLHelper.getDocument(path);
			// The descendant search takes the first installedApps element anywhere in the
			// document, not only a direct child of the root.
			Element installApps = (Element) doc.selectSingleNode("//installedApps");
			if(installApps==null)
				installApps = doc.getRootElement().addElement("installedApps");
			List<Element> els = installApps.elements("app");
			for(Element e :els){
				installApps.remove(e);
			}
			for(String appId:apps){
				if(S.isEmpty(appId))
					continue;
				installApps.addElement("app").addAttribute("id", appId);
			}
			XMLHelper.putDocument(file, doc);
			OrganController.instance().reload(filename);
			WatchHelper.send("organUpdate", filename, 0);
			// The domain's app-list dictionary depends on this file, so it is reloaded and
			// broadcast after the organ itself.
			DictionaryController.instance().reload(domain + ConfigDicConstants.Applist);
			WatchHelper.send("dictionaryUpdate", domain + ConfigDicConstants.Applist, 0);
			res.put("code", 200);
			res.put("msg", "success");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			res.put("code", 406);
			res.put("msg", "组织架构文件[" + domain + postfix + "]不存在");
		}
	}

	/**
	 * Lists the apps installed in an organ file as tree leaves. Each app id is kept only if the
	 * text before its first dot names a known domain. Its display name is read from the root
	 * "name" of "<id path>.app"; for example "crm.sales" needs domain "crm" and loads
	 * "crm/sales.app". A LinkedHashSet keeps file order. Missing files end the scan silently and
	 * other errors are logged; either way the reply is 200 with what was gathered so far.
	 */
	private void doLoadApps(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		String domain = (String) req.get("domain");
		if(S.isEmpty(domain)){
			domain = AppContextHolder.getName();
		}
		if(S.isEmpty(domain)){
			domain = AppContextHolder.getConfigServerName();
		}
		String organId =(String) req.get("body");
		Set<Map<String,Object>> applist = new LinkedHashSet<Map<String,Object>>();
		try{
			if(S.isEmpty(organId))
				organId = domain+"."+domain;
			String filename = organId;
			Resource r = ResourceCenter.load("classpath:", filename.replaceAll("\\.", "/")+postfix,
					false);
			Document doc = XMLHelper.getDocument(r.getInputStream());
			// "//app" matches app elements anywhere in the file, not only inside installedApps.
			List<Element> els = (List) doc.selectNodes("//app");
			Map<String,DomainBean> m = DomainUtil.getAllDomains();
			for(Element el : els) {
				Map<String,Object> apps_app = new HashMap<String,Object>();
				String appId = el.attributeValue("id");
				String domainId = S.substringBefore(appId, ".");
				if(!m.containsKey(domainId)) continue;
				String path = appId.replaceAll("\\.", "/")+".app";
				Resource re = ResourceCenter.load("classpath:", path,
						false);
				Document appDoc = XMLHelper.getDocument(re.getInputStream());
				String name = appDoc.getRootElement().attributeValue("name");
				apps_app.put("id", appId);
				apps_app.put("key", appId);
				apps_app.put("text", name);
				apps_app.put("domainName", m.get(domainId).getDomainName());
				apps_app.put("iconCls", "app");
				apps_app.put("leaf",true);
				applist.add(apps_app);
			}
		}catch(FileNotFoundException e){
			
		}catch(Exception e){
			LOGGER.error(e.getMessage(), e);
		}
		res.put("body",applist);
		res.put("code",200);
		res.put("msg","load app successfully");
	}

	/**
	 * Adds a unit to an organ file, or starts a new organ file when no parent is found. Steps:
	 * load the file, or create one whose root id is the domain. Reject a duplicate ref. Resolve
	 * the type code and enforce unique virtual names. Locate the parent. Reject a key already in
	 * the domain's ManageUnit dictionary. Copy the request values into attributes and write the
	 * file. Any reference fields from SYS_Office are returned in body.
	 */
	@SuppressWarnings("unchecked")
	public void doNewItem(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		HashMap<String, Object> data = (HashMap<String, Object>) req
				.get("body");
		String msg = "Success";
		int code = 200;

		if (data == null) {
			code = 402;
			msg = "NoData";
		} else {
			String dicId = (String) data.get("dicId");
			if (StringUtils.isEmpty(dicId)) {
				code = 403;
				msg = "IdMissing";
			} else {
				msg = "Created";
				String domain = (String) req.get("domain");
				
				String key = (String) data.get("key");
				String organPath = null;
				Document dicDoc = null;
				String filename = (String) data.get("organId");
				try {
					// If the organ file does not exist yet, a fresh document with an organ root is
					// built in memory; it is written only if the rest succeeds.
					organPath = ResourceCenter.getAbstractClassPath(filename.replaceAll("\\.", "/")+postfix);
					File organ = new File(organPath);
					if(!organ.exists()){
						dicDoc = XMLHelper.createDocument();
						dicDoc.addElement("organ").addAttribute("id", domain);
					}else{
						dicDoc = XMLHelper.getDocument(organ);
					}
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}

				if (dicDoc != null) {
					String ref = (String)data.get("ref");
					// For the SYS_Office schema, a ref counts as taken only when an existing unit
					// with it sits under the same organization code as the intended parent (see
					// checkUnique). For other schemas, any element carrying the ref is a conflict.
					if(!StringUtils.isEmpty(ref)){
						Element rf = null;
						String schemaId = (String) req.get("schema");
						if(schemaId.contains("SYS_Office")){
							List<Element> els = (List) dicDoc.selectNodes("//unit[@ref='" + ref + "']");
							for(Element element : els) {
								if(checkUnique(element, dicDoc, data)){
									rf = element;
									break;
								}
							}
						}else{
							rf = (Element) dicDoc.selectSingleNode("//*[@ref='"+ref+"']");
						}
						if(rf != null){
							code = 406;
							msg = "相关部门已存在,请选择其他部门";
							res.put("code", code);
							res.put("msg", msg);
							return;
						}
					}
					
					Map<String,Object> result = new HashMap<String,Object>();
					// The client sends a unitTypeDic item key; the stored type is that item's
					// "typeCode" property.
					String type = (String) DictionaryController.instance()
							.getDic(unitTypeDic)
							.getItem(String.valueOf(data.get("type")))
							.getProperty("typeCode");
					String text = (String) data.get("text");

					// Virtual units have no real ref, so one is derived from the key: key "T01"
					// gives ref "vir_T01". The ref is also echoed in the result body.
					if (ManageUnitConfig.VIRTUAL_TYPE.equals(type)) {
						Element el = (Element) dicDoc
								.selectSingleNode("//*[@type='" + VIRTUAL_TYPE
										+ "' and @name='" + text + "']");
						if (el != null) {
							res.put("code", 406);
							res.put("msg", "已存在同名的[团队(虚拟)]类型的部门");
							return;
						} else {
							data.put("ref", VIRTUAL+"_"+key);
							result.put("ref", VIRTUAL+"_"+key);
						}
						
					}

					String parentKey = (String) data.get("parentKey");
					Element parent = null;
					if (!StringUtils.isEmpty(parentKey)) {
						// The parent may be the organ root or any nested unit, so both element
						// names are tried.
						parent = (Element) dicDoc.selectSingleNode("//organ[@id='"+ parentKey +"']");
						if(parent == null){
							parent = (Element) dicDoc.selectSingleNode("//unit[@id='"+ parentKey +"']");
						}
					}

					Dictionary utDic = DictionaryController
							.instance().getDic(domain + ConfigDicConstants.ManageUnit);
					DictionaryItem find = utDic.getItem(key);
					// The new key must not already exist as an item of the domain's ManageUnit
					// dictionary, which is built from the organ files.
					if (find == null) {
						try {
							Element newEl = null;
							// Without a parent, the document root itself takes the new id and
							// attributes. The old file is deleted and the document is saved as
							// domain/key.org instead, for example "demo/X1.org".
							if(parent == null) {
								newEl = dicDoc.getRootElement();
								new File(organPath).delete();
								organPath = ResourceCenter.getAbstractClassPath(domain + File.separator + key + ".org");
							} else {
								newEl = parent.addElement("unit");
							}
							newEl.addAttribute("id", key)
							.addAttribute("name", text)
							.addAttribute("pyCode",PyConverter.getFirstLetter(text));
							String v=null;
							// Remaining request entries become attributes via String.valueOf, so a
							// null value is stored as "null". "type" is replaced by the resolved
							// typeCode.
							for (String k : data.keySet()) {
								if(Arrays.asList(pk).contains(k)) continue;
								v = String.valueOf(data.get(k));
								if("type".equals(k)){
									newEl.addAttribute(k, type);
									continue;
								}
								newEl.addAttribute(k, v);
							}

							Dictionary officeTypeDic = DictionaryController.instance().get(officeDic);
							// Only office-type units get SYS_Office fields added to the result.
							if(officeTypeDic.keyExist(type)){
								addOfficeProps(newEl, data, result);
							}
							XMLHelper.putDocument(new File(organPath), dicDoc);
							res.put("body", result);
						} catch (Exception e) {
							LOGGER.error(e.getMessage(), e);
							code = 500;
							msg = "SaveFailed";
						}
						// The reload and notification run whether or not the write above
						// succeeded.
						reload(domain);
						WatchHelper.send("organUpdate", filename, 0);
					} else {
						code = 406;
						msg = "该部门编号已存在";
					}
				} else {
					code = 405;
					msg = "DicLookupFailed";
				}
			}
		}
		res.put("code", code);
		res.put("msg", msg);
	}

	/**
	 * Looks up the SYS_Office row for the new unit. The organization code comes from the unit's
	 * ancestors and the office code from the request ref. The row's fields are merged into result,
	 * and any failure is ignored.
	 */
	private void addOfficeProps(Element newEl, HashMap<String, Object> data,
			Map<String, Object> result) {
		try {
			String organizCode = getOrganizCode(newEl,null);
			String officeCode = (String) data.get("ref");
			Map<String,Object> record = getOfficeProps(organizCode,officeCode);
			result.putAll(record);
		} catch (Exception e) {
		}
		
	}

	/**
	 * Returns true when the existing element rf belongs to the same organization code as the
	 * element named by data "parentKey". The caller treats true as "ref already used in this
	 * organization".
	 */
	private boolean checkUnique(Element rf, Document dicDoc,
			HashMap<String, Object> data) {
		String parentKey = (String) data.get("parentKey");
		Element parent = (Element) dicDoc.selectSingleNode("//organ[@id='"+ parentKey +"']");
		if(parent == null){
			parent = (Element) dicDoc.selectSingleNode("//unit[@id='"+ parentKey +"']");
		}
		String oldCode = getOrganizCode(rf,dicDoc);
		String newCode = getOrganizCode(parent,dicDoc);
		if(oldCode.equals(newCode)){
			return true;
		}
		return false;
	}

	/**
	 * Walks up from rf while the current element has a non-empty iconCls, and returns the ref of
	 * the first element without one. For example, a unit with iconCls under an organ with no
	 * iconCls and ref "ORG1" yields "ORG1".
	 */
	private String getOrganizCode(Element rf, Document dicDoc) {
		String icon = rf.attributeValue("iconCls");
		if(!S.isEmpty(icon)){
			return getOrganizCode(rf.getParent(),dicDoc);
		}else{
			return rf.attributeValue("ref");
		}
	}

	/**
	 * Updates an existing unit, located by ref or, for virtual types, among all elements of that
	 * type. The file must already exist; its path is kept so the same file can be rewritten.
	 * Changing the key is refused while active user-role tokens point at the old id. Renaming an
	 * organ root moves it to domain/key.org, and renaming a virtual unit regenerates its ref. All
	 * old attributes are then replaced by the request values.
	 */
	@SuppressWarnings("unchecked")
	public void doSaveItem(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws DataAccessException {
		HashMap<String, Object> data = (HashMap<String, Object>) req
				.get("body");
		String msg = "";
		int code = 200;

		if (data == null) {
			code = 402;
			msg = "NoData";
		} else {
			String dicId = (String) data.get("dicId");
			if (StringUtils.isEmpty(dicId)) {
				code = 403;
				msg = "IdMissing";
			} else {
				msg = "Update";
				String domain = (String) req.get("domain");
				Resource r = null;
				String organpath = null;
				Document dicDoc = null;
				String key = (String) data.get("key");
				String filename = (String) data.get("organId");
				try {
					r = ResourceCenter.load("classpath:", filename.replaceAll("\\.", "/")+postfix,
							false);
					organpath = r.getFile().getPath();
					dicDoc = XMLHelper.getDocument(r.getInputStream());
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}

				if (dicDoc != null) {
					String ref = (String)data.get("ref");
					String type = (String) DictionaryController.instance()
							.getDic(unitTypeDic)
							.getItem(String.valueOf(data.get("type")))
							.getProperty("typeCode");
					String text = (String) data.get("text");

					// Virtual units may share a ref pattern with the new key, so they are first
					// gathered by type and narrowed below.
					String xpath = "//*[@ref='"+ref+"']";
					if (type.equals(VIRTUAL_TYPE)) {
						xpath = "//*[@type='"+type+"']";
					}
					List<Element> list = (List) dicDoc.selectNodes(xpath);
					Element item = null;
					// A single match is taken as the target without checking the parent.
					if (list.size() == 1) {
						item = (Element) list.get(0);
					}
					if (list.size() > 1) {
						if (type.equals(VIRTUAL_TYPE)) {
							// The loop runs to the end. Any other virtual unit with the same name
							// rejects the update, even after the ref match is found.
							for (Element el : list) {
								if(ref.equals(el.attributeValue("ref"))){
									item = el;
								} else {
									if(text.equals(el.attributeValue("name"))){
										res.put("code", 406);
										res.put("msg", "已存在同名的[团队(虚拟)]类型的部门");
										return;
									} else {
										continue;
									}
								}
							}
						} else {
							for (Iterator iter = list.iterator(); iter
									.hasNext();) {
								Element el = (Element) iter.next();
								// Several non-virtual units can share a ref; the first whose
								// parent element id equals the request parentKey is chosen.
								String pKey = el.getParent().attributeValue("id");
								if (pKey.equals((String)data.get("parentKey"))) {
									item = el;
									break;
								}
							}
						}
					}
					
					if (item != null) {
						try {
							Map<String,Object> result = new HashMap<String,Object>();
							Dictionary utDic = DictionaryController
									.instance().getDic(domain + ConfigDicConstants.ManageUnit);
							DictionaryItem find = utDic.getItem(key);
							// The key may already be in the dictionary only if it belongs to this
							// same ref, which covers saving without a key change.
							if(find != null && !ref.equals(find.getProperty("ref"))){
								res.put("code", 406);
								res.put("msg", "该部门编号已存在");
								return;
							}

							// The user-role check and file move apply only when the key actually
							// changes.
							if (!key.equals(item.attributeValue("id"))) {								
								Map<String, Object> m = new HashMap<String, Object>();
								m.put("domain", domain);
								m.put("manageUnitId", item.attributeValue("id"));
 								/*停用的人员角色允许机构迁移*/
								m.put("logoff", "0");
								long totalCount = TotalCountUtil
								.getTotalCount("UserRoleToken",
										m);
								if (totalCount > 0) {
									code = 601;
									msg = "组织架构已经关联用户，不能修改部门编号";
									res.put("code", code);
									res.put("msg", msg);
									return;
								}
								// A root organ's file is named after its id, so the old file is
								// deleted and the new path is domain/key.org.
								if(item.getName().equals("organ")){
									new File(organpath).delete();
									organpath = ResourceCenter.getAbstractClassPath(domain + File.separator + key + ".org");
								}
								if(type.equals(VIRTUAL_TYPE)){
									data.put("ref", VIRTUAL+"_"+key);
									result.put("ref", VIRTUAL+"_"+key);
								}
							}
							
							// Removing every attribute first means attributes missing from the
							// request disappear from the element.
							Iterator<Attribute> it = item.attributeIterator();
							while (it.hasNext()) {
								Attribute attr = it.next();
								it.remove();
							}
							String pyCode = PyConverter.getFirstLetter(text);
							item.addAttribute("id", key)
								.addAttribute("name", text)
								.addAttribute("pyCode",pyCode);
							String v = null;
							for (String k : data.keySet()) {
								if(Arrays.asList(pk).contains(k)) continue;
								v = String.valueOf(data.get(k));
								if("type".equals(k)){
									item.addAttribute(k, type);
									continue;
								}
								item.addAttribute(k, v);
							}
							
							XMLHelper.putDocument(new File(organpath), dicDoc);
							// pyCode is derived from the text on the server, so it is returned for
							// the client to show.
							result.put("pyCode", pyCode);
							res.put("body", result);
							reload(domain);
							WatchHelper.send("organUpdate", filename, 0);
						} catch (Exception e) {
							LOGGER.error(e.getMessage(), e);
							code = 500;
							msg = "SaveFailed";
						}
					} else {
						code = 406;
						msg = "ItemNotFound";
					}
				} else {
					code = 405;
					msg = "DicLookupFailed";
				}
			}
		}
		res.put("code", code);
		res.put("msg", msg);
	}

	/**
	 * Deletes the organ or unit whose id equals the key. It refuses with 601 while active
	 * user-role tokens reference that id. A nested unit is removed and the file rewritten; an
	 * element with no parent, which is the root organ, causes the whole file to be deleted. Write
	 * or delete errors are only logged, so the reply stays 200, and reload and notify still run.
	 */
	@SuppressWarnings("unchecked")
	public void doRemoveItem(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		HashMap<String, Object> data = (HashMap<String, Object>) req.get("body");
		String msg = "";
		int code = 200;

		if (data == null) {
			code = 402;
			msg = "NoData";
		} else {
			String dicId = (String) data.get("dicId");
			if (StringUtils.isEmpty(dicId)) {
				code = 403;
				msg = "IdMissing";
			} else {
				String domain = (String) req.get("domain");
				Resource r = null;
				Document dicDoc = null;
				String key = (String) data.get("key");
				String filename = (String) data.get("organId");
				try {
					r = ResourceCenter.load(
							"classpath:",
							filename.replaceAll("\\.", "/") + postfix,
							false);
					dicDoc = XMLHelper.getDocument(r.getInputStream());
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}

				if (dicDoc != null) {
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("domain", domain);
					m.put("manageUnitId", key);
/*停用的人员角色允许机构迁移*/
					m.put("logoff", "0");
					long totalCount = TotalCountUtil
							.getTotalCount("UserRoleToken",
									m);
					if (totalCount > 0) {
						code = 601;
						msg = "组织架构已经关联用户，不能删除";
						res.put("code", code);
						res.put("msg", msg);
						return;
					}
					
					Element item = (Element) dicDoc.selectSingleNode("//organ[@id='"+key+"']");
					if(item == null)
						item = (Element) dicDoc.selectSingleNode("//unit[@id='"+ key +"']");
					if (item != null) {
						Element parentEl = item.getParent();
						try {
							if(parentEl != null) {
								parentEl.remove(item);
								XMLHelper.putDocument(r.getFile(), dicDoc);
							} else {
								r.getFile().delete();
							}
						} catch (Exception e) {
							LOGGER.error(e.getMessage());
						}
						reload(domain);
						WatchHelper.send("organUpdate", filename, 0);
					} else {
						code = 406;
						msg = "ItemNotFound";
					}
				} else {
					code = 405;
					msg = "DicLookupFailed";
				}
			}
		}
		res.put("code", code);
		res.put("msg", msg);
	}
	
	/**
	 * Returns the attributes of one item from the XMLDictionary named by dicId, found by its
	 * "key", as a flat map. The stored "type" code is mapped back to {key, text} of the UNIT_TYPE
	 * item with the same domain and typeCode. The organization code found above the item is added.
	 * A missing item gives 200 with no body.
	 */
	@SuppressWarnings("unchecked")
	public void doLoadData(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		HashMap<String, Object> data = (HashMap<String, Object>) req
				.get("body");
		String msg = "";
		int code = 200;

		if (data == null) {
			code = 402;
			msg = "NoData";
		} else {
			String dicId = (String) data.get("dicId");
			if (StringUtils.isEmpty(dicId)) {
				code = 403;
				msg = "IdMissing";
			} else {
				String domain = (String) req.get("domain");
				XMLDictionary dic = (XMLDictionary) DictionaryController
						.instance().getDic(dicId);
				Document dicDoc = dic.getDefineDoc();

				HashMap<String, Object> rec = new HashMap<String, Object>();
				if (dicDoc != null) {
					String key = (String) data.get("key");
					Element item = (Element) dicDoc
							.selectSingleNode("//item[@key='" + key + "']");
					if (item != null) {
						for (Iterator<Attribute> it = item.attributeIterator(); it
								.hasNext();) {
							Attribute attr = it.next();
							String k = attr.getName().trim();
							String v = attr.getText().trim();
							if ("type".equals(k)) {
								HashMap<String, Object> jo = new HashMap<String, Object>();
								Dictionary utDic = DictionaryController
										.instance().getDic(
												ConfigDicConstants.UNIT_TYPE);
								for (DictionaryItem di : utDic.getItems()
										.values()) {
									if (domain.equals(di.getProperty("domain"))
											&& v.equals(di
													.getProperty("typeCode"))) {
										jo.put("key", di.getKey());
										jo.put("text", di.getText());
										break;
									}
								}
								rec.put(k, jo);
							} else {
								rec.put(k, v);
							}
						}
						rec.put("organizCode", getOrganizCode(item,dicDoc));
						res.put("body", rec);
					}

				} else {
					code = 406;
					msg = "ItemNotFound";
				}
			}
		}
		res.put("code", code);
		res.put("msg", msg);
	}

	/**
	 * Maps a unit-type dictionary key to its typeCode and the schema the client should use.
	 * Office-managed types use SYS_Office and also report the organization code above the node
	 * named by request "key". Other types use SYS_Organization and return no organizCode. Failures
	 * to load the organ file are ignored.
	 */
	protected void doChangeGridList(Map<String, Object> req,
			Map<String, Object> res, Context ctx) {
		String key = String.valueOf(req.get("type"));
		if (S.isEmpty(key)){
			res.put("code", 403);
			res.put("msg", "keyMissing");
			return;
		}
		Dictionary utDic = DictionaryController.instance().getDic(ConfigDicConstants.UNIT_TYPE);
		DictionaryItem di = (DictionaryItem) utDic.getItem(key);
		String type = (String) di.getProperty("typeCode");
		String manageType = (String) di.getProperty("manageType");
		String schema = "SYS_Organization";
		String id = (String) req.get("key");

		Document dicDoc = null;
		if("officeType".equals(manageType)){
			schema = "SYS_Office";
			String filename = (String) req.get("organId");
			try {
				Resource r = ResourceCenter.load(
						"classpath:",
						filename.replaceAll("\\.", "/") + postfix,
						false);
				dicDoc = XMLHelper.getDocument(r.getInputStream());
			} catch (Exception e) {}
		}

		if(dicDoc != null) {
			Element item = (Element) dicDoc
					.selectSingleNode("//organ[@id='"+ id +"']");
			if(item == null)
				item = (Element) dicDoc.selectSingleNode("//unit[@id='"+ id +"']");
			if(item != null) {
				res.put("organizCode", getOrganizCode(item,dicDoc));
			}
		}
		
		res.put("key", type);
		res.put("schema", "platform.reg.schemas." + schema);
		res.put("code", 200);
		res.put("msg", "Success");
	}

	/**
	 * Passes the body to SimpleQuery, which fills res directly.
	 */
	@SuppressWarnings("unchecked")
	private void doQueryData(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String,Object> rec = (Map<String,Object>) req.get("body");
		SimpleQuery sq = new SimpleQuery();
		sq.execute(rec, res, ctx);
	}

	/**
	 * Finds the UNIT_TYPE item for the given organizType in this domain and creates a
	 * BASE_ManageUnitType record when none exists. It then returns the id of the element whose ref
	 * equals "parentId" and whose organization code equals "organizCode". SimpleSave writes into
	 * the same res, so its body stays there; code and msg are overwritten at the end.
	 */
	@SuppressWarnings("unchecked")
	private void doQueryUnitId(Map<String, Object> req,
			Map<String, Object> res, Context ctx) throws ServiceException {
		String domain = (String) req.get("domain");
		Map<String,Object> rec = (Map<String,Object>) req.get("body");
		String type = (String)rec.get("organizType");
		Map<String,Object> jo = new HashMap<String,Object>();
		Map<String,Object> query = new HashMap<String, Object>();
		query.put("domain", domain);
		query.put("typeCode", type);
		long totalCount = TotalCountUtil.getTotalCount("BASE_ManageUnitType", query);
		if(totalCount != 0){
			Dictionary utDic = DictionaryController.instance().getDic(
					ConfigDicConstants.UNIT_TYPE);
			for (DictionaryItem it : utDic.getItems()
					.values()) {
				if(type.equals(it.getProperty("typeCode")) && domain.equals(it
								.getProperty("domain"))){
					jo.put("key", it.getKey());
					jo.put("text",it.getText());
					break;
				}
			}
		}else{
			Map<String,Object> request = new HashMap<String,Object>();
			Map<String,Object> body = new HashMap<String,Object>();
			// The display name of a new type comes from the office-type dictionary text for that
			// code.
			String text = DictionaryController.instance().getDic("platform.reg.dictionary.officeType").getText(type);
			body.put("dicId", ConfigDicConstants.UNIT_TYPE);
			body.put("typeCode", type);
			body.put("typeName", text);
			body.put("manageType", "officeType");
			body.put("domain", domain);
			request.put("body", body);
			request.put("op", "create");
			request.put("schema", "platform.reg.schemas.BASE_ManageUnitType");
			SimpleSave dao = new SimpleSave();
			dao.execute(request, res, ctx);
			Map<String,Object> genValues = (Map<String,Object>) res.get("body");
			jo.put("key", genValues.get("id"));
			jo.put("text", text);
			// The new type must be visible locally and on other nodes before the client uses the
			// returned key.
			DictionaryController.instance().reload(ConfigDicConstants.UNIT_TYPE);
			WatchHelper.send("dictionaryUpdate", ConfigDicConstants.UNIT_TYPE, 0);
		}
		
		
		Document dicDoc = null;
		try {
			String filename = (String) rec.get("organId");
			Resource r = ResourceCenter.load(
					"classpath:",
					filename.replaceAll("\\.", "/") + postfix, false);
			dicDoc = XMLHelper.getDocument(r.getInputStream());
		} catch (Exception e1) {}
		
		String ref = (String)rec.get("parentId");
		String organizCode = (String)rec.get("organizCode");
		// Several elements can share a ref, so the organization code decides which one is meant.
		List<Element> els = (List) dicDoc.selectNodes("//*[@ref='"+ref+"']");
		Element find = null;
		for(Element element : els) {
			if(organizCode.equals(getOrganizCode(element, dicDoc))){
				find = element;
				break;
			}
		}
		res.put("key", find.attributeValue("id"));
		res.put("type", jo);
		res.put("code", 200);
		res.put("msg", "Success");
	}

	/**
	 * Builds a dictionary document from a domain's organ files. With no argument it falls back to
	 * the application name and then the config server name. Each root with a name becomes a
	 * top-level item, and its units are nested recursively by appendChild. Keys are the raw ids,
	 * not prefixed with the domain. Roots without a name are skipped.
	 */
	@SuppressWarnings("unchecked")
	public Document dic(String domain) {
		String organId=domain;
		if (S.isEmpty(organId)) {
			organId = AppContextHolder.getName();
		}
		if (S.isEmpty(organId)) {
			organId = AppContextHolder.getConfigServerName();
		}
		List<Element> defineRoots = getDocument(organId);
		Document doc = XMLHelper.createDocument();
		Element root = doc.addElement("dic").addAttribute("class",
				"XMLDictionary");
		if (defineRoots.size() > 0) {
			for (Element defineRoot : defineRoots) {
				String name = defineRoot.attributeValue("name");
				if(S.isEmpty(name))
					continue;
				Element newEl = root.addElement("item")
					.addAttribute("key", defineRoot.attributeValue("id"))
					.addAttribute("text", name)
					.addAttribute("pyCode",PyConverter.getFirstLetter(name))
					.addAttribute("type", defineRoot.attributeValue("type"))
					.addAttribute("ref", defineRoot.attributeValue("ref"));
				addExtendProps(defineRoot, newEl);
				appendChild(defineRoot, newEl,null);
			}
		}
		return doc;
	}
	public Document dic() throws ControllerException {
		return dic(null);
	}
	/**
	 * Like dic, but with no domain fallback. Nodes are built by createToElement, which copies
	 * every attribute and adds role child items for each unit type.
	 */
	@SuppressWarnings("unchecked")
	public Document dic4config(String domain) throws ControllerException {
		Document doc=null;
		String organId=domain;
		List<Element> defineRoots = getDocument(organId);
		doc = XMLHelper.createDocument();
		Element root = doc.addElement("dic").addAttribute("searchKey", "pyCode");
		if (defineRoots.size() > 0) {
			for (Element defineRoot : defineRoots) {
				if(S.isEmpty(defineRoot.attributeValue("name")))
					continue;
				createToElement(defineRoot, root,domain);
			}
		}
		return doc;
	}
	/**
	 * Without an application name this is the same as dic for the config server. Otherwise it adds
	 * one non-leaf item per known domain, with that domain's organ trees below it. Keys are
	 * prefixed with the domain, so unit "X1" in "demo" becomes "demo.X1".
	 */
	public Document dic4All() {
		Document doc=null;
		String domain = AppContextHolder.getName();
		if(S.isEmpty(domain)){
			doc = dic(AppContextHolder.getConfigServerName());
		}else{
			doc = XMLHelper.createDocument();
			Element root = doc.addElement("dic").addAttribute("class",
					"XMLDictionary");
			Map<String,DomainBean> domains = DomainUtil.getAllDomains();
			for (String key : domains.keySet()) {
				Element l1 = root.addElement("item").addAttribute("key", key).addAttribute("text", domains.get(key).getDomainName()).addAttribute("leaf",
						"false");
				List<Element> defineRoots = getDocument(key);
				
				for (Element defineRoot : defineRoots) {
					String name = defineRoot.attributeValue("name");
					if(S.isEmpty(name))
						continue;
					Element newEl = l1.addElement("item")
						.addAttribute("key", key+"."+defineRoot.attributeValue("id"))
						.addAttribute("text", name)
						.addAttribute("pyCode",PyConverter.getFirstLetter(name))
						.addAttribute("type", defineRoot.attributeValue("type"))
						.addAttribute("ref", defineRoot.attributeValue("ref"));
					addExtendProps(defineRoot, newEl);
					appendChild(defineRoot,newEl,key);
				}
			}
		}
		return doc;
	}
	/**
	 * Lists every organ root of every domain as a flat item keyed domain + "." + id, with a fixed
	 * default text when the root has no name. One exception ends the whole scan, and the items
	 * gathered so far are returned.
	 */
	public Document dic4organ(){
		Document doc = XMLHelper.createDocument();
		Element root = doc.addElement("dic").addAttribute("searchKey",
				"pyCode");
		Map<String,DomainBean> domains = DomainUtil.getAllDomains();
		try {
			for (String domain : domains.keySet()) {
					List<File> files = FileFinder.search(ResourceCenter
							.getAbstractClassPath(domain), ".org");
					for (File file : files) {
						if(file.getName().equals("U01.org"))
							continue;
						Element rel = XMLHelper.getDocument(file).getRootElement();
						String id = rel.attributeValue("id");
						String name = rel.attributeValue("name");
						if(S.isEmpty(name))
							name="未命名";
							
						root.addElement("item").addAttribute("key", domain+"."+id).addAttribute("text",name).addAttribute("domain",domain);
					}
			}
		} catch (Exception e) {}
		return doc;
	}

	/**
	 * A dotted id loads one file: "demo.X1" reads "demo/X1.org". A bare domain loads every ".org"
	 * file found under that domain's directory. Errors are swallowed, so the list can be empty or
	 * partial.
	 */
	private List<Element> getDocument(String path) {
		List<Element> defineDocs = new ArrayList<Element>();
		try {
			if (path.contains(".")) {
				path = path.replaceAll("\\.", "/")+ postfix;
				Resource r = ResourceCenter.load("classpath:", path,
					false);
				Document doc = XMLHelper.getDocument(r.getInputStream());
				Element defineRoot = doc.getRootElement();
				defineDocs.add(defineRoot);
			} else {
				List<File> files = FileFinder.search(ResourceCenter
						.getAbstractClassPath(path), postfix);
				for (File file : files) {
					if(file.getName().equals("U01.org"))
						continue;/*U01.org不做处理*/
					Document organDoc = XMLHelper.getDocument(file);
					Element defineRoot = organDoc.getRootElement();
					defineDocs.add(defineRoot);
				}
			}
		} catch (Exception e) {
		}
		return defineDocs;
	}

	/**
	 * Copies organ or unit nodes into item nodes, renaming id to key and name to text; every other
	 * attribute is copied as is. At the dic root it copies the organ itself, and below that it
	 * copies the unit children. Each copied node gets one child item per role listed in the
	 * "roleId" of the unit-type item matching its type and domain. A role's key is
	 * "<unitKey>@<roleId>", for example "X1@r1". The unit children follow, added recursively.
	 */
	@SuppressWarnings("unchecked")
	public void createToElement(Element oldEl, Element newEl, String domain) throws ControllerException {
		List<Element> els = new ArrayList<Element>();
		if("organ".equals(oldEl.getName()) && "dic".equals(newEl.getName())) {
			els.add(oldEl);
		} else {
			els.addAll(oldEl.elements("unit"));
		}
		for (Element it : els) {
			Element el = newEl.addElement("item");
			Iterator<Attribute> i = it.attributeIterator();
			while (i.hasNext()) {
				Attribute att = i.next();
				if ("id".equals(att.getName())) {
					el.addAttribute("key", att.getText());
				} else if ("name".equals(att.getName())) {
					el.addAttribute("text", att.getText());
				} else {
					el.addAttribute(att.getName(), att.getText());
				}
			}
			el.addAttribute("leaf", "false");
			// A missing type becomes "", which matches no typeCode, so no role items are added.
			String type = el.attributeValue("type", "");
			Dictionary typedic = DictionaryController.instance().get(unitTypeDic);
			if(typedic != null){
				String roles = null;
				List<DictionaryItem> list = typedic.itemsList();
				
				for(DictionaryItem di : list){
					String d = (String)di.getProperty("domain");
					String t = (String)di.getProperty("typeCode");
					if(S.equals(t, type)&&S.equals(d, domain)){
						DictionaryItem tel = di;
						roles = (String)tel.getProperty("roleId");
						break;
					}
				}
				if(!S.isEmpty(roles)){
					String[] rs = roles.split(",");
					for(int idx=0;idx<rs.length;idx++){
						String rid = rs[idx];
						String rolePath = RoleController.getRoleHome(rid).replaceAll("\\.", "/")+".re"; 
						try {
							Resource r = ResourceCenter.load("classpath:", rolePath, false);
							Document rDoc = XMLHelper.getDocument(r.getInputStream());
							if(rDoc!=null)
							{
								Element root = rDoc.getRootElement();
								Element rit = el.addElement("item");
								rit.addAttribute("key",el.attributeValue("key")+"@"+ rid);
								rit.addAttribute("text",root.attributeValue("name"));
								rit.addAttribute("limit","999");
								rit.addAttribute("rid",rid);
								rit.addAttribute("iconCls","list");
							}
						} catch (FileNotFoundException e) {
							LOGGER.error(e.getMessage(),e);
						}catch (Exception e) {
							throw new ControllerException(e,
									"load file["+rid+"] unknow error.");
						}
					}
				}
			}
			createToElement(it, el, domain);
		}
	}

	/**
	 * Recursively mirrors unit elements as items under parent, keeping type, ref and any iconCls.
	 * When a domain is given, keys are prefixed with it, as in dic4All.
	 */
	private void appendChild(Element defineRoot, Element parent, String domain) {
		List<Element> units = defineRoot.elements("unit");
		if (units.size() > 0) {
			for (Element el : units) {
				String key = el.attributeValue("id");
				if(!S.isEmpty(domain))
					key = domain+"."+key;
				String name = el.attributeValue("name");
				Element unit = parent.addElement("item")
						.addAttribute("key",key)
						.addAttribute("text", name)
						.addAttribute("pyCode",PyConverter.getFirstLetter(name))
						.addAttribute("type", el.attributeValue("type"))
						.addAttribute("ref", el.attributeValue("ref"));
				String iconCls = el.attributeValue("iconCls");
				if(!S.isEmpty(iconCls))
					unit.addAttribute("iconCls", iconCls);
				addExtendProps(el, unit);
				appendChild(el, unit,domain);
			}
		}
	}

	/**
	 * Adds database fields as attributes on unit. Office types look up SYS_Office by the element's
	 * organization code and ref; all other types look up SYS_Organization by ref. Values are
	 * stringified, and only ControllerException is caught here.
	 */
	private void addExtendProps(Element el, Element unit) {
		try {
			Map<String,Object> record = null;
			Dictionary officeTypeDic = DictionaryController.instance().get(officeDic);
			if(officeTypeDic.keyExist(el.attributeValue("type"))){
				String organizCode = getOrganizCode(el, null);
				String officeCode = el.attributeValue("ref");
				record = getOfficeProps(organizCode, officeCode);
			}else{
				record = getOrganProps(el.attributeValue("ref"));
			}
			if(null != record){
				for(String field : record.keySet()){
					unit.addAttribute(field, String.valueOf(record.get(field)));
				}
			}
		} catch (ControllerException e) {}
	}

	/**
	 * Fetches the SYS_Organization row with the given organizCode as a map, or null when there is
	 * none. If the query throws, the initial empty map is returned. The session is always closed
	 * in finally.
	 */
	@SuppressWarnings("rawtypes")
	private Map<String,Object> getOrganProps(String organizCode) {
		SessionFactory sf = (SessionFactory) AppContextHolder.getBean(
				"mySessionFactory", SessionFactory.class);
		Session ss = null;
		HashMap<String,Object> record = new HashMap<String,Object>();
		try {
			ss = sf.openSession();
			String queryString = "from SYS_Organization where organizCode = :organizCode";
			Query q = ss.createQuery(queryString);
			q.setString("organizCode", organizCode);
			record = (HashMap) q.uniqueResult();
		} catch (Exception e) {
			return record;
		} finally {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}
		return record;
	}
	/**
	 * Same as getOrganProps, but for SYS_Office matched on both codes. The row's "id" is moved to
	 * "pkey" as a string before the map is returned.
	 */
	@SuppressWarnings("rawtypes")
	private Map<String,Object> getOfficeProps(String organizCode, String officeCode){
		SessionFactory sf = (SessionFactory) AppContextHolder.getBean(
				"mySessionFactory", SessionFactory.class);
		Session ss = null;
		HashMap<String,Object> record = new HashMap<String,Object>();
		try {
			ss = sf.openSession();
			String queryString = "from SYS_Office where officeCode = :officeCode and organizCode = :organizCode";
			Query q = ss.createQuery(queryString);
			q.setString("officeCode",officeCode);
			q.setString("organizCode", organizCode);
			record = (HashMap) q.uniqueResult();
			if(record != null) {
				String value = String.valueOf(record.get("id"));
				record.put("pkey",value);
				record.remove("id");
			}
		} catch (Exception e) {
			return record;
		} finally {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}
		return record;
	}
	/**
	 * Turns null into ""; any other value is cast to String.
	 */
	private String ifNullString(Object o) {
		if (o == null)
			return "";
		else
			return (String) o;
	}
	/**
	 * Reloads the domain's ManageUnit and PositionDic dictionaries and the organ dictionary,
	 * announces each to other nodes, then reloads every organ. Callers use it after changing an
	 * organ file.
	 */
	public static void reload(String domain){
		DictionaryController.instance().reload(domain + ConfigDicConstants.ManageUnit);
		DictionaryController.instance().reload(domain + ConfigDicConstants.PositionDic);
		DictionaryController.instance().reload(organDic);
		WatchHelper.send("dictionaryUpdate",domain + ConfigDicConstants.ManageUnit,0);
		WatchHelper.send("dictionaryUpdate",domain + ConfigDicConstants.PositionDic,0);
		WatchHelper.send("dictionaryUpdate",organDic, 0);
		OrganController.instance().reloadAll();
	}

	public void setUnitTypeDic(String unitTypeDic) {
		this.unitTypeDic = unitTypeDic;
	}

	public void setOfficeDic(String officeDic) {
		this.officeDic = officeDic;
	}

	/**
	 * Changes the static field, so the new name applies to every instance and to the static
	 * reload.
	 */
	public void setOrganDic(String organDic) {
		ManageUnitConfig.organDic = organDic;
	}
}
