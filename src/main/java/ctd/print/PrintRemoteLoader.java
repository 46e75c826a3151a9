/*
 * Exposes Print lookup over RPC by passing each load to the PrintController singleton; a
 * ControllerException reaches the caller.
 */
package ctd.print;

import ctd.controller.ConfigurableLoader;
import ctd.controller.exception.ControllerException;
import ctd.util.annotation.RpcService;

public class PrintRemoteLoader implements ConfigurableLoader<Print> {
	@Override
	@RpcService
	public Print load(String key) throws ControllerException {
		return PrintController.instance().get(key);
	}
}
