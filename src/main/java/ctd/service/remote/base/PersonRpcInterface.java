/*
 * Declares an RPC contract for person records: four find overloads (by start and limit, by id, by
 * query map, and with no arguments) plus update, save and remove. Each of these takes or returns a
 * map, and the three write methods may throw.
 */
package ctd.service.remote.base;

import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

public interface PersonRpcInterface {

	@RpcService
	public List<Map<String, Object>> find(int start, int limit);

	@RpcService
	public Map<String, Object> find(String id);
	
	@RpcService
	public Map<String, Object> find(Map<String, Object> query);
	
	@RpcService
	public Map<String, Object> find();
	
	/**
	 * 更新接口
	 * @param pars
	 * @return
	 */
	@RpcService
	public Map<String, Object> update(Map<String, Object> pars) throws Exception;
	
	/**
	 * 保存接口
	 * @param pars
	 * @return
	 */
	@RpcService
	public Map<String, Object> save(Map<String, Object> pars) throws Exception;
	
	/**
	 * 删除接口
	 * @param id
	 * @return
	 */
	@RpcService
	public Map<String, Object> remove(String id) throws Exception;
}
