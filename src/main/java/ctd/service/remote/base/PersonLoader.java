/*
 * Declares @RpcService reads and writes of person records held as maps, found by a person id
 * string, a card-number map or two ints.
 */
package ctd.service.remote.base;

import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

public interface PersonLoader {
	
	/**
	 * The only lookup here that returns a list of records rather than one map.
	 */
	@RpcService
	List<Map<String,Object>> find(int ref, int bh);

	@RpcService
	Map<String,Object> find(String personId);
	
	@RpcService
	Map<String,Object> find(Map<String,Object> cardNo);
	
	@RpcService
	Map<String,Object> find();
	
	@RpcService
	Map<String,Object> update(Map<String,Object> r);
	
	@RpcService
	Map<String,Object> save(Map<String,Object> r);
	
	@RpcService
	Map<String,Object> logoff(String personId);
	
	@RpcService
	void batchInsert(List<Map<String,Object>> persons);
}
