/*
 * Declares @RpcService reads and writes of office records held as maps, where a single record is
 * found by an int organ value or a query map.
 */
package ctd.service.remote.base;

import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

public interface OfficeLoader {
	@RpcService
	Map<String,Object> find(int organ);
	
	@RpcService
	Map<String,Object> find(Map<String,Object> query);
	
	@RpcService
	Map<String,Object> find();
	
	@RpcService
	Map<String,Object> update(Map<String,Object> r);
	
	/**
	 * Unlike update, returns an Integer instead of the record map.
	 */
	@RpcService
	Integer updateByOfficeCode(Map<String,Object> r);
	
	@RpcService
	Map<String,Object> save(Map<String,Object> r);
	
	@RpcService
	Map<String,Object> logoff(int organ);
	
	@RpcService
	void batchInsert(List<Map<String,Object>> offices);
}
