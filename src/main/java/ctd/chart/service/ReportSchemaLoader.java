/*
 * Service that looks up a report schema by the request's "schema" id through the dynamic
 * controller, returns its JSON in "body", and reports 404 when no schema comes back.
 */
package ctd.chart.service;

import ctd.config.reportSchema.ReportSchemaController;
import ctd.config.reportSchema.define.ReportSchema;
import ctd.service.core.Service;
import ctd.util.context.Context;

import java.util.Map;

public class ReportSchemaLoader implements Service{

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) {
		int code = 200;
		String msg = "Success";
		String id = (String) req.get("schema");
		try {
			ReportSchema reportSchema = ReportSchemaController.instance().getSchemaDynamic(id, ctx);
			if(reportSchema != null){
				res.put("body", reportSchema.json(ctx));
			}else{
				code = 404;
				msg = "NoSuchSchema";
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			msg = e.getMessage();
		}
		res.put(RES_CODE, code);
		res.put(RES_MESSAGE, msg);
	}
}
