/*
 * Serves configuration documents to RPC callers. Both methods reflectively call the static
 * instance() method on the given controller class to obtain it. getConfigDoc marks a found
 * document's root with isRemote="true" and the domain DomainUtil derives from the id. Any failure
 * is logged at info level and yields null.
 */
package ctd.service.remote;

import ctd.util.annotation.RpcService;
import ctd.config.MultiConfigController;
import ctd.config.SingleConfigController;
import ctd.service.remote.base.ConfigLoader;
import ctd.util.DomainUtil;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigRemotor implements ConfigLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigRemotor.class);
	@RpcService
	public Document getConfigDoc(Class<? extends MultiConfigController> cls,
			String id) {
		try {
			// Passing a null argument list works because instance() is static; the class must
			// expose a public no-argument instance method.
			MultiConfigController c = (MultiConfigController)cls.getMethod("instance", (Class<?>[])null).invoke(cls, (Object[])null);
			Document doc = c.getConfigDoc(id);
			if(doc!=null){
				Element root = doc.getRootElement();
				root.addAttribute("isRemote", "true");
				root.addAttribute("domain", DomainUtil.getDomainById(id));
			}
			return doc;
		} catch (Exception e) {
			// With the exception as the trailing argument after the placeholder values, SLF4J logs
			// its stack trace as well.
			LOGGER.info("get doc[{}] from remote failed.",id,e);
		}
		return null;
	}

	@RpcService
	public Document getDefineDoc(Class<? extends SingleConfigController> cls, String domain) {
		try {
			SingleConfigController c = (SingleConfigController)cls.getMethod("instance", (Class<?>[])null).invoke(cls, (Object[])null);
			// getDefineDoc is found by reflection as a one-String-parameter method on cls and
			// invoked on the instance; the result is cast to Document.
			Document doc = (Document) cls.getMethod("getDefineDoc",String.class).invoke(c, domain);
			return doc;
		} catch (Exception e) {
			LOGGER.info("get defineDoc[{}] from remote failed.",cls.getName(),e);
		}
		return null;
	}
}
