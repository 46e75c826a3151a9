/*
 * Declares @RpcService load and save of dom4j XML documents addressed by a type and id.
 */
package ctd.service.remote.base;

import ctd.util.annotation.RpcService;

import org.dom4j.Document;

public interface XmlResourceLoader {
	@RpcService
	public Document load(String type,String id) throws Exception;
	
	@RpcService
	public void save(Document doc, String type,String id) throws Exception;
}
