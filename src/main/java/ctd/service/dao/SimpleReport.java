/*
 * Runs the report schema named by the request's schema key and returns its rows, its JSON
 * definition and paging values. The request is wrapped and placed in ctx as "q" before the schema
 * lookup, so both getSchemaDynamic and run can read request parameters through ctx. An unknown
 * schema yields 404 NoSuchSchema.
 */
package ctd.service.dao;

import ctd.config.reportSchema.ReportSchemaController;
import ctd.config.reportSchema.define.ReportSchema;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.util.context.Context;
import ctd.util.context.HashMapContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleReport implements Service {

	@Override
	@SuppressWarnings("all")
	public void execute(Map<String, Object> request, Map<String, Object> response, Context ctx)
			throws ServiceException {
		int code = 200;
		String msg = "Success";
		// The cast requires the request to be a HashMap instance.
		Context qCtx = new HashMapContext((HashMap)request);
		ctx.putCtx("q",qCtx);
		String id = (String)request.get("schema");
		ReportSchema reportSchema = ReportSchemaController.instance().getSchemaDynamic(id,ctx);
		if(reportSchema!=null){
			List<HashMap> data = reportSchema.run(ctx);
			Map<String,Object> schema = new HashMap<String,Object>();
			response.put("body", data);
			response.put("schema",reportSchema.json(ctx));
			// The paging values are read from ctx after run, so they reflect whatever state run
			// left there.
			response.put("totalCount",ctx.value("totalCount"));
			response.put("pageSize",ctx.value("pageSize"));
			response.put("pageNo",ctx.value("pageNo"));
		}else{
			code = 404;
			msg = "NoSuchSchema";
		}
		response.put("x-response-code", code);
		response.put("x-response-msg", msg);

	}

}
