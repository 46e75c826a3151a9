/*
 * Serves XML configuration files below a base directory on GET, and lets logged-in users write
 * them on POST. init resolves the "basePath" init parameter to a real path, stored in sBasePath,
 * and both handlers resolve the requested path against it and check it with isUnderBase. GET
 * streams the parsed document, or an <error> XML element holding the message. POST reports its
 * outcome through Dispatcher.writeToResponse, as a map with x-response-code and x-response-msg.
 */
package ctd.servlet;

import ctd.accredit.User;
import ctd.util.xml.XMLHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigLoader extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 5823714493803495747L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigLoader.class);

	/**
	 * Set once in init and read by every request; all config paths are resolved against it.
	 */
	private String sBasePath; //配置文件基准路径

	public void init(ServletConfig oCfg) throws ServletException {
		String sCfgPath=oCfg.getInitParameter("basePath");
		sBasePath=oCfg.getServletContext().getRealPath(sCfgPath);
		LOGGER.info("Servlet init");
	}
	
	/**
	 * Accepts the base directory itself, or anything whose canonical path starts with base plus a
	 * separator; a sibling such as "conf2" under base "conf" is rejected.
	 */
	private boolean isUnderBase(File file) throws IOException {
		String base = new File(sBasePath).getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		String msg = "Success";
		int code = 200;
		
		response.addHeader("content-type", "text/xml"); 
		try {
			OutputStreamWriter out=new OutputStreamWriter(response.getOutputStream(),"utf-8");
			// A missing "path" parameter concatenates as the text "null", so the lookup targets a
			// file named "null" under the base.
			File file=new File(sBasePath+"/"+request.getParameter("path"));
			
			 // Paths outside the base and missing files both answer 505 with the same message.
			 if(!isUnderBase(file) || !file.exists()){
				 code = 505;
				 msg = "配置文件不存在";
			 }
			 else{ 
				 Document document =XMLHelper.getDocument(file); 
				 // A null document from XMLHelper is answered with 506 instead of an exception.
				 if(document==null){
					 code = 506;
					 msg = "服务器繁忙,请稍后重试";
				 }else{
					 // On success the writer is closed here and code stays 200, so the error block
					 // below is skipped.
					 document.write(out);
					 out.flush();
					 out.close();
				}
			 }
			 
			 // Only the 505 and 506 cases reach this block; msg is inserted into the XML as is.
			 if(code>200){
				out.write("<?xml version='1.0' encoding='UTF-8'?><error>" + msg + "</error>");
				out.flush();
				out.close(); 
			}
			
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("UnsupportedEncodingException:"+e.getMessage());
		} catch (IOException e) {
			LOGGER.error("IOException:"+e.getMessage());
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response){
		String msg = "Success";
		int code = 200;
		HashMap<String, Object> res = new HashMap<String, Object>();
		
		FileOutputStream fos = null;
	    OutputStreamWriter osw = null;
	    BufferedWriter bw = null;

	    try {

	    	res.put("x-response-code", code);
			res.put("x-response-msg", msg);
			// Request values come from Dispatcher.parseRequest, not directly from request
			// parameters.
			HashMap<String, Object> query = Dispatcher.parseRequest(request);

	    	if(!query.containsKey("path"))
	    		LOGGER.info("missing config path");
	    	
	    	String cfgname = "";
	    	if(query.containsKey("path"))
	    		cfgname = (String) query.get("path").toString();
	    	
	    	// When the path value itself carries a query string, the name is taken after the first
	    	// "path=" and cut at the next "&"; for example "x?path=a.xml&v=1" becomes "a.xml".
	    	if(cfgname.indexOf("path=") > -1){
			   cfgname = cfgname.split("path=")[1];
			   if(cfgname.indexOf("&") > -1)
				   cfgname = cfgname.split("&")[0];
			}
	    	
	    	//权限验证

	    	User user = Dispatcher.getUser(request);
	        // Without a logged-in user no file is touched and the reply is 403 NotLogon.
	        if(user != null){
	        	
	        	File file = new File(sBasePath +"/"+ cfgname);
	        	// An escaping path is turned into an IOException, which the catch below reports as
	        	// code 500.
	        	if(!isUnderBase(file))
	        		throw new IOException("invalid config path");
	    	    if(!file.exists())
	    	    	if (!file.createNewFile())
	    	    	{
	    	    		// Code 505 set here survives to the final response unless a later
	    	    		// exception replaces it with 500.
	    	    		code = 505;
	    	    		msg = "服务器繁忙,请稍后重试";
	    	    		res.put("x-response-code", code);
	    	    		res.put("x-response-msg", msg);
	    	    	}

		        
	    	    // Append is false, so an existing file is truncated and fully replaced.
	    	    fos = new FileOutputStream(file, false);
	            osw = new OutputStreamWriter(fos,"UTF-8");
	            bw = new BufferedWriter(osw);

	            // An XML declaration is prepended to the raw "config" value; if that key is absent
	            // the text "null" is written.
	            bw.write("<?xml version='1.0' encoding='UTF-8'?>\r\n" + query.get("config"));
	        }else{
	        	code = 403;
				msg = "NotLogon";
				res.put("x-response-code", code);
				res.put("x-response-msg", msg);
	        }
	    }catch(Exception e) {
	    	// Any exception, including the invalid-path IOException, ends as code 500 with the
	    	// busy message.
	    	LOGGER.error("unknown exception:", e);
	    	code = 500;
	    	msg = "服务器繁忙,请稍后重试";
    
	    } finally {

	    	try {
	            // Streams are closed outermost first, from bw to osw to fos, and each reference is
	            // cleared after its close.
	            if (bw != null) {
	                bw.flush();
	                bw.close();
	                bw = null;
	            }
	            if (osw != null) {
	                osw.close();
	                osw = null;
	            }
	            if (fos != null) {
	                fos.flush();
	                fos.close();
	                fos = null;
	            }
	            
	        } catch (IOException e) {
	        	LOGGER.error("io exception:", e);
	        }

	    }
	    
	    try {
			// code and msg are written again here so that a 500 set in the catch block reaches the
			// response.
			res.put("x-response-code", code);
			res.put("x-response-msg", msg);
			Dispatcher.writeToResponse(response,res);
			
		} catch (Exception e) {
			LOGGER.error("IOException:"+e.getMessage());
		}
	}
}
