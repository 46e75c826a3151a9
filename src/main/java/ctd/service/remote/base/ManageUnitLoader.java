/*
 * Declares @RpcService operations on map-shaped unit records; a single record is found or removed
 * by a user string plus a unit string.
 */
package ctd.service.remote.base;

import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

public interface ManageUnitLoader {
	@RpcService
	Map<String,Object> find(String user,String unit);
	
	@RpcService
	Map<String,Object> save(Map<String,Object> r);
	
	@RpcService
	Map<String,Object> remove(String user,String unit);
	
	@RpcService
	void batchInsert(List<Map<String,Object>> units);
}
