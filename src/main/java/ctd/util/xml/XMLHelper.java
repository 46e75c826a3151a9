/*
 * Reads dom4j documents from files or streams and writes them pretty-printed to files, logging
 * failures instead of throwing them. Readers return null on failure and writers simply return, so
 * callers must check reads for null and cannot detect a failed write. ConvertAttrs copies an
 * element's attributes into a map, optionally under prefixed keys.
 */
package ctd.util.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML文档的读写
 */
public class XMLHelper {
	private static final Logger LOGGER = LoggerFactory.getLogger(XMLHelper.class);

	public static Document createDocument() {
		return DocumentHelper.createDocument();
	}

	/**
	 * 读取文档,文件不存在或解析失败时返回null
	 */
	public static Document getDocument(File file) {
		// A missing path or a directory returns null without logging.
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			LOGGER.error("parse xml file[" + file + "] failed:" + e.getMessage());
			return null;
		}
	}

	public static Document getDocument(String filename) {
		return getDocument(new File(filename));
	}

	public static Document getDocument(InputStream is) {
		// The stream is closed in every case, so a caller's stream is used up after one read.
		try {
			return new SAXReader().read(is);
		} catch (DocumentException e) {
			LOGGER.error("parse xml stream failed:" + e.getMessage());
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// 已读完
			}
		}
	}

	public static void putDocument(File file, Document doc) {
		// Resolving against the absolute path gives a bare filename the working directory as its
		// parent instead of null. A failed mkdirs shows up as a logged open failure.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			XMLWriter w = new XMLWriter(os, OutputFormat.createPrettyPrint());
			w.write(doc);
			// Flushes the writer's buffer before the finally block closes the stream.
			w.flush();
		} catch (IOException e) {
			LOGGER.error("write xml file[" + file + "] failed:" + e.getMessage());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					LOGGER.error("close xml file[" + file + "] failed:" + e.getMessage());
				}
			}
		}
	}

	public static void putDocument(String filename, Document doc) {
		putDocument(new File(filename), doc);
	}

	/**
	 * 将元素的属性放入map,键为前缀加首字母大写的属性名,无前缀时为属性名本身
	 */
	public static void ConvertAttrs(Element el, Map<String, ? super String> map, String prefix) {
		Iterator<Attribute> it = el.attributeIterator();
		while (it.hasNext()) {
			Attribute a = it.next();
			String nm = a.getName();
			if (prefix != null && prefix.length() > 0) {
				// Only the first letter is upper-cased: prefix "db" with attribute "url" gives
				// "dbUrl". Keys already in the map are overwritten.
				nm = prefix + Character.toUpperCase(nm.charAt(0)) + nm.substring(1);
			}
			map.put(nm, a.getValue());
		}
	}
}
