/*
 * Database service dispatching on body.op: "batchDownload" finds data set records and hands them
 * to the downloadDataSetZip service, while "setSequence" writes DSequence values in the current
 * Hibernate session.
 */
package ctd.metadata.element;

import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.dao.SimpleDAO;
import ctd.service.core.ServiceException;
import ctd.service.core.ServiceExecutor;
import ctd.service.dao.DBService;
import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

public class BatchDownloadDataSetZip extends DBService {
	@SuppressWarnings("unchecked")
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> reqData = (Map<String, Object>) req.get("body");
		// Both checks run independently; an op matching neither does nothing.
		if (reqData.get("op").equals("batchDownload"))
			batchDownload(req, res, ctx);
		if (reqData.get("op").equals("setSequence"))
			setSequence(req, res, ctx);
	}

	private void setSequence(Map<String, Object> req,
			Map<String, Object> res, Context ctx) {
		Map<String, String> reqData = (Map<String, String>) ((Map<String, Object>) req
				.get("body")).get("data");
		Session ss = (Session) ctx.get("$dbSession");
		Query q = ss
				.createQuery("update RES_DataSetContent set DSequence =? where DataSetContentId=?");
		// One HQL update per map entry, reusing the query and rebinding both parameters: the entry
		// key binds to DSequence and String.valueOf(value) to the id, so a numeric value 12 binds
		// as "12".
		for (String key : reqData.keySet()) {
			q.setString(0, key);
			q.setString(1, String.valueOf(reqData.get(key)));
			q.executeUpdate();
		}
	}

	private void batchDownload(Map<String, Object> req,
			Map<String, Object> res, Context ctx) throws ServiceException {
		@SuppressWarnings("unchecked")
		Map<String, Object> batchData = (Map<String, Object>) ((Map<String, Object>) req
				.get("body")).get("batch");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> queryCnd = (List<Map<String, Object>>) batchData
				.get("cnd");
		// Criteria come from body.batch.cnd and the schema name from body.batch.schema.
		Schema schema = SchemaController.instance().getSchema((String) batchData.get("schema"));
		SimpleDAO dao = new SimpleDAO(schema,ctx);
		List<Map<String, Object>> record = dao.find(queryCnd).getRecords();
		Map body=(Map) req.get("body");
		// The records are put into the same request body, so the delegated service reads them as
		// dataSets.
		body.put("dataSets", record);

		ServiceExecutor.execute("downloadDataSetZip", req, res,
				ctx);
	}
}
