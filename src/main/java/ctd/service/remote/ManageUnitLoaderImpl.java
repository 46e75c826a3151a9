/*
 * Maintains managing-unit dictionary entries for organizations. find and remove wrap a key in a
 * body tagged with the ManageUnit dictionary id. save first creates the organization record and
 * then adds a matching dictionary item built from the same props. All three route through process,
 * which attaches a command and domain and runs the manageService service. batchInsert calls save
 * once per element, in list order.
 */
package ctd.service.remote;

import ctd.configure.ConfigDicConstants;
import ctd.service.core.ServiceExecutor;
import ctd.service.remote.base.ManageUnitLoader;
import ctd.util.AppContextHolder;
import ctd.util.PyConverter;
import ctd.util.S;
import ctd.util.annotation.RpcService;
import ctd.util.context.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 机构上级单位维护
 * */
public class ManageUnitLoaderImpl  implements ManageUnitLoader{

	@RpcService
    public Map<String,Object> find(String key,String domain) {
    	Map<String, Object> body = new HashMap<String, Object>();
		body.put("key", key);
		body.put("dicId", ConfigDicConstants.ManageUnit);
		return process(body, "loadData",  domain);
    }

    @RpcService
    public Map<String, Object> save(Map<String, Object> props)  {
    	// Defaults apply only when the key is absent; an explicit null value is kept. The caller's
    	// props map is changed in place, so these defaults also go into the organization create
    	// below.
    	if(!props.containsKey("logoff")) {
    		props.put("logoff", "0");
    	} 
    	if(!props.containsKey("classifyCode")) {
    		props.put("classifyCode", "2");
    	} 
    	// The returned map is not examined, so the dictionary item is built next whatever this
    	// call reports.
    	ConfigRpcSupport.process("organizationService", "SYS_Organization", "create", props);
    	Map<String, Object> body = new HashMap<String, Object>();
		body.put("key", props.get("key"));
		body.put("parentKey", props.get("parentKey"));
		body.put("ref", props.get("organizCode"));
		body.put("text", props.get("organizName"));
		body.put("type", props.get("organizType"));
		body.put("dicId", ConfigDicConstants.ManageUnit);
		// The pinyin code is derived from organizName, which must be a String; the cast fails on
		// any other type.
		body.put("pyCode", PyConverter.getFirstLetter((String)props.get("organizName")));
		// Domain falls back in order: the props value, then the application name, then
		// CONFIG_SERVER_DOMAIN, each step taken only when the previous one is empty.
		String domain = (String)props.get("domain");
		if(S.isEmpty(domain)){
			domain = AppContextHolder.getName();
			if(S.isEmpty(domain)){
				domain = AppContextHolder.CONFIG_SERVER_DOMAIN;
			}
		}
		return process(body,"createItem", domain);
    }
    
    @RpcService
	public Map<String,Object> remove(String key, String domain) {
    	Map<String, Object> body = new HashMap<String, Object>();
		body.put("key", key);
		body.put("dicId", ConfigDicConstants.ManageUnit);
		return process(body, "removeItem", domain);
	}
    
    // 通过manageService进行字典处理
 	private Map<String, Object> process(Map<String, Object> body, String op, String domain) {
 		Map<String, Object> res = new HashMap<String, Object>();
 		Map<String, Object> req = new HashMap<String, Object>();
 		// The context is fetched per call and handed to the service together with req; the caller
 		// gets back whatever the service put into res.
 		Context ctx = ConfigRpcSupport.getContext();
 		// 通过配置
 		req.put("body", body);
 		req.put("cmd", op);
 		req.put("domain", domain);
 		ServiceExecutor.execute("manageService", req, res, ctx);
 		return res;
 	}

	/*
	 * 批量录入操作
	 */
	@Override
	@RpcService
	public void batchInsert(List<Map<String, Object>> list) {
		// The results of save are discarded. Each element is mutated by save's defaults.
		for(Map<String, Object> data : list){
			save(data);
		}
	}
}
