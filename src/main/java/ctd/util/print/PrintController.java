/*
 * Singleton configuration controller for print templates, set up with catalog "print" and suffix
 * ".jrxml". getPrint resolves an id to a Print by finding the print element whose id attribute
 * matches in the loaded definition document. It caches the result per id.
 */
package ctd.util.print;

import ctd.config.MultiConfigController;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 持有打印的Configuration
 */
public class PrintController extends MultiConfigController {
	private static final long serialVersionUID = 8730696419472964327L;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(PrintController.class);

	private static PrintController pc;

	private PrintController() {
		super();
		super.calalog = "print";
		super.suffix = ".jrxml";
	}

	/**
	 * 单例，首次调用时创建
	 * 
	 * @return 本类
	 */
	public static PrintController instance() {
		// Created lazily on the first call; later calls return the same instance.
		if (pc == null) {
			pc = new PrintController();
		}
		return pc;
	}

	/**
	 * 根据配置查找打印模板id对应的模板
	 * 
	 * @param id
	 *            打印模板id
	 * @return 打印模板对象
	 */
	public Print getPrint(String id) {
		Element define = defineDoc.getRootElement();
		if (define == null || id == null)
			return null;
		// Cached ids return at once, so the definition is scanned only once per id while it stays
		// cached. Ids with no matching element are still cached, as Print objects without a config
		// element.
		Print print = (Print) cache.get(id);
		if (print == null) {
			print = new Print();
			// auto set print id
			print.fixId(id);
			// 逐个比较id属性，避免把id拼进XPath表达式
			Element el = null;
			for (Object o : define.elements("print")) {
				Element candidate = (Element) o;
				if (id.equals(candidate.attributeValue("id"))) {
					el = candidate;
					break;
				}
			}
			if (el != null)
				print.setConfigElement(el);
			/* 无论设没设置都应该放入到cahce中 */
			cache.put(id, print);
		}

		return print;
	}
}
