/*
 * One data source of a report: parsed from a define element, it exposes its headers and their
 * count, receives the schema, query args and conditions, then either returns rows alone or merges
 * them into a shared map keyed by group.
 */
package ctd.config.reportSchema;

import ctd.config.reportSchema.define.ReportSchema;
import ctd.config.schema.SchemaItem;
import ctd.util.context.Context;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public interface ReportDefine {
	public void setDefineXML(Element e);

	public List<SchemaItem> getHeaders(boolean hasCodedValue);

	public int getHeaderCount();

	public void setStartRenderIndex(int start);

	public void setReportSchema(ReportSchema reportSchema);

	public void setQueryArgs(List<SchemaItem> queryArgs);

	@SuppressWarnings("rawtypes")
	public void addCondition(List topCnd);

	public List<HashMap> runSingleMode(Context ctx);

	@SuppressWarnings("rawtypes")
	public void runMutiMode(HashMap<String, HashMap> data, Context ctx);
}
