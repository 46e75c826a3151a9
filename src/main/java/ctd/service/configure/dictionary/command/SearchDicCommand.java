/*
 * Keeps a lazily built, cached list of configurable dictionary files under the dictionaries home
 * path and searches it by exact id, file name prefix or alias prefix. A request with refresh=true
 * discards the list so that the next call rebuilds it. Each hit becomes a map holding the domain's
 * display text, the alias, the id and a path through the dictionary catalog XML.
 */
package ctd.service.configure.dictionary.command;

import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.support.Configurable;
import ctd.resource.ResourceCenter;
import ctd.service.configure.DicConfig;
import ctd.util.S;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchDicCommand implements Command {
	private static final Logger logger = LoggerFactory
			.getLogger(SearchDicCommand.class);
	/**
	 * Cached index of maps with the keys "dicId", "alias" and "name"; null means the list has not
	 * been built yet.
	 */
	private List<Map<String, String>> dicList = null;
	private String classPath;
	private String postfix = ".xml";
	private ReentrantLock lock = new ReentrantLock();

	public SearchDicCommand() {
		try {
			classPath = ResourceCenter.getAbstractClassPath();
		} catch (URISyntaxException e) {
			logger.error("classPath is loading error", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void process(Map<String, Object> req, Map<String, Object> res) {
		// Double-checked: the unlocked test skips the lock once the list exists, and the second
		// test stops threads that waited on the lock from building it again.
		if (dicList == null) {
			lock.lock();
			try {
				if (dicList == null) {
					initItemList();
				}
			} finally {
				lock.unlock();
			}
		}
		Boolean refresh = (Boolean) req.get("refresh");
		// Refresh only clears the cache and returns without a body; the list is rebuilt on the
		// following call.
		if (refresh != null && refresh) {
			dicList = null;
			return;
		}
		
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		res.put("body", result);
		
		String searchName = S.obj2String(req.get("value"));
		if(StringUtils.isEmpty(searchName)) return;
		try {
			Dictionary domainDic = DictionaryController.instance().get("domain");
			for (Map<String, String> map : dicList) {
				// An exact id match adds that entry and ends the scan, but prefix matches found
				// before it stay in the result.
				if (map.get("dicId").equals(searchName)) {
					result.add(makeItem(map, domainDic));
					break;
				} else if (map.get("name").startsWith(searchName)
						|| map.get("alias").startsWith(searchName))
					result.add(makeItem(map, domainDic));
			}
			res.put("body", result);
		} catch (Exception e) {
			logger.error("search dic error!", e);
		}
	}

	private Map<String, Object> makeItem(Map<String, String> map,
			Dictionary domainDic) {
		Map<String, Object> m = new HashMap<String, Object>();
		String id = map.get("dicId");
		// The domain is the id's text before its first '.', so "platform.gender" gives "platform".
		// Its display text comes from the domain dictionary and falls back to the raw domain when
		// that text is empty.
		String domain = StringUtils.substringBefore(id, ".");
		String domainText = StringUtils.isEmpty(domainDic.getText(domain))?domain:domainDic.getText(domain);
		m.put("domain", domainText);
		m.put("alias", map.get("alias"));
		m.put("dicId", id);
		try {
			File dicList = new File(
					ResourceCenter.getAbstractClassPath(DicConfig.dicListPath));
			Document doc = XMLHelper.getDocument(dicList);
			Element node = (Element) doc.selectSingleNode("//item[@key='" + id
					+ "']");
			List<String> path = new ArrayList<String>();
			// An id not found in the catalog gets the path [domain, id]. Otherwise the path lists
			// the key of each ancestor item, root excluded, and ends with the id, e.g. ["base",
			// "platform.gender"].
			if (node == null) {
				path.add(domain);
				path.add(id);
			} else {
				path.add(id);
				Element parentNode = node.getParent();
				while (parentNode != doc.getRootElement()) {
					path.add(0, parentNode.attributeValue("key"));
					parentNode = parentNode.getParent();
				}
			}	
			m.put("path", path);
		} catch (Exception e) {
			logger.error("search dictionary in dictionary catalog error！", e);
		}
		return m;
	}

	/**
	 * Adds the XML files found directly in the home folder, then recursively walks each subfolder
	 * whose name is a key of the "domain" dictionary. An error stops the walk, but entries already
	 * added are kept.
	 */
	private void initItemList() {

		dicList = new ArrayList<Map<String, String>>();
		classPath = Dictionaries.instance().getHomePath();
		try {
			Dictionary domainDic = DictionaryController.instance().get("domain");
			addItem(new File(classPath), false);
			File[] files = new File(classPath).listFiles();
			for (File f : files) {
				if (f.isDirectory() && domainDic.keyExist(f.getName())) {
					addItem(f, true);
				}
			}
		} catch (Exception e) {
			logger.error("get dic[{}] failed", "dicConfig", e);
		}
	}

	private void addItem(File file, boolean loop) throws Exception {
		File[] files = file.listFiles();
		for (File f : files) {
			if (f.isDirectory()) {
				if (!loop) {
					continue;
				} else {
					addItem(f, true);
				}
			} else if (f.getName().toLowerCase().endsWith(postfix)
					&& !f.getName().equals("dicConfig.xml") && !f.getName().equals("dictionaries.xml")) {
				try {
					Document xmldoc = XMLHelper.getDocument(f);
					Element dicRoot = xmldoc.getRootElement();
					// The root's class attribute defaults to XMLDictionary, and a name without a
					// package gets the "ctd.dictionary." prefix before Class.forName.
					String clazz = dicRoot.attributeValue("class",
							"XMLDictionary");
					if (!clazz.contains("."))
						clazz = "ctd.dictionary." + clazz;
					Class<?> cls = Class.forName(clazz);
					boolean display = Boolean.parseBoolean(dicRoot
							.attributeValue("display", "true"));
					// Only classes annotated with Configurable are listed. Boolean.parseBoolean
					// treats any display value other than "true" (in any case) as false.
					if (cls.isAnnotationPresent(Configurable.class) && display) {
						// The id is the path relative to the home folder with separators turned
						// into dots, so platform/gender.xml becomes "platform.gender.xml".
						String id = f.getAbsolutePath()
								.replace(classPath + File.separator, "")
								.replaceAll("[\\\\/]", ".");

						String text = dicRoot.attributeValue("alias",
								dicRoot.attributeValue("alias",
										S.substringBefore(f.getName(), ".")));
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("dicId", S.substringBeforeLast(id, "."));
						map.put("alias", text);
						map.put("name", f.getName());
						dicList.add(map);
					}
				} catch (Exception exc) {
					logger.error("load dic[{}] error!", f.getName(), exc);
				}
			} 
		}
	}
}
