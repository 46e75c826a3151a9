/*
 * Process-wide entry point for loading and saving XML documents by id and suffix through a
 * replaceable XmlResourceLoader, which starts as the local classpath loader until setLoader swaps
 * it.
 */
package ctd.service.remote.base.xml;

import ctd.service.remote.base.XmlResourceLoader;

import org.dom4j.Document;

public class XmlResourceController {
	
	protected XmlResourceLoader loader;
	private static XmlResourceController _instance;

	public XmlResourceController() {
		this.setLoader(new XmlResourceLocalLoader());
		// Constructing another controller makes it the shared instance.
		_instance = this;
	}
	
	public static XmlResourceController instance(){
		if(_instance == null)
			_instance = new XmlResourceController();
		return _instance;
	}
	
	public void setLoader(XmlResourceLoader loader){
		this.loader = loader;
	}

	public Document load(String id,String postfix) throws Exception {
		return loader.load(id,postfix);
	};

	public void save(Document doc, String id,String postfix) throws Exception {
		loader.save(doc, id,postfix);
	};
}
