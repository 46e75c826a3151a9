/*
 * Runs a schema-based paged query through SimpleDAO and fills the response with records, total
 * count and the effective paging values. Validation of the schema id is shared with SimpleRemove
 * and SimpleSave through the static schema() helper, which writes an error code into the response
 * and returns null. Subclass hooks run before the query and after the response is filled.
 */
package ctd.service.dao;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.dao.QueryResult;
import ctd.dao.SimpleDAO;
import ctd.service.core.ServiceException;
import ctd.util.JSONUtils;
import ctd.util.context.Context;

/**
 * 按Schema查询记录(服务simpleQuery):schema、cnd(表达式,列表或其JSON文本)、pageNo(从1开始)、pageSize(0为不分页);
 * 响应body为记录,totalCount为符合条件的记录总数。子类可覆盖doBeforeExec/doAfterExec。
 */
public class SimpleQuery extends DBService {

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		Schema sc = schema(req, res);
		if (sc == null) {
			// schema() has already written the error code and message.
			return;
		}
		// The hook runs before cnd is read, so it can still change the condition in req.
		doBeforeExec(req, res, ctx);
		Object cnd = req.get("cnd");
		if (cnd instanceof String) {
			// An empty string means no condition; other text must be a JSON list. Any other
			// non-list cnd value fails the cast below.
			cnd = StringUtils.isEmpty((String) cnd) ? null : JSONUtils.parse((String) cnd, List.class);
		}
		// Example: pageNo "2" and pageSize "20" give page 2 of 20; absent or empty values give
		// page 1 with pageSize 0. A non-numeric value throws NumberFormatException.
		int pageNo = toInt(req.get("pageNo"), 1);
		int pageSize = toInt(req.get("pageSize"), 0);
		QueryResult qr = new SimpleDAO(sc, ctx).find((List<?>) cnd, pageNo, pageSize, null, null);
		res.put(BODY, qr.getRecords());
		res.put("totalCount", qr.getTotalCount());
		// The echoed values are the effective ones after defaults, not the raw request strings.
		res.put("pageNo", pageNo);
		res.put("pageSize", pageSize);
		doAfterExec(req, res, ctx);
	}

	public void doBeforeExec(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
	}

	public void doAfterExec(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
	}

	/**
	 * 请求的schema,缺少或不存在时写入响应码并返回null
	 */
	static Schema schema(Map<String, Object> req, Map<String, Object> res) {
		String id = (String) req.get("schema");
		if (StringUtils.isEmpty(id)) {
			// 401 for a missing or empty id, 402 for an unknown one; callers stop on a null
			// return.
			res.put(RES_CODE, 401);
			res.put(RES_MESSAGE, "SchemaIdMissed");
			return null;
		}
		Schema sc = SchemaController.instance().getSchema(id);
		if (sc == null) {
			res.put(RES_CODE, 402);
			res.put(RES_MESSAGE, "NoSuchSchema");
		}
		return sc;
	}

	private static int toInt(Object v, int def) {
		return v == null || "".equals(v) ? def : Integer.parseInt(String.valueOf(v));
	}
}
