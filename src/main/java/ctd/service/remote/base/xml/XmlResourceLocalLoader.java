/*
 * Turns a dotted id plus suffix into a classpath resource path, then either parses that resource
 * with dom4j or writes a document back to its file. After a save, the suffix picks which
 * controller reloads the id and which update event goes to watchers. Failures become
 * ControllerException carrying a code and the path.
 */
package ctd.service.remote.base.xml;

import ctd.account.organ.OrganController;
import ctd.account.role.RoleController;
import ctd.app.ApplicationController;
import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.DictionaryController;
import ctd.resource.ResourceCenter;
import ctd.config.schema.SchemaController;
import ctd.service.remote.base.XmlResourceLoader;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.springframework.core.io.Resource;

public class XmlResourceLocalLoader implements XmlResourceLoader{
	
	private static final String ROLEPOSTFIX = ".re";
	
	private static final String APPPOSTFIX = ".app";
	
	private static final String ORGANPOSTFIX = ".org";
	
	private static final String DICPOSTFIX = ".dic";
	
	private static final String SCHEMAPOSTFIX = ".sc";
	
	@Override
	public Document load(String id, String postfix) throws Exception {
		// Dots become slashes, so id a.b.c with suffix .dic gives a/b/c.dic.
		String path = id.replaceAll("\\.", "/")+postfix;
		try {
			Resource r = ResourceCenter.load("classpath:",path,false);
			Document doc = new org.dom4j.io.SAXReader().read(r.getInputStream());	
			return doc;
		} catch (FileNotFoundException e) {
			throw new ControllerException(e,404,"file["+path+"] not found.");
		} catch (IOException e) {
			throw new ControllerException(e,409,"load file["+path+"] io error.");
		} catch (DocumentException e) {
			throw new ControllerException(e,401,"load file["+path+"] parse document error.");
		} catch (Exception e) {
			throw new ControllerException(e,"load file["+path+"] unknow error.");
		}
	}

	@Override
	public void save(Document doc, String id, String postfix) throws Exception {
		String path = id.replaceAll("\\.", "/")+postfix;
		
		try {
			Resource r = ResourceCenter.load("classpath:",path,false);
			// For a classpath resource that is not a plain file, such as one inside a jar, Spring
			// throws FileNotFoundException here, which maps to 404 below.
			File target = r.getFile();
			XMLHelper.putDocument(target, doc);
			
			// reload the saved resource and notify watchers
			if(postfix.equals(ROLEPOSTFIX)){
				RoleController.instance().reload(id);
				WatchHelper.send("roleUpdate",id,0);
			}
			if(postfix.equals(APPPOSTFIX)){
				ApplicationController.instance().reload(id);
				WatchHelper.send("applicationUpdate",id,0);
			}
			if(postfix.equals(ORGANPOSTFIX)){
				OrganController.instance().reload(id);
				WatchHelper.send("organUpdate",id,0);
			}
			if(postfix.equals(DICPOSTFIX)){
				DictionaryController.instance().reload(id);
				WatchHelper.send("dictionaryUpdate",id,0);
			}
			if(postfix.equals(SCHEMAPOSTFIX)){
				SchemaController.instance().reload(id);
				WatchHelper.send("schemaUpdate",id,0);
			}
			
		} catch (FileNotFoundException e) {
			throw new ControllerException(e,404,"file["+path+"] not found.");
		} catch (IOException e) {
			throw new ControllerException(e,409,"load file["+path+"] io error.");
		} catch (Exception e) {
			throw new ControllerException(e,"load file["+path+"] unknow error.");
		}
	}

}
