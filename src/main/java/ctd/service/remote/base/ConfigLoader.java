/*
 * Declares two RPC methods that return an XML Document by id: one takes a multi-config controller
 * class, the other a single-config controller class.
 */
package ctd.service.remote.base;

import ctd.util.annotation.RpcService;
import ctd.config.MultiConfigController;
import ctd.config.SingleConfigController;

import org.dom4j.Document;

public interface ConfigLoader {
	@RpcService
	public Document getConfigDoc(Class<? extends MultiConfigController> cc, String id);

	@RpcService
	public Document getDefineDoc(Class<? extends SingleConfigController> cc, String id);
}
