/*
 * Serves dictionary-mapping requests and builds the XML tree of the mappings that exist. execute
 * passes each request's command string to the injected CommandController, so that controller must
 * be set before the first request. getDefineDocument lists the .dicm files under
 * platform/reg/dicMapping in the class path and turns each file name into a source id and a mapped
 * dictionary id. It then groups one item per mapping under a node for the source id's domain,
 * looked up in the 'domain' dictionary. setItemAttributes fills each item's labels from
 * DictionaryController.
 */
package ctd.dictionary.mapping.config;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.mapping.config.command.CommandController;
import ctd.resource.ResourceCenter;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.FileFilter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DictionaryMappingService implements Service {
    private static final Logger logger = LoggerFactory.getLogger(DictionaryMappingService.class);
    /**
     * Injected through setCommandController; execute dereferences it for every request that
     * carries a command.
     */
    private CommandController commandController;
    /**
     * Absolute class-path root, resolved once in the constructor; stays null if resolution fails,
     * and new File(null, child) then resolves the mapping folder relative to the working
     * directory.
     */
    private String classpath;
    private static final List<String> excludedDirectories = new ArrayList<>();

    static {
        excludedDirectories.add("dataset");
        excludedDirectories.add("index");
        excludedDirectories.add("jq");
        excludedDirectories.add("monitor");
        excludedDirectories.add("mpi");
        excludedDirectories.add("oauth");
        excludedDirectories.add("ref");
        excludedDirectories.add("roles");
        excludedDirectories.add("security");
        excludedDirectories.add("seq");
        excludedDirectories.add("spring");
        excludedDirectories.add("transport");
    }

    public DictionaryMappingService() {
    	
    	// A URISyntaxException is logged rather than thrown, so the service is still built, with
    	// classpath left null.
    	try{
    		classpath=ResourceCenter.getAbstractClassPath();
    	}catch(URISyntaxException e) {
        	logger.error("classPath is loading error",e);
        }
    }

    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
        String cmd = (String) req.get("command");
        // A request without a command gets code 401 and never reaches the controller; an unknown
        // command gets its 404 from CommandController.fire.
        if (StringUtils.isEmpty(cmd) && StringUtils.isEmpty(cmd)) {
            res.put("code", 401);
            res.put("msg", "缺少请求标识。");
            return;
        }
        commandController.fire(cmd, req, res);
    }

    /**
     * Returns a document with a 'dic' root in every path: it stays empty when there are no .dicm
     * files, and any exception while filling it is logged with the nodes added so far kept.
     */
    public Document getDefineDocument() {
        Document doc = XMLHelper.createDocument();
        Element root = doc.addElement("dic");
        List<String> mappings = getMappingList();
        if (mappings==null)
            return doc;

        try {
        	Dictionary domainDic = DictionaryController.instance().get("domain");
            for (String mapping : mappings) {
                // File names have the form <source>@-@<mapped>.dicm with dots written as hyphens;
                // this segment is the source id.
                String sbefore = S.substringBefore(mapping, "@-@");
                String dicId = "";
                // For ICD ids only the segment ahead of the 'ICD-10' marker has its hyphens turned
                // into dots, and the literal suffix is appended again. A prefix 'diag-' becomes
                // 'diag.ICD-10', where the plain branch would give 'diag.ICD.10'. The 'ICD-10'
                // test runs before 'ICD-9-CM-3'.
                if(sbefore.indexOf("ICD-10")!=-1){
                	sbefore = S.substringBefore(sbefore, "ICD-10").replaceAll("-", ".");
                	dicId = sbefore+"ICD-10";
                }else if(sbefore.indexOf("ICD-9-CM-3")!=-1){
                	sbefore = S.substringBefore(sbefore, "ICD-9-CM-3").replaceAll("-", ".");
                	dicId = sbefore+"ICD-9-CM-3";
                }else{
                	dicId = sbefore.replace("-", ".");
                }
                // Same conversion for the mapped side, taken from between '@-@' and the .dicm
                // extension.
                sbefore = S.substringBetween(mapping, "@-@", ".dicm");
                String mappedDicId = "";
                if(sbefore.indexOf("ICD-10")!=-1){
                	sbefore = S.substringBefore(sbefore, "ICD-10").replaceAll("-", ".");
                	mappedDicId = sbefore+"ICD-10";
                }else if(sbefore.indexOf("ICD-9-CM-3")!=-1){
                	sbefore = S.substringBefore(sbefore, "ICD-9-CM-3").replaceAll("-", ".");
                	mappedDicId = sbefore+"ICD-9-CM-3";
                }else{
                	mappedDicId = sbefore.replace("-", ".");
                }

                // The text of dicId ahead of its first dot serves as the domain; a mapping whose
                // domain is not a key of the 'domain' dictionary is left out of the tree.
                String domain = S.substringBefore(dicId, ".");

                if (domainDic.keyExist(domain)) {
                    // Each domain node is created once and then reused: the XPath lookup finds a
                    // node added by an earlier file of the same domain, and an empty domain name
                    // falls back to the key.
                    Element domainNode = (Element) root.selectSingleNode("//item[@key='" + domain + "']");
                    if (domainNode==null) {
                        String domainName = domainDic.getText(domain);
                        domainNode = root.addElement("item");
                        domainNode.addAttribute("key", domain)
                                .addAttribute("text", (domainName.equals("")) ? domain : domainName)
                                .addAttribute("domain", domain);
                    }
                    Element e = domainNode.addElement("item")
                            .addAttribute("key", dicId);
                    e.addAttribute("mappedDicId", mappedDicId);
                    // Passing the domain makes setItemAttributes add domain and domainName to the
                    // item as well.
                    setItemAttributes(dicId, e, domain, null);
                }
            }
        } catch (Exception e) {
            logger.error("get dic[platform.reg.dictionary.allDictionaries] failed", e);
        }
        
        return doc;

    }

    /**
     * Sets alias and text from the dictionary named by filename, or to empty text when that lookup
     * throws. When mappedDicId is present it adds the book icon and a 'domain name: alias' label.
     * A failing lookup of the mapped dictionary is not caught here, so it ends the whole loop in
     * getDefineDocument.
     */
    private void setItemAttributes(String filename, Element e, String domain, Element dicRoot) throws ControllerException {
    	Dictionary domainDic = DictionaryController.instance().get("domain");
    	String text="";
    	try{
    		text= DictionaryController.instance().get(filename).getAlias();
    	}catch(Exception ee){
    		System.out.println(filename);
    		ee.printStackTrace();
    	}
    	
        String mappedDicId = e.attributeValue("mappedDicId");
        if (mappedDicId!=null) {
            e.addAttribute("iconCls", "bookImage");
            e.addAttribute("mappedDicId", mappedDicId);
            String mappedDomain = S.substringBefore(mappedDicId, ".");
            String domainName = domainDic.getText(mappedDomain);
            // An empty domain name falls back to the domain key, e.g. a mapped id 'x.y' with no
            // name for 'x' gives the label 'x: <alias>'.
            domainName = (StringUtils.isEmpty(domainName))?mappedDomain:domainName;
            String alias = DictionaryController.instance().get(mappedDicId).getAlias();
            e.addAttribute("mappedDicAlias", domainName+": "+alias);
        }

        e.addAttribute("alias", text)
                .addAttribute("text", text);

        if (!S.isEmpty(domain)) {
            e.addAttribute("domain", domain);
            String domainName = domainDic.getText(domain);
            domainName = (StringUtils.isEmpty(domainName))?domain:domainName;
            e.addAttribute("domainName", domainName);
        }

    }

    private List<String> getMappingList() {
		// Returns bare file names, not paths, of regular .dicm files. It returns null rather than
		// an empty list when the folder is missing or unreadable or holds no such file, so callers
		// must check for null.
		File home = new File(classpath, "platform/reg/dicMapping");
        File[] files = home.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().endsWith(".dicm");
            }
        });
        if (files!=null && files.length>0) {
            List<String> list = new ArrayList<>(files.length);
            for (File file : files) {
                String name = file.getName();
                list.add(name);
            }
            return list;
        } else {
            return null;
        }
    }

    public CommandController getCommandController() {
        return commandController;
    }

    public void setCommandController(CommandController commandController) {
        this.commandController = commandController;
    }

}
