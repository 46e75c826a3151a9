/*
 * Builds an XML dictionary whose item document comes from a configured class and method rather
 * than from the configuration itself. setDefineDoc reads the class, the method and optional prop
 * arguments from the configuration document. It then creates the class through its no-argument
 * constructor and calls the method reflectively. Finally it stamps the configuration's version on
 * the returned document and hands it to the parent. A missing class or method element, or any
 * reflection failure, is logged and ends setup without calling the parent.
 */
package ctd.dictionary;

import ctd.dictionary.support.Configurable;
import ctd.util.xml.XMLHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Configurable
public class CustomDictionary extends XMLDictionary{

	private static final long serialVersionUID = -29426695300041656L;
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomDictionary.class);  
	
	private Document configCoc;
	private String clazz;
	private String method;
	private List<String> args = new ArrayList<String>();
	/**
	 * Prints a document, points d1 at another document and prints a again; both prints show the
	 * first document, since a keeps its own reference.
	 */
	public static void main(String[] args){
		Document d1=XMLHelper.createDocument();
		d1.addElement("root").addAttribute("a", "b");
		Document d2=XMLHelper.createDocument();
		d2.addElement("dic").addAttribute("aa", "bb");
		Document a=d1;
		System.out.println(a.asXML());
		d1=d2;
		System.out.println(a.asXML());
	}
	
	public String getClassName() {
		return clazz;
	}

	public String getMethod() {
		return method;
	}

	@Override
	public void setDefineDoc(Document doc) {
		if(doc == null)
		{
			LOGGER.error("init failed,can't get dic define");
			return;
		}
		configCoc = doc;//通过配置生成的配置文件定义
		Element configDefine = configCoc.getRootElement();
		
		// The version defaults to 0 when the attribute is absent.
		this.version=Long.valueOf(configDefine.attributeValue("version", String.valueOf(0)));
		//获取class和method节点
	    Element eclazz = (Element) configDefine.selectSingleNode("arg[@name='class']");
	    Element emethod = (Element) configDefine.selectSingleNode("arg[@name='method']");
	    
	    //设置多个参数
	    if(configDefine.selectSingleNode("arg[@name='props']")!=null)
	    {
		    Element filter = (Element) configDefine.selectSingleNode("arg[@name='props']");
			java.util.List<Element> es  = filter.elements("prop");
			// Prop texts are trimmed and added to args in document order.
			for (Element e : es) {
			  String s = e.getText().trim();
			  this.args.add(s);
		    }
	    }
	    
    	if (eclazz==null||emethod==null)
    	{
    		LOGGER.error("class or method args missing .");
			return;
    	}
		clazz = eclazz.getText();
		method = emethod.getText();
		try{
			Object obj  = Class.forName(clazz).newInstance();
			// The argument count picks the signature: none calls method(), one calls
			// method(String), and two or more call method(List) with the whole list. The result is
			// cast to a Document.
			if(this.args.size() == 0)
			{
				Method m = obj.getClass().getMethod(method);
				defineDoc = (Document) m.invoke(obj);
			}
			else if(this.args.size() == 1)
			{
				Method m = obj.getClass().getMethod(method, String.class);
				defineDoc = (Document) m.invoke(obj, this.args.get(0));
			}
			else
			{
				Method m = obj.getClass().getMethod(method, List.class);
				defineDoc = (Document) m.invoke(obj, this.args);
			}
	    } catch(Exception e)
	    {
	    	LOGGER.error("get custom dic[" + clazz + "],method[" + method + "] occur error." );  
	    	LOGGER.error(e.getMessage(), e);
	    	return;
	    }
	    
	    // The configured version replaces any version attribute the method put on the root.
	    defineDoc.getRootElement().addAttribute("version",String.valueOf(this.version));
		super.setDefineDoc(defineDoc);
	}
}
