/*
 * Loads dictionary definition documents by id, builds the configured Dictionary class for each and
 * caches it in the inherited cache; it also accepts definitions registered in memory. A lookup
 * checks the cache, then a definition file, then the registered documents. A reload also drops the
 * copy held by DictionaryController and any cached compose dictionaries built on the reloaded one.
 */
package ctd.dictionary;

import ctd.config.Config;
import ctd.config.MultiConfigController;
import ctd.util.DomainUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据字典控制器,单体。字典目录(server.dictionaryHome的定义文件dictionaries.xml所在目录)下每个字典一个文件,
 * 文件名为字典标识;根元素的class属性指定字典类(见DictionaryLocalLoader.parseDocument)。
 * DictionaryController经DictionaryLocalLoader答以同一个字典对象。
 */
public class Dictionaries extends MultiConfigController {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(Dictionaries.class);

	private static Dictionaries instance;

	/** 由定义文档注册(不对应文件)的字典 */
	private final Map<String, Document> registered = new ConcurrentHashMap<String, Document>();

	private Dictionaries() {
		this.calalog = "dictionary";
		// 字典目录的子目录是其他域的字典
		this.searchSubfolders = false;
	}

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized Dictionaries instance() {
		if (instance == null) {
			instance = new Dictionaries();
		}
		return instance;
	}

	/**
	 * 取字典,标识可带域名(域.标识)
	 * 
	 * @return 字典,无定义时为null
	 */
	public Dictionary getDic(String id) {
		Dictionary dic = (Dictionary) cache.get(id);
		if (dic != null) {
			return dic;
		}
		Document doc = getConfigDoc(id);
		if (doc == null) {
			doc = registered.get(id);
		}
		if (doc == null) {
			LOGGER.error("dictionary[{}] not found.", id);
			return null;
		}
		dic = createDic(id, doc);
		// A failed build returns null without caching, so the next call tries the document again.
		if (dic != null) {
			cache.put(id, dic);
		}
		return dic;
	}

	/**
	 * 由定义文档注册字典(如schema字段内的字典)
	 */
	public Dictionary registerDic(String id, Document doc) {
		// The document is kept so that a later getDic can rebuild the dictionary once its cache
		// entry is gone.
		registered.put(id, doc);
		Dictionary dic = createDic(id, doc);
		if (dic != null) {
			cache.put(id, dic);
		}
		return dic;
	}

	private Dictionary createDic(String id, Document doc) {
		Element root = doc.getRootElement();
		String domain = DomainUtil.getDomainById(id);
		// A dictionary from another domain gets that domain as a root attribute unless one is
		// already set; this changes the given document.
		if (!DomainUtil.isCurrentDomain(domain) && root.attribute("domain") == null) {
			root.addAttribute("domain", domain);
		}
		try {
			return DictionaryLocalLoader.parseDocument(id, doc, 0L);
		} catch (Exception e) {
			LOGGER.error("create dictionary[" + id + "] failed.", e);
			return null;
		}
	}

	/**
	 * 其他域的字典在字典目录下以域名命名的子目录中,标识为 域.标识
	 */
	@Override
	protected String getOtherDomainHome(String domain) {
		return homePath + File.separator + domain;
	}

	/**
	 * 重新加载字典,以其为导航字典的组合字典一并重新加载;DictionaryController缓存的该字典一并丢弃
	 */
	@Override
	public void reload(String id) {
		super.reload(id);
		DictionaryController.instance().invalidate(id);
		// Compose dictionaries are matched on their navDic property against the id without its
		// domain part.
		removeCompose("navDic", DomainUtil.getId(id));
		LOGGER.info("{action:'Reload',docId:'{}'}", id);
	}

	/**
	 * 重新加载取自指定实体的组合字典
	 */
	public void reloadComposeDicByEntry(String entry) {
		removeCompose("entry", entry);
	}

	private void removeCompose(String prop, String value) {
		// Iterates and removes entries while holding the cache's monitor.
		synchronized (cache) {
			Iterator<Map.Entry<String, Config>> it = cache.entrySet().iterator();
			while (it.hasNext()) {
				Config c = it.next().getValue();
				if (c instanceof ComposeDictionary && value.equals(((ComposeDictionary) c).getProperty(prop))) {
					it.remove();
				}
			}
		}
	}
}
