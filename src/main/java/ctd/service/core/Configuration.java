/*
 * Runs configuration operations by reflection. execute instantiates ctd.configure.<className> as
 * an IConfig and gives it the request domain and the context. It then invokes the public method
 * named by operate, with one argument taken from body, pkey or cnd, or with none. A returned map
 * is merged into the response, and any failure is logged and reported as code 500.
 */
package ctd.service.core;

import ctd.configure.base.IConfig;
import ctd.service.dao.DBService;
import ctd.util.context.Context;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration extends DBService{
	private static final Logger LOGGER =  LoggerFactory.getLogger(Configuration.class);
	public Configuration(){
		this.transactionSupport=true;
	}
	@Override
    public void execute(Map<String, Object> req,Map<String, Object> res,
            Context ctx) {
		String className = (String)req.get("className");
		String operate = (String)req.get("operate");
		// A missing className or operate returns without setting any response code.
		if(StringUtils.isEmpty(className)){
			LOGGER.error("className missing.");
			return;
		}
		if(StringUtils.isEmpty(operate)){
			LOGGER.error("operate missing.");
			return;
		}
		String cls = "ctd.configure."+className;
		// "body" wins whenever the key is present, even if its value is null, and "pkey" is used
		// only otherwise. "cnd" is used only when the result is still null. Example: body=null and
		// cnd=X gives X.
		Object obj = req.containsKey("body") ? req.get("body") : req.get("pkey");
		if(obj==null && req.containsKey("cnd"))
			obj = req.get("cnd");
		Object[] param = new Object[1];
        Class[] paramType = new Class[1];
        // Null type and argument arrays make getMethod find, and invoke call, a method with no
        // parameters.
        if(obj==null)
        	param = paramType = null;
        else{
			param[0] = obj;
	        // The argument's runtime class is used for the lookup, so the target method must
	        // declare exactly that type. For example, a HashMap body does not match a parameter
	        // declared as Map.
	        paramType[0] = obj.getClass();
        }
        // A save whose op is "update" calls update instead.
        if(operate.equals("save")){
        	String op = (String)req.get("op");
        	if("update".equals(op))
        		operate = op;
        }
        String domain = (String)req.get("domain");
        try {
        	Class clazz = Class.forName(cls);
        	IConfig iconfig = (IConfig)clazz.newInstance();
        	iconfig.setDomain(domain);
        	iconfig.setCtx(ctx);
            Method method = clazz.getMethod(operate, paramType);
            // The method must return a HashMap or null. Any other type throws ClassCastException,
            // which is caught below.
            HashMap<String,Object> rec = (HashMap<String,Object>)method.invoke(
                    iconfig, param);
            if(rec!=null)
            	res.putAll(rec);
        } catch (Exception e){
        	LOGGER.error(cls + "." + operate  + " error",e);
        	if (res != null) {
    			res.put("x-response-code", 500);
    			res.put("x-response-msg", "error");
    			LOGGER.error("code:" + res.get("x-response-code") + "  msg:" + res.get("x-response-msg"));
    		}
		}
	}
}
