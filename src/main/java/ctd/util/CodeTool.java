/*
 * Maps numeric response codes to messages read from code.properties under the application home,
 * and builds responses, results and exceptions from them. The table is loaded once when the class
 * initialises. Load failures are ignored, so a missing file leaves the table empty and every
 * lookup returns an empty message.
 */
package ctd.util;

import ctd.service.core.ExecuteResult;
import ctd.service.core.ServiceException;
import ctd.servlet.SystemInitialize;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

public class CodeTool {
	private static final String CODE_HOME = "/WEB-INF/config/code.properties";
	private static Properties codes;
	
	static{
		try{
			codes = new Properties();
			// The home path is read when the class first loads; a later change to it takes effect
			// only through reload.
			codes.load(new FileInputStream(new File(SystemInitialize.getHOME_PATH() + CODE_HOME)));
		}catch(Exception e){
			
		}
	}
	
	public static void reload(){
		try{
			// Loading into the existing table adds and overwrites keys but keeps any key that has
			// since been removed from the file.
			codes.load(new FileInputStream(new File(SystemInitialize.getHOME_PATH() + CODE_HOME)));
		}catch(Exception e){
			
		}
	}
	
	public static String getMsg(int code){
		return getMsg(String.valueOf(code));
	}
	public static String getMsg(String code){
		// Unknown codes map to an empty string.
		return codes.getProperty(code, "");
	}
	
	
	public static void setCodeToResponse(Map<String, Object> res,int code){
		res.put("x-response-code", code);
		res.put("x-response-msg", getMsg(code));
	}
	public static void setCodeToResponse(Map<String, Object> res,int code,String msg){
		res.put("x-response-code", code);
		res.put("x-response-msg", msg);
	}
	
	public static ExecuteResult createExecuteResult(int code){
		return new ExecuteResult(code, getMsg(code));
	}
	
	public static ExecuteResult createExecuteResult(int code, String msg) {
		return new ExecuteResult(code, msg);
	}
	
	public static ServiceException createServiceException(int code){
		return new ServiceException(code, getMsg(code));
	}
	
	public static ServiceException createServiceException(int code, String msg) {
		return new ServiceException(code, msg);
	}
}
