/*
 * Edits the catalog tree in the dictionary list XML, chosen by the req "op" value: add a catalog,
 * remove one, or move a dictionary node under another node. Each operation reads the file, changes
 * the dom4j document, writes it back, then reloads "dicConfig" and broadcasts the update. Errors
 * are only logged, so these operations never put a code or message in res.
 */
package ctd.service.configure.dictionary.command;

import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.resource.ResourceCenter;
import ctd.service.configure.DicConfig;
import ctd.util.S;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicCataOperate implements Command{
	
	private static final Logger logger = LoggerFactory.getLogger(DicCataOperate.class);
	
	@Override
	public void process(Map<String, Object> req, Map<String, Object> res) {
		// Each op name is checked on its own; an op that matches none leaves res untouched.
		String op = S.obj2String(req.get("op"));
		if(op.equals("addCata"))
			addCata(req, res);
		
		if(op.equals("removeCata"))
			removeCata(req, res);
		
		if(op.equals("moveDicToCata"))
			moveDicToCata(req, res);		
	}

	private void moveDicToCata(Map<String, Object> req, Map<String, Object> res) {
		try {
			File dicList = new File(ResourceCenter.getAbstractClassPath(DicConfig.dicListPath));
			Document doc = XMLHelper.getDocument(dicList);
			
			String key = S.obj2String(req.get("key"));
			String newParent = S.obj2String(req.get("newParent"));
			Element node = CommandHelper.findItemByKey(doc, key);
			Element parentNode = CommandHelper.findItemByKey(doc, newParent);
			
			// The node is detached if it exists, then a fresh item with the same key is appended
			// under the new parent. The old node's other attributes and children are not carried
			// over.
			if(node != null)
				node.getParent().remove(node);
			
			Element e = parentNode.addElement("item");
			e.addAttribute("key", key);
			
			XMLHelper.putDocument(dicList, doc);
			DictionaryController.instance().reload(CommandHelper.dictionaries);
			WatchHelper.send("dictionaryUpdate", CommandHelper.dictionaries, 0);
		} catch (Exception e) {
			logger.error("move dictionary to catalog error", e);
		}
		
	}

	private void removeCata(Map<String, Object> req, Map<String, Object> res) {
		try {
			File dicList = new File(ResourceCenter.getAbstractClassPath(DicConfig.dicListPath));
			Document doc = XMLHelper.getDocument(dicList);
			
			String cataKey = S.obj2String(req.get("cataKey"));
			Element cataNode = CommandHelper.findItemByKey(doc, cataKey);
			if(cataNode != null) {
				// Removing a catalog node removes its whole subtree, including the dictionary
				// entries filed under it.
				cataNode.getParent().remove(cataNode);
				
				XMLHelper.putDocument(dicList, doc);
				DictionaryController.instance().reload(CommandHelper.dictionaries);
				WatchHelper.send("dictionaryUpdate", CommandHelper.dictionaries, 0);
			}
		} catch(Exception e) {
			logger.error("remove dictionary catalog error！", e);
		}
	}

	private void addCata(Map<String, Object> req, Map<String, Object> res) {
		try {
			File dicList = new File(ResourceCenter.getAbstractClassPath(DicConfig.dicListPath));
			Document doc = XMLHelper.getDocument(dicList);
			
			String parentKey = S.obj2String(req.get("parentKey"));
			String cataName = S.obj2String(req.get("cataName"));
			
			Element parentNode = CommandHelper.findItemByKey(doc, parentKey);
			// If no node has parentKey but the "domain" dictionary knows that key, a top-level
			// node is created for the domain. Its text falls back to the key when the domain text
			// is empty.
			if(parentNode == null) {
				Dictionary domainDic = DictionaryController.instance().get("domain");
				if(domainDic.keyExist(parentKey)) {
					String domainName = domainDic.getText(parentKey);
					parentNode = doc.getRootElement()
							.addElement("item")
							.addAttribute("key", parentKey)
							.addAttribute("text", domainName.equals("") ? parentKey : domainName)
							.addAttribute("domain", parentKey);
				}
			}
			
			Element newCata = DocumentHelper.createElement("item");
			// Inserted at index 0 so the new catalog comes first under its parent.
			parentNode.content().add(0, newCata);
			
			// The catalog key is a random UUID, returned in res as "key" only after the file write
			// and reload succeed.
			String newKey = UUID.randomUUID().toString();
			newCata.addAttribute("key", newKey);
			newCata.addAttribute("text", cataName);
			newCata.addAttribute("leaf", "false");
			
			XMLHelper.putDocument(dicList, doc);
			
			DictionaryController.instance().reload(CommandHelper.dictionaries);
			WatchHelper.send("dictionaryUpdate", CommandHelper.dictionaries, 0);
			
			res.put("key", newKey);
		} catch(Exception e) {
			logger.error("add dictionary catalog error！", e);
		}
	}

}
