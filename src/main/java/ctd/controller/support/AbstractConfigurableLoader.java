/*
 * Turns a configuration id into a classpath resource and parses it as XML. It then hands the
 * document and the resource's modification time to a subclass, and maps each failure to a
 * ControllerException code.
 */
package ctd.controller.support;

import ctd.controller.Configurable;
import ctd.controller.ConfigurableLoader;
import ctd.controller.exception.ControllerException;
import ctd.resource.ResourceCenter;
import ctd.util.xml.XMLHelper;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.dom4j.Document;
import org.springframework.core.io.Resource;

/**
 * 从classpath的文件装载配置:标识中的点为目录分隔,加上后缀postfix即文件名
 * (如 platform.reg.dicMapping.a@-@b 对应 platform/reg/dicMapping/a@-@b.dicm),由子类把文档转为配置对象
 */
public abstract class AbstractConfigurableLoader<T extends Configurable> implements ConfigurableLoader<T> {

	/**
	 * Subclasses replace this to read other extensions, such as ".dicm".
	 */
	protected String postfix = ".xml";

	@Override
	public T load(String id) throws ControllerException {
		String path = id.replace('.', '/') + postfix;
		Document doc;
		long lastModi;
		try {
			Resource r = ResourceCenter.load(path);
			doc = XMLHelper.getDocument(r.getInputStream());
			lastModi = r.lastModified();
		} catch (FileNotFoundException e) {
			throw new ControllerException(e, 404, "file[" + path + "] not found.");
		} catch (IOException e) {
			throw new ControllerException(e, 409, "load file[" + path + "] io error.");
		}
		// A null document is reported as a parse error with code 401.
		if (doc == null) {
			throw new ControllerException(401, "load file[" + path + "] parse document error.");
		}
		return createInstanceFormDoc(id, doc, lastModi);
	}

	public abstract T createInstanceFormDoc(String id, Document doc, long lastModi) throws ControllerException;
}
