/*
 * Serves schema definitions to remote clients. getSchema fetches a schema from SchemaController,
 * marks it remote and sets its domain from DomainUtil. getSchemaDoc reuses getSchema and returns
 * the schema's define document, or null when no schema has that id.
 */
package ctd.service.remote;

import ctd.util.annotation.RpcService;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.service.remote.base.SchemaLoader;
import ctd.util.DomainUtil;

import org.dom4j.Document;

/**
 * SchemaLoader的实现类，提供给客户端使用
 */
public class SchemaRemoter implements SchemaLoader {
	/*
	 * 根据id查找Schema对象
	 */
	@Override
	@RpcService
	public Schema getSchema(String id) {
		Schema sc = SchemaController.instance().getSchema(id);
		if (sc != null) {
			sc.setRemote(true);
			sc.setDomain(DomainUtil.getDomainById(id));
		}
		return sc;
	}

	/*
	 * 根据id查找Schema的原有定义
	 */
	@Override
	@RpcService
	public Document getSchemaDoc(String id) {
		Schema sc = getSchema(id);
		if (sc != null)
			return sc.getDefineDoc();
		return null;
	}
}
