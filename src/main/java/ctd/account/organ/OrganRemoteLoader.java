/*
 * Loader exposed as an RPC service that answers each load by calling get on the shared
 * OrganController instance.
 */
package ctd.account.organ;

import ctd.controller.ConfigurableLoader;
import ctd.controller.exception.ControllerException;
import ctd.util.annotation.RpcService;

/**
 * 机构远程LOADER
 */
public class OrganRemoteLoader implements ConfigurableLoader<Organ>{

	@Override
	@RpcService
	public Organ load(String id) throws ControllerException {
		return OrganController.instance().get(id);
	}
}
