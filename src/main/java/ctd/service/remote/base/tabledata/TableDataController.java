/*
 * Process-wide holder that routes every query to a replaceable TableDataLoader, which starts as
 * the local Hibernate loader until setLoader swaps it.
 */
package ctd.service.remote.base.tabledata;

import ctd.controller.exception.ControllerException;
import ctd.service.remote.base.TableDataLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableDataController {

	protected TableDataLoader loader;

	private static TableDataController _instance;

	public TableDataController() {
		this.setLoader(new TableDataLocalLoader());
		// Each construction overwrites the shared instance, so a later new TableDataController()
		// becomes what instance() returns.
		_instance = this;
	}

	public static TableDataController instance() {
		if (_instance == null)
			_instance = new TableDataController();
		return _instance;
	}

	public void setLoader(TableDataLoader loader) {
		this.loader = loader;
	}

	public List<Object[]> query(String sql) throws ControllerException {
		// An empty map means the loader's binding loop sets no parameters.
		Map<String, Object> parameters = new HashMap<String, Object>();
		return query(sql, parameters);
	}

	public List<Object[]> query(String sql, Map<String, Object> parameters)
			throws ControllerException {
		return loader.query(sql, parameters);
	}

}
