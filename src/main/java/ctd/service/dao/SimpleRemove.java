/*
 * Deletes records matching one field value through SimpleDAO inside a transaction. The field comes
 * from the fieldName/fieldValue request entries. Without them it falls back to the schema's
 * primary key and the PKEY entry. Requests with no usable field or value get code 401 before any
 * hook or delete runs.
 */
package ctd.service.dao;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

import ctd.config.schema.Schema;
import ctd.dao.SimpleDAO;
import ctd.service.core.ServiceException;
import ctd.util.context.Context;

/**
 * 按Schema删除记录(服务simpleRemove):schema,及pkey(主键的值)或fieldName/fieldValue(字段等于该值的记录);
 * 响应body为删除的记录数。子类可覆盖doBeforeExec/doAfterExec。
 */
public class SimpleRemove extends DBService {

	public SimpleRemove() {
		transactionSupport = true;
	}

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		Schema sc = SimpleQuery.schema(req, res);
		if (sc == null) {
			return;
		}
		String name = (String) req.get(fieldName);
		Object value = req.get(fieldValue);
		// An explicit field name wins; the primary key is used only when none is given and the
		// schema defines a key.
		if (StringUtils.isEmpty(name) && sc.getKey() != null) {
			name = sc.getKey().getId();
			value = req.get(PKEY);
		}
		// Example: no field name and a schema without a key leave name empty, so the request fails
		// with PkeyMissing.
		if (StringUtils.isEmpty(name) || value == null) {
			res.put(RES_CODE, 401);
			res.put(RES_MESSAGE, "PkeyMissing");
			return;
		}
		doBeforeExec(req, res, ctx);
		// The response body is whatever removeByFieldValue returns for the matched records.
		res.put(BODY, new SimpleDAO(sc, ctx).removeByFieldValue(name, value));
		doAfterExec(req, res, ctx);
	}

	public void doBeforeExec(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
	}

	public void doAfterExec(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
	}
}
