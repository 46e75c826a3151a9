/*
 * Supplies DictionaryController with dictionaries and builds Dictionary objects from definition
 * documents for both controllers. parseDocument picks the class from the root element and applies
 * root attributes through setters or bean properties. It then sets the id and time and calls init.
 */
package ctd.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.controller.support.AbstractConfigurableLoader;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * DictionaryController的装载器:读Dictionaries的同一个字典文件(字典目录下的 标识.xml,带域名的标识读该域的目录),
 * 与Dictionaries答以同一个字典对象
 */
public class DictionaryLocalLoader extends AbstractConfigurableLoader<Dictionary> {

	@Override
	public Dictionary load(String id) throws ControllerException {
		Dictionaries dics = Dictionaries.instance();
		// Reads through Dictionaries rather than the base file loading, so both controllers hold
		// the same object.
		Dictionary dic = dics.getDic(id);
		if (dic == null) {
			throw new ControllerException(404, "dictionary[" + id + "] not found.");
		}
		String filename = dics.getConfigFilename(id);
		// Registered dictionaries have no file and get 0; File.lastModified also gives 0 for a
		// missing file.
		dic.setLastModify(filename == null ? 0L : new File(filename).lastModified());
		return dic;
	}

	@Override
	public Dictionary createInstanceFormDoc(String id, Document doc, long lastModi) throws ControllerException {
		return parseDocument(id, doc, lastModi);
	}

	/**
	 * 由定义文档创建字典:根元素的class属性为字典类(不带包名时在ctd.dictionary,其次ctd.dictionary.support中找),
	 * 缺省为XMLDictionary;根元素的属性经字典类的同名setter(如setNavDic(String)、setInDic、setBean)或可写的bean属性设给字典,然后init
	 */
	public static Dictionary parseDocument(String id, Document doc, long lastModify) throws ControllerException {
		Element root = doc.getRootElement();
		if (root == null) {
			throw new ControllerException(401, "dictionary[" + id + "] root element missing.");
		}
		String cls = root.attributeValue("class", "XMLDictionary");
		Dictionary dic;
		try {
			dic = (Dictionary) classOf(cls).newInstance();
		} catch (Exception e) {
			throw new ControllerException(e, 401, "dictionary[" + id + "] class[" + cls + "] error:" + e.getMessage());
		}
		// setDefineDoc runs first because it clears items and properties; the attribute setters
		// run afterwards.
		dic.setDefineDoc(doc);
		try {
			for (Object o : root.attributes()) {
				Attribute a = (Attribute) o;
				String name = a.getName();
				// Example: an attribute navDic="x" calls setNavDic("x") when such a String setter
				// exists; otherwise a writable bean property of that name is set, with type
				// conversion.
				Method m = MethodUtils.getAccessibleMethod(dic.getClass(),
						"set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class);
				if (m != null) {
					m.invoke(dic, a.getValue());
				} else if (!"class".equals(name) && PropertyUtils.isWriteable(dic, name)) {
					BeanUtils.copyProperty(dic, name, a.getValue());
				}
			}
		} catch (Exception e) {
			throw new ControllerException(e, 401, "dictionary[" + id + "] init error:" + e.getMessage());
		}
		// id and lastModify are set after the attributes, so these values win over any same-named
		// attribute, and init runs last on the fully set-up dictionary.
		dic.setId(id);
		dic.setLastModify(lastModify);
		dic.init();
		return dic;
	}

	private static Class<?> classOf(String cls) throws ClassNotFoundException {
		// A name containing a dot is taken as fully qualified; otherwise the package of Dictionary
		// is tried first, then its support subpackage.
		if (cls.indexOf('.') >= 0) {
			return Class.forName(cls);
		}
		try {
			return Class.forName(Dictionary.class.getPackage().getName() + "." + cls);
		} catch (ClassNotFoundException e) {
			return Class.forName(Dictionary.class.getPackage().getName() + ".support." + cls);
		}
	}
}
