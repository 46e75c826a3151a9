/*
 * Creates or updates one record described by a schema, inside a transaction. After the schema and
 * body checks, the before-hook runs, then schema validation, then SimpleDAO create or update, then
 * the after-hook. For updates validation uses a fresh Context that switches off not-null checks
 * for fields absent from the body, so partial updates pass.
 */
package ctd.service.dao;

import java.util.Map;

import ctd.config.schema.Schema;
import ctd.config.schema.SchemaItem;
import ctd.dao.SimpleDAO;
import ctd.service.core.ServiceException;
import ctd.util.context.Context;
import ctd.validator.Validator;

/**
 * 按Schema保存一条记录(服务simpleSave):schema、op(create新增,update按主键修改body中给出的字段)、body(记录);
 * 保存前按Schema校验(dataValidateBySchema),响应body为主键的值(新增时含产生的主键)。子类可覆盖doBeforeExec/doAfterExec。
 */
public class SimpleSave extends DBService {

	public SimpleSave() {
		transactionSupport = true;
		dataValidateBySchema = true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		Schema sc = SimpleQuery.schema(req, res);
		if (sc == null) {
			return;
		}
		// The body must be a map of field id to value; any other type fails this cast.
		Map<String, Object> rec = (Map<String, Object>) req.get(BODY);
		if (rec == null) {
			res.put(RES_CODE, 403);
			res.put(RES_MESSAGE, "NoSaveDataFound");
			return;
		}
		// Any op other than exactly "update", including a missing one, means create.
		boolean update = "update".equals(req.get("op"));
		// The hook runs before validation, so changes it makes to rec are validated too.
		doBeforeExec(req, res, ctx);
		if (dataValidateBySchema) {
			// 修改时只校验给出的字段
			Context vctx = ctx;
			if (update) {
				// A new Context keeps these per-field switches out of the caller's ctx. Example:
				// items a, b and c with body {a, b} turn off the not-null check for c only.
				vctx = new Context();
				for (SchemaItem it : sc.getAllItemsList()) {
					if (!rec.containsKey(it.getId())) {
						Validator.setNeedValidateNotNull(it.getId(), false, vctx);
					}
				}
			}
			Validator.validate(sc, rec, vctx);
		}
		SimpleDAO dao = new SimpleDAO(sc, ctx);
		// The DAO uses the caller's ctx, not the validation context.
		res.put(BODY, update ? dao.update(rec) : dao.create(rec));
		doAfterExec(req, res, ctx);
	}

	public void doBeforeExec(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
	}

	public void doAfterExec(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
	}
}
