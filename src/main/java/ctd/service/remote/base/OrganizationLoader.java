/*
 * Declares @RpcService reads and writes of organization records held as string-keyed maps, with a
 * single record found by an organ code string or a map.
 */
package ctd.service.remote.base;

import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

public interface OrganizationLoader {
	@RpcService
	Map<String,Object> find(String organCode);
	
	@RpcService
	Map<String,Object> find(Map<String,Object> organCode);
	
	@RpcService
	Map<String,Object> find();
	
	@RpcService
	Map<String,Object> update(Map<String,Object> r);
	
	@RpcService
	Map<String,Object> save(Map<String,Object> r);
	
	@RpcService
	Map<String,Object> logoff(String organCode);
	
	@RpcService
	void batchInsert(List<Map<String,Object>> organizations);
}
