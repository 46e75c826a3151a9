/*
 * Maintains domain records, choosing create/update, remove or query from the request's "op"; any
 * other op leaves the response untouched. Query runs a generic query and marks each returned
 * record with an "actived" state taken from the in-memory active domain set. Save and remove run
 * only on the config server. Save checks the id format, id and name uniqueness, the status rules
 * and the users in the domain, in that order, and only then saves; after a save or remove the
 * in-memory domain set and the dictionary directory are updated and the related dictionaries are
 * reloaded and announced. dic() builds a tree of enabled domains with their role files.
 */
package ctd.service.configure;

import ctd.accredit.DatabaseUserLoader;
import ctd.configure.ConfigDicConstants;
import ctd.configure.TotalCountUtil;
import ctd.controller.watcher.WatchHelper;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.DictionaryController;
import ctd.domain.DomainBean;
import ctd.util.DomainUtil;
import ctd.resource.ResourceCenter;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.service.dao.SimpleQuery;
import ctd.service.dao.SimpleRemove;
import ctd.service.dao.SimpleSave;
import ctd.util.AppContextHolder;
import ctd.util.FileFinder;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainConfig extends DBService {
	private static final Logger LOGGER = LoggerFactory.getLogger(DomainConfig.class);
	public static final String DomainIDField = "ID";
	public static final String DomainNameField = "DomainName";
	
	public DomainConfig(){
		this.transactionSupport=true;
	}
	
	@SuppressWarnings("resource")
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		String cmd = (String) req.get("op");
		if (StringUtils.isEmpty(cmd)) {
			int code = 401;
			String msg = "op missing";
			res.put("code", code);
			res.put("msg", msg);
			return;
		}
		
		// Create and update share doSave, which reads "op" again to apply the create-only and
		// update-only checks.
		if("update".equals(cmd) || "create".equals(cmd)){
			doSave(req,res,ctx);
		}else if("remove".equals(cmd)){
			doRemove(req,res,ctx);
		}else if("query".equals(cmd)){
			doQuery(req,res,ctx);
		}
		
	}

	private void doQuery(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		SimpleQuery sq = new SimpleQuery();
		sq.execute(req, res, ctx);
		// SimpleQuery leaves its rows under "body"; when that is null, no record is marked.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>>records =(List<Map<String, Object>>) res.get("body");
		
		if(records!=null){
			CopyOnWriteArraySet<String>active = DomainUtil.getActiveDomains();
			for(Map<String,Object> m:records){
				String domainId = (String)m.get(DomainIDField);
				String status = (String)m.get("Status");
				//如果存在内存map中，表示是有效的
				if(active.contains(domainId)){
					// An active domain gets "1", or "2" when its Status is "0"; an inactive one
					// gets "1" only if its id equals this application's name, else "0". For
					// example, ID "hr" in the active set with Status "0" gets "2".
					if(!"0".equals(status)){
						m.put("actived", "1");
					}else{
						m.put("actived", "2");
					}
				}else{//判断当前域名是否是本地域名
					if(domainId.equals(AppContextHolder.getName())){
						m.put("actived", "1");
					}else{
						m.put("actived", "0");
					}
				}
			}
			
		}
		
	}

	private void doRemove(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws  ServiceException {
		// Removal is refused with 401 unless this node is the config server.
		if(!AppContextHolder.isConfigServer()){
			res.put("code", 401);
			res.put("msg", "应用注册只允许平台中心维护");
			return;
		}
		
		String domainId = (String)req.get("fieldValue");
		// A domain that still has users whose logoff is "0" cannot be removed.
		if(isContainUser(domainId)){
			res.put("code", 403);
			res.put("msg", "当前域下已包含用户信息，请先删除用户");
			return;
		}
		//先检查目标域名是否是本工程的域名,只有不是的时候才会删除
		if(!AppContextHolder.isConfigServer(domainId)){
			// When isConfigServer(domainId) is true, nothing is deleted, nothing is reloaded and
			// res gets no code.
			SimpleRemove sr = new SimpleRemove();
			sr.execute(req, res, ctx);
			//从内存中移除
			DomainUtil.removeDomain(domainId);
			// The reload runs after both the database row and the in-memory entry are gone.
			reload(domainId);
		}
	}

	private void doSave(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws  ServiceException {
		if(!AppContextHolder.isConfigServer()){
			res.put("code", 401);
			res.put("msg", "应用注册只允许平台中心维护");
			return;
		}
		@SuppressWarnings("unchecked")
		HashMap<String,Object>rec = (HashMap<String,Object>)req.get("body");
		if(rec == null){
			int code = 403;
			String msg = "NoSaveDataFound";
			res.put("code", code);
			res.put("msg", msg);
			return;
		}
		
		String schemaId = (String)req.get("schema");
		if(StringUtils.isEmpty(schemaId)){
			res.put("code", 401);
			res.put("msg", "SchemaIdMissed");
			return;
		}
		// The schema's id names the entry that the create-time existence count queries.
		Schema sc = SchemaController.instance().getSchema(schemaId);
		String flag = (String)rec.get("Status");
		String domainId = (String)rec.get(DomainIDField);
		String domainName = (String)rec.get(DomainNameField);
		String cmd = (String) req.get("op");
		//1.检查域名
		if(!domainId.matches("[\\w-]+")){
			int code = 405;
			String msg = "域名只能由数字、字母、_、- 组成";
			res.put("code", code);
			res.put("msg", msg);
			return;
		}
		
		//2.检查数据库中是否存在当前域
		if("create".equals(cmd)){
			// Only create checks for an existing id; update may target an existing row.
			if(isDomainExist(sc.getId(),DomainIDField, domainId, ctx)){
				res.put("code", 403);
				res.put("msg", "域名已经存在");
				return;
			}
		}
		
		//3.检查中文别名
		List<String>list = getDomainId(DomainNameField, domainName, ctx);
		// Rejects a display name already held by another domain: saving "hr" with a name that
		// "fin" uses returns ["fin"] and fails, while re-saving "hr" with its own name returns
		// ["hr"] and passes.
		if(list.size()>0 && !list.contains(domainId)){
			res.put("code", 403);
			res.put("msg", "中文别名不允许重复");
			return;
		}
		
		//4.检查当前域是否是当前应用的域名
		if(AppContextHolder.isConfigServer(domainId)){
			// For the domain that isConfigServer(domainId) matches, only Status "1" may be saved.
			if(!"1".equals(flag)){
				res.put("code", 403);
				res.put("msg", "当前域的状态不允许修改");
				return;
			}
		}
		
		//5.检查当前域下的用户信息
		if("update".equals(cmd) && "0".equals(flag)){
			// Setting Status to "0" on update is refused while the domain has users whose logoff
			// is "0".
			if(isContainUser(domainId)){
				res.put("code", 403);
				res.put("msg", "当前域下已包含用户信息，不能禁用");
				return;
			}
		}
		
		//6.保存当前数据
		SimpleSave save = new SimpleSave();
		// The save happens only after every check has passed, so a rejected request writes
		// nothing.
		save.execute(req, res, ctx);
		// Any Status other than "0", null included, creates the domain's dictionary directory if
		// needed and adds the domain to memory; "0" removes it from memory.
		if(!"0".equals(flag)){
			//创建对应的字典目录
			File file = new File(Dictionaries.instance().getDomainHome(domainId));
			// mkdir creates only the last directory level, so the parent path must already exist.
			if(!file.exists())
				file.mkdir();
			//重新加载到内存中
			DomainUtil.addDomain(domainId, new DomainBean(rec));
		}else{
			DomainUtil.removeDomain(domainId);
		}
		// Reload runs for every save that reaches this point, whether the domain was enabled or
		// disabled.
		reload(domainId);
		
	}
	
	/*
	 * 获取某个字段的ID。用于check
	 */
	private List<String> getDomainId(String queryField,String domainName,Context ctx) throws  DataAccessException {
		// Returns the IDs of every SYS_DOMAIN row whose queryField equals the value, bound as
		// positional parameter 0. It needs a session stored under "$dbSession" in the context,
		// throws DataAccessException without one, and wraps any query error in
		// DataAccessException.
		StringBuffer hql = new StringBuffer();
		hql.append("select ").append(DomainIDField)
		.append(" from SYS_DOMAIN ")
		.append(" where ").append(queryField)
		.append("=?");
		Session ss = null;
		if(ctx.has("$dbSession")){
			ss = (Session)ctx.get("$dbSession");
			try{
				@SuppressWarnings("unchecked")
				List<String>ls = ss.createQuery(hql.toString()).setParameter(0, domainName).list();
				return ls;
			}catch (Exception e) {
				throw new DataAccessException(e.getMessage(),e);
			}
		}
		throw new DataAccessException("MissingDatebaseConnection");
	}
	/*
	 * 检查是否存在
	 */
	private boolean isDomainExist(String entryName,String queryField,String domainId,Context ctx) throws  DataAccessException {
		// Any non-zero count means the value already exists.
		long totalCount = TotalCountUtil.getTotalCount(entryName, queryField, domainId, ctx);
		if(totalCount==0)
			return false;
		return true;
	}
	
	/*
	 * 检查当前域是否包含用户信息
	 */
	private boolean isContainUser(String domainId) throws DataAccessException{
		// Counts role-entry rows whose domain matches and whose logoff is "0"; a positive count
		// means the domain still has users.
		Map<String,Object>query = new HashMap<String,Object>();
		query.put("domain", domainId);
		query.put("logoff", "0");
		long count = TotalCountUtil.getTotalCount(DatabaseUserLoader.RoleEntry, query);
		if(count>0)
			return true;
		return false;
	}
	
	public Document dic(){
		
		// Builds a new document on each call and does not read or write the dictionary.list file.
		Document doc = XMLHelper.createDocument();
		Element root = doc.addElement("dic");
		try {
			Map<String,DomainBean> m = DomainUtil.getAllDomains();
			for(String key:m.keySet()){
				String status = m.get(key).getStatus();
				// Domains whose status is anything but "1" are left out of the tree.
				if(!"1".equals(status))
					continue;
				String text = m.get(key).getDomainName();
				Element domainEl = root.addElement("item")
						.addAttribute("key",key)
						.addAttribute("text",text)
						.addAttribute("type", "dic");
				String classPath = ResourceCenter.getAbstractClassPath(key);
				// Each ".re" file found under the domain's class path becomes a child item whose
				// key and text come from its root's id and name attributes.
				List<File>roleFiles = FileFinder.search(classPath, ".re");
				for(File file:roleFiles){
					Element role = XMLHelper.getDocument(file).getRootElement();
					String roleId = role.attributeValue("id");
					String roleName = role.attributeValue("name");
					domainEl.addElement("item")
						.addAttribute("key", roleId)
						.addAttribute("text", roleName);
				}
			}
		} catch (Exception e) {
			// Only the message is logged, and the document is returned with whatever items were
			// added before the failure.
			LOGGER.error(e.getMessage());
		}
		
		return doc;
		
	}
	/*
	 * 重新加载相应的配置
	 */
	private void reload(String domain){
		// Reloads five dictionaries on this node, then sends a "dictionaryUpdate" notice for three
		// of them, each with the argument 0.
		DictionaryController.instance().reload(ConfigDicConstants.DomainRoleDic);
		DictionaryController.instance().reload(ConfigDicConstants.DomainDic);
		DictionaryController.instance().reload(ConfigDicConstants.ROLE_LIST);
		DictionaryController.instance().reload("dicConfig");
		DictionaryController.instance().reload("schemalist");
		WatchHelper.send("dictionaryUpdate", ConfigDicConstants.DomainRoleDic, 0);
		WatchHelper.send("dictionaryUpdate", ConfigDicConstants.DomainDic, 0);
		WatchHelper.send("dictionaryUpdate", ConfigDicConstants.ROLE_LIST, 0);
	}

}
