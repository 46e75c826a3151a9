/*
 * Builds a mapping XML file from data elements. getElDocument reads CustomIdentify and CodeSystem
 * from RES_DataElement rows of standard V2011 and turns each non-null code system into a
 * dictionary id with parseName. For each row it adds an item element holding the code, the dic
 * and, when dictionaries.xml under the dictionary home defines that dic, its alias. The result is
 * written to dicFile, which must be set first; exceptions are printed and swallowed.
 */
package ctd.service.remote;

import ctd.util.annotation.RpcService;
import ctd.dictionary.Dictionaries;
import ctd.util.AppContextHolder;
import ctd.util.S;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.orm.hibernate3.HibernateTemplate;

@SuppressWarnings("rawtypes")
public class ToMapping {

	/** 映射文件(设置ctd.dicMappingFile) */
	private String dicFile;

	public void setDicFile(String dicFile) {
		this.dicFile = dicFile;
	}

	/**
	 * Removes every space. A value starting with G keeps the text before its first '-' and turns
	 * '/' into '.', so "GA/B-C" becomes "GA.B". A value starting with W that contains "CV" keeps
	 * everything from its first 'C', so "WXCV1" becomes "CV1".
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	public String parseName(String str) {

		str = str.replaceAll(" ", "");

		if (str.startsWith("G")) {
			str = str.split("-")[0].replaceAll("\\/", "\\.");
		
		} else if (str.startsWith("W") && str.contains("CV")) {
			str = str.substring(str.indexOf("C"), str.length());
		}

		return str;

	}
	@SuppressWarnings({  })
	@RpcService
	public void getElDocument() {
		ApplicationContext wac = AppContextHolder.get();
		
		try {
			    Document doc = XMLHelper.createDocument();
			    Element root = doc.addElement("mapping");
			    SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
			    HibernateTemplate ht = new HibernateTemplate(sf);
			    List<Object[]> ls = (List<Object[]>) ht.find("select a.CustomIdentify,a.CodeSystem from RES_DataElement a where a.DataStandardId='V2011'");
			    for (Object[] s  : ls){
			    	String customIdentify = S.obj2String(s[0]);
			    	String codeSystem = S.obj2String(s[1]);
			    	// Rows without a code system are skipped; a null identifier becomes an empty
			    	// code attribute.
			    	if(codeSystem==null){
			    		continue;
			    	}
			    	String dic = parseName(codeSystem);
			    	Element item = root.addElement("item").addAttribute("code", customIdentify==null ? "" : customIdentify).addAttribute("dic", dic);
			    	String h = Dictionaries.instance().getHomePath();
			    	String home = h + File.separator + "dictionaries.xml";
		    		// dictionaries.xml is read again for each row; the text attribute is added
		    		// only when a dic with that id is found.
		    		Document dics = XMLHelper.getDocument(new File(home));
			    	Element define = (Element)dics.getRootElement().selectSingleNode("dic[@id='"+dic+"']");
		    		if(define!=null){
		    			item.addAttribute("text", define.attributeValue("alias"));
		    		}
			    }
			    
			    XMLHelper.putDocument(new File(dicFile), doc);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
