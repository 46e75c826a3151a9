package ctd.config.schema;

import ctd.config.MultiConfigController;
import ctd.util.DomainUtil;
import ctd.util.xml.XMLHelper;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库Schema配置管理器，单体
 * 
 * 
 */
public class SchemaController extends MultiConfigController {
	private static final long serialVersionUID = -1380490496223490180L;
	private static final Logger LOGGER = LoggerFactory.getLogger(SchemaController.class);

	private static SchemaController sc;

	private SchemaController() {
		this.calalog = "schema";
	}

	public static SchemaController instance() {

		if (sc == null) {
			sc = new SchemaController();
		}

		return sc;
	}

	@Override
	public void reload(String id) {
		super.reload(id);
		LOGGER.info("{action:'Reload',docId:'{}'}", id);
	}

	/**
	 * 得到数据库模式的xml文档
	 * 
	 * @param id
	 *            数据库模式的编号
	 * @return Schema 数据库模式
	 */
	public Schema getSchema(String id) {
		Schema schema = (Schema) cache.get(id);
		// A schema is cached only after setDefineDoc returns, so relation lookups made while it
		// loads do not see it. Missing documents are not cached and are retried on each call.
		if (schema == null) {
			Document doc = getConfigDoc(id);
			if (doc != null) {
				schema = new Schema();
				schema.setDefineDoc(doc);
				cache.put(id, schema);
			} else {
				LOGGER.error("schema id[{}] not found.", id);
			}
		}
		return schema;
	}

	public Document convertToDictionaryXML(String domain) {
		if (StringUtils.isEmpty(ctrlFilename)) {
			return null;
		}
		if (StringUtils.isEmpty(homePath)) {
			// homePath becomes the directory of ctrlFilename, trailing separator included, and is
			// kept for later calls.
			int p = ctrlFilename.lastIndexOf(File.separator);
			homePath = ctrlFilename.substring(0, p + 1);
		}
		String currentPath = homePath;
		if (!DomainUtil.isCurrentDomain(domain)) {
			// For another domain, .../WEB-INF/config/ becomes .../WEB-INF/<domain>/.
			currentPath = homePath.replaceFirst("WEB-INF[/,\\\\]+config", "WEB-INF/" + domain);
		}
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("dic");
		File home = new File(currentPath);
		this.file2Tree(home, root);
		// Drops the top-level entry for a schemas file or folder.
		Element scs = (Element) root.selectSingleNode("item[@key='schemas']");
		if (scs != null) {
			root.remove(scs);
		}
		return doc;
	}

	private void file2Tree(File file, Element parent) {
		if (file.isDirectory()) {
			File files[] = file.listFiles();
			for (File f : files) {
				String key = f.getName();
				// Only the last extension is stripped: a.b.xml gives key a.b.
				int index = f.getName().lastIndexOf(".");
				if (index > -1) {
					key = f.getName().substring(0, f.getName().lastIndexOf("."));
				}
				Element el = parent.addElement("item").addAttribute("key", key).addAttribute("text", key);
				if (f.isDirectory()) {
					el.addAttribute("folder", "true");
				} else {
					// Every non-directory file is parsed as XML, and its root alias becomes the
					// label.
					el.addAttribute("text",XMLHelper.getDocument(f).getRootElement().attributeValue("alias",key));
					el.addAttribute("iconCls", "common_treat");
				}
				file2Tree(f, el);
			}
		}
	}

}
