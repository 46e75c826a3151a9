/*
 * Renders a mapping file for one schema entry. The entry's XML config file is parsed into a
 * FreeMarker DOM model and passed, with a catalog name, to the template mappingMeaker.ftl. The
 * result is written as <entryName>.hbm.xml into the directory named by server.mappingHome in the
 * staticInitContext bean. makeData builds the template model, and makeMappingFile drives the
 * render and reports success as a boolean.
 */
package ctd.util;

import ctd.config.schema.SchemaController;
import ctd.util.context.Context;

import freemarker.ext.dom.NodeModel;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.xml.sax.SAXException;

public class MappingFileMaker {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(MappingFileMaker.class);
	
	/**
	 * Returns a map with the keys doc and catalog; when reading or parsing the file fails, the
	 * error is logged and the map comes back empty, with no exception thrown.
	 */
	public static HashMap<String,Object> makeData(String catalog,String entryName){
		HashMap<String,Object> data = new HashMap<String, Object>();
		String fn = SchemaController.instance().getConfigFilename(entryName);
		File file = new File(fn);
		try {
			NodeModel m = NodeModel.parse(file);
			data.put("doc", m);
			data.put("catalog", catalog);
		} catch (SAXException e) {
			LOGGER.error("Parse Schema XML["+entryName+"] Failed:",e);
		} catch (IOException e) {
			LOGGER.error("Read Schema XML["+entryName+"] Failed:",e);
		} catch (ParserConfigurationException e) {
			LOGGER.error("ParseConfig Schema XML["+entryName+"] Failed:",e);
		}
		return data;
	}
	
	public static boolean makeMappingFile(String catalog,String entryName){
		ApplicationContext wac = AppContextHolder.get();
		Configuration cfg = (Configuration) wac.getBean("freemarkerConfig");
		if(cfg==null){
			LOGGER.error("Get freemarkerConfig instance failed");
			return false;
		}
		Context ctx = (Context) wac.getBean("staticInitContext");
		String mappingHome = ctx.value("server.mappingHome");
		try {
			Template t = cfg.getTemplate("mappingMeaker.ftl");
			File file = new File(mappingHome, entryName + ".hbm.xml");
			// FileOutputStream replaces any existing file, and this writer uses the platform
			// default charset.
			Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			try {
				t.process(makeData(catalog,entryName),out);
				return true;
			} catch (TemplateException e) {
				LOGGER.error("Process MappingFile template failed:",e);
				return false;
			} finally {
				// Closing in finally releases the file even when the template fails, though a
				// partly written file may stay on disk.
				out.close();
			}
		} catch (IOException e) {
			LOGGER.error("Process MappingFile template IO failed:",e);
			return false;
		}
	}

	public static void main(String[] args) {
	}

}
