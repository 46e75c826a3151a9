/*
 * Serves one HTML template file, loaded at init from the real path of the "templatePath" init
 * parameter into a static BinaryFile. GET writes the file as text/html, sets status 404 if it does
 * not exist, or sets 500 on any exception. POST first copies request parameters into the session
 * through SessionHelper, then serves the same template. The field is static, so every instance
 * serves the file from the last init.
 */
package ctd.servlet;

import ctd.resource.BinaryFile;
import ctd.resource.ResourceFile;
import ctd.sso.SessionHelper;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class HTMLTemplateLoader extends HttpServlet implements Servlet{
	private static final long serialVersionUID = -8260076694457868118L;
	
	private static ResourceFile templateFile=null;
	private static final Logger LOGGER = LoggerFactory.getLogger(HTMLTemplateLoader.class);
	
	public void init(ServletConfig oCfg) throws ServletException {
		String cfgPath=oCfg.getInitParameter("templatePath");
		String templatePath=oCfg.getServletContext().getRealPath(cfgPath);
		templateFile=new BinaryFile();
		templateFile.setFileName(templatePath);
		try {
			// A load failure is only logged; doGet later decides between serving and 404 through
			// templateFile.exists().
			templateFile.load();
		} catch (IOException e) {
			LOGGER.error("HTMLTemplate File load Failed:",e);
		}
		LOGGER.info("inited..");
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			if(templateFile.exists()){
				response.addHeader("content-type", "text/html");
				templateFile.writeToStream(response.getOutputStream());
				return;
			}
			else{
				response.setStatus(404);
				LOGGER.error("HTMLTemplate file not found.");
			}
		} catch (Exception e) {
			response.setStatus(500);
			LOGGER.error(e.getMessage(),e);
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Parameters must reach the session before the template is written, so this call comes
		// before doGet.
		SessionHelper.setParameterToSession(req);
		this.doGet(req, resp);
	}
}
