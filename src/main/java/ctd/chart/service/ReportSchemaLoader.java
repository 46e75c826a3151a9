package ctd.chart.service;

import ctd.chart.ReportSchema;
import ctd.chart.ReportSchemaController;
import ctd.controller.exception.ControllerException;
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
			ReportSchema reportSchema = ReportSchemaController.instance().get(id);
			if(reportSchema != null){
				res.put("body", reportSchema.json());
			}else{
				code = 404;
				msg = "NoSuchSchema";
			}
		} catch (ControllerException e) {
			e.printStackTrace();
		}
		res.put("code", code);
		res.put("msg", msg);
	}
}
