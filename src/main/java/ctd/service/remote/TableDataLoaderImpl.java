/*
 * Exposes table queries as an RPC service by handing the query text and named parameters to the
 * shared TableDataController instance, whose result or ControllerException passes straight back.
 */
package ctd.service.remote;

import ctd.controller.exception.ControllerException;
import ctd.service.remote.base.TableDataLoader;
import ctd.service.remote.base.tabledata.TableDataController;
import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

public class TableDataLoaderImpl implements TableDataLoader {
	@RpcService
	public List<Object[]> query(String sql,Map<String, Object> parameters) throws ControllerException {
		return TableDataController.instance().query(sql, parameters);
	}

	
}
