/*
 * Contract for running a query with named parameters and getting back each result row as an Object
 * array.
 */
package ctd.service.remote.base;

import ctd.controller.exception.ControllerException;
import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

public interface TableDataLoader {
	@RpcService
	public List<Object[]> query(String sql, Map<String, Object> parameters)
			throws ControllerException;

}
