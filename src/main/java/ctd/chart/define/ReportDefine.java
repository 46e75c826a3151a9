/*
 * Contract for one report definition built from an XML element: it exposes header items, takes a
 * schema, query arguments and conditions, and produces rows as a list or merges them into a map
 * the caller passes in.
 */
package ctd.chart.define;

import ctd.chart.ReportSchema;
import ctd.schema.SchemaItem;
import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public interface ReportDefine{

	void setDefineXML(Element defineXML);
	
	List<SchemaItem> getHeaders(boolean hide);
	
	int getHeaderCount();
	
	void setStartRenderIndex(int startIndex);

	void setReportSchema(ReportSchema reportSchema);

	void setQueryArgs(List<SchemaItem> queryArgs);

	void addCondition(List<Object> conditions);

	List<Map<String, Object>> runSingleMode(Context ctx);
	
	void runMutiMode(Map<String, Map<String, Object>> ret, Context ctx);	
}
