/*
 * Serves dictionary configuration requests by handing each "cmd" to a shared CommandControl, and
 * builds an XML tree of the configurable dictionaries found on disk. dic() reads or creates the
 * dictionary.list document. It adds the dictionary files found directly in the dictionary home,
 * then adds one node per subdirectory named after a key of the "domain" dictionary, with that
 * directory's files gathered recursively beneath it. It then asks the command control to refresh
 * "dicSearch". The command control is static, so it must be set through the setter before execute
 * or dic is used, and setting it on one instance changes it for all.
 */
package ctd.service.configure;

import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.support.Configurable;
import ctd.resource.ResourceCenter;
import ctd.service.configure.dictionary.command.CommandControl;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicConfig extends DBService {
	
	private static final Logger logger = LoggerFactory
			.getLogger(DicConfig.class);
	
	/**
	 * Static and shared by every instance; the instance setter writes this field.
	 */
	private static CommandControl commandControl;
	private String postfix = ".xml";
	/**
	 * Starts as the class path; dic() replaces it with the dictionary home, and addItem strips
	 * this prefix from file paths to form item keys.
	 */
	private String classPath;
	
	public static String dicListPath 
		= "platform/reg/dictionary.list";
	
	public DicConfig() {
		try {
			classPath = ResourceCenter.getAbstractClassPath();
		} catch (URISyntaxException e) {							
			logger.error("classPath is loading error",e);
		}
	}

	@SuppressWarnings("resource")
	@Override
	public void execute(Map<String, Object> req,
			Map<String, Object> res, Context ctx)
			throws ServiceException {
		String cmd = (String) req.get("cmd");
		// A null or empty cmd gets a 401 response and is never dispatched.
		if (StringUtils.isEmpty(cmd)) {
			res.put("code", 401);
			res.put("msg", "OPMissing");
			return ;
		}
		// Any other cmd goes to the command control unchanged, and the command control writes its
		// result into res.
		this.commandControl.executeCommand(cmd, req, res);
	}
	
	public Document dic(){
		
		Document doc=null;
		try {
			File dicList = new File(ResourceCenter.getAbstractClassPath(dicListPath));							
			// When the list file is missing, a document with an empty "dic" root is written to
			// disk, so later calls read that file instead of creating a new one.
			if(!dicList.exists()){
				doc = XMLHelper.createDocument();
				doc.addElement("dic");
				XMLHelper.putDocument(dicList,doc);
			}else{
				doc = XMLHelper.getDocument(dicList);
			}
			Element root = doc.getRootElement();
			// This must come before addItem, which derives every key relative to this path.
			classPath = Dictionaries.instance().getHomePath();
			
			//为了过滤掉非业务的domain
			Dictionary domainDic = DictionaryController.instance().get(
																"domain");
			
			// Uses loop=false, so only files directly in the home directory are added here and its
			// subdirectories are skipped.
			addItem(new File(classPath), root, false, null);
			//增加子目录,以domain为单位
			File[] files = new File(classPath).listFiles();
			for (File f:files) {
				// Only directories whose name is a key in the domain dictionary become domain
				// nodes; any other directory is ignored.
				if (f.isDirectory() && domainDic.keyExist(f.getName())) {
					String domain = f.getName();
					String domainName = domainDic.getText(domain);
					// Reuses a domain node already stored in the loaded list, so calling dic()
					// repeatedly does not duplicate it.
					Element domainItem = (Element) root.selectSingleNode("//item[@key='"
							+ domain + "']");
					if (domainItem == null) {
						domainItem = root.addElement("item")
								.addAttribute("key",domain)
								.addAttribute("text",
										domainName.equals("") ? domain : domainName)
								.addAttribute("domain", domain);
					}
					addItem(f, domainItem, true, domain);
					// A domain that yielded no dictionary items is still marked with leaf="false".
					if (domainItem.nodeCount() == 0) {
						domainItem.addAttribute("leaf", "false");
					}
				}
			}
			
			//刷新字典搜索
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("refresh", true);
			// The refresh request is sent with a null response map.
			commandControl.executeCommand("dicSearch", req, null);
			
		} catch (Exception e) {
			// A failure is logged and the document is returned as far as it was built; it is null
			// when the failure came before a document was read or created.
			logger.error("get dic[{}] failed","dicConfig", e);
		}
		return doc;
	}
	
	/**
	 * Adds an item under parent for each configurable .xml dictionary in file. With loop true it
	 * recurses into subdirectories and puts their items under the same parent, flattening the
	 * tree; otherwise it skips subdirectories.
	 */
	private void addItem(File file, Element parent,
			boolean loop,String domain) throws Exception{
		File files[]=file.listFiles();
		for (File f:files) {
			if (f.isDirectory()) {
				if (loop) {
					addItem(f,parent,true,domain);//增加子目录下的dic
				}
				continue;
			}
			// The extension check ignores case, so "A.XML" is accepted.
			if(f.getName().toLowerCase().endsWith(this.postfix)==false) 
				continue;
			if(f.getName().equals("dicConfig.xml") || f.getName().equals("dictionaries.xml")) continue;
			
			try{
				Element dicRoot = XMLHelper.getDocument(f).getRootElement();
				// A missing class attribute means XMLDictionary, and a name without a dot gets the
				// ctd.dictionary prefix, so "XMLDictionary" resolves to
				// ctd.dictionary.XMLDictionary.
				String clazz = dicRoot.attributeValue("class",
				    		"XMLDictionary");
				if(clazz.contains(".")==false) 
					clazz = "ctd.dictionary." + clazz;
				Class<?> cls = Class.forName(clazz);
				boolean display = Boolean.parseBoolean(dicRoot.attributeValue("display","true"));
				// Only classes annotated with Configurable are listed, and a display attribute of
				// "false" hides the file.
				if(cls.isAnnotationPresent(Configurable.class) && display){
					// The key is the path relative to the home directory, with separators turned
					// into dots and the extension dropped: home /d and file /d/hr/staff.xml give
					// "hr/staff.xml", then "hr.staff.xml", then "hr.staff".
					String id = S.substringBeforeLast(
							f.getAbsolutePath().replace(classPath + File.separator,"")
									.replaceAll("[\\\\/]", "."),".");
					// The "//" XPath searches the whole document, so an item with this key
					// anywhere in the tree is reused instead of being added again.
					Element dicitem = (Element)parent.selectSingleNode("//item[@key='" + id + "']");
					if(dicitem==null)
						dicitem=parent.addElement("item")
							.addAttribute("key", id)
							.addAttribute("iconCls", "bookImage");
					// Both lookups read "alias", so text is the alias or else the file name up to
					// its first dot; "staff.v2.xml" gives "staff".
					String text = dicRoot.attributeValue("alias", 
							dicRoot.attributeValue("alias",S.substringBefore(f.getName(),".")));
					dicitem.addAttribute("text",text);
					// Items found under a domain also carry the domain key and its display name,
					// which falls back to the key when the name is empty.
					if(!S.isEmpty(domain)){
						dicitem.addAttribute("domain",domain);
						Dictionary domainDic = DictionaryController.instance().get(
								"domain");
						String domainName = domainDic.getText(domain);
						dicitem.addAttribute("domainName",StringUtils.isEmpty(domainName) ? domain : domainName);
						dicitem.addAttribute("iconCls", "bookImage");
					}
				}		
			}catch(Exception exc){
				// A file that fails to parse or to load its class is logged and skipped, and the
				// scan goes on.
				logger.error("load dic[{}] error!",f.getName(),exc);
			}	
			
		}
	}
	
	/**
	 * 不支持批量添加
	 * @param reqData
	 */
	@SuppressWarnings("unused")
	public void reloadSingleDic(Map<String, Object> reqData){
		// An empty or missing dicId leaves every dictionary untouched.
		String dicId = S.obj2String(reqData.get("dicId"));
		if(!StringUtils.isEmpty(dicId))
			DictionaryController.instance().reload(dicId);
	}
	
	public boolean validatePropName(String name) {
		// True only when the name, with each dot counted as a letter, consists of letters and
		// digits and its first character is not a digit: "a.b1" passes, "1ab" fails, and "" fails
		// the pattern.
		boolean r = false;
		if (StringUtils.isAlphanumeric(name.replaceAll("\\.", "a"))
				&& name.matches("[^0-9](.)*"))
			return true;
		return r;
	}

	public CommandControl getCommandControl() {
		return commandControl;
	}

	public void setCommandControl(CommandControl commandControl) {
		// Writes the static field, so the value is shared by every DicConfig.
		DicConfig.commandControl = commandControl;
	}
	
}
