/*
 * Service that runs a cached report schema named by the request's "schema" id. It returns the rows
 * in "body", the schema's JSON, and the paging values.
 */
package ctd.chart.service;

import ctd.chart.ReportSchema;
import ctd.chart.ReportSchemaController;
import ctd.controller.exception.ControllerException;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.util.context.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleReport implements Service {

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		int code = 200;
		String msg = "Success";
		String id = (String)req.get("schema");
		try {
			ReportSchema reportSchema = ReportSchemaController.instance().get(id);
			if(reportSchema != null){
				List<Map<String, Object>> data = reportSchema.run(ctx);
				Map<String,Object> mutiData=new HashMap<String,Object>();
				res.put("body", data);
				res.put("schema", reportSchema.json());
				// The paging values are read from the context after run returns, so the response
				// carries whatever the context holds at that point.
				res.put("totalCount", ctx.value("totalCount"));
				res.put("pageSize", ctx.value("pageSize"));
				res.put("pageNo", ctx.value("pageNo"));
			}else{
				code = 404;
				msg = "NoSuchSchema";
			}
		} catch (ControllerException e) {
			e.printStackTrace();
			code = 500;
			msg = e.getMessage();
		}
		res.put("code", code);
		res.put("msg", msg);	
	}

	
}
