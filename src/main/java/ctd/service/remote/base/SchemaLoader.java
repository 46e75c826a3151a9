package ctd.service.remote.base;

import ctd.util.annotation.RpcService;
import ctd.config.schema.Schema;

import org.dom4j.Document;

/**
 * RPC contract returning a schema either as an object or as a DOM document.
 */
public interface SchemaLoader {

	/**
	 * 获取配置对象
	 * @param id
	 * @return
	 */
	@RpcService
	public Schema getSchema(String id);

	/**
	 * 获取配置文件dom
	 * @param id
	 * @return
	 */
	
	@RpcService
	public Document getSchemaDoc(String id);
}
