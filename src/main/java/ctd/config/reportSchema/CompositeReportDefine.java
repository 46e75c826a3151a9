/*
 * Combines several child report definitions into one report. Render indexes are assigned
 * consecutively across the children, and the schema, query arguments and top condition are passed
 * on to each child. Every child's query merges its rows into a shared map keyed by group values,
 * so the result has one record per group, with aggregate columns from all children.
 */
package ctd.config.reportSchema;

import ctd.config.reportSchema.define.ReportSchema;
import ctd.config.schema.SchemaItem;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Element;

/**
 * 复合统计定义:由其下的各define(任一类型)组成,各子定义的结果按分组并为一组记录;
 * 第一个子定义给出分组项,其余子定义只加统计项(同报表的多个定义)。
 */
public class CompositeReportDefine implements ReportDefine {
	private List<ReportDefine> defines = new ArrayList<ReportDefine>();
	/**
	 * Render index for the first child; it must be set before setDefineXML, which reads it.
	 */
	private int startRenderIndex;

	@SuppressWarnings("unchecked")
	@Override
	public void setDefineXML(Element define) {
		int start = startRenderIndex;
		for (Element el : (List<Element>) define.elements("define")) {
			// Each child starts where the previous child's headers end; for example with start 0
			// and children of 3 and 2 headers, they start at 0 and 3.
			ReportDefine d = ReportDefineFactory.createInstance(el, start);
			start += d.getHeaderCount();
			defines.add(d);
		}
	}

	@Override
	public List<SchemaItem> getHeaders(boolean hasCodedValue) {
		List<SchemaItem> ls = new ArrayList<SchemaItem>();
		for (int i = 0; i < defines.size(); i++) {
			// Only the first child may contribute grouping headers; later children always give
			// aggregate headers only.
			ls.addAll(defines.get(i).getHeaders(i == 0 && hasCodedValue));
		}
		return ls;
	}

	@Override
	public int getHeaderCount() {
		int n = 0;
		for (ReportDefine d : defines) {
			n += d.getHeaderCount();
		}
		return n;
	}

	@Override
	public void setStartRenderIndex(int start) {
		this.startRenderIndex = start;
	}

	@Override
	public void setReportSchema(ReportSchema reportSchema) {
		for (ReportDefine d : defines) {
			d.setReportSchema(reportSchema);
		}
	}

	@Override
	public void setQueryArgs(List<SchemaItem> queryArgs) {
		for (ReportDefine d : defines) {
			d.setQueryArgs(queryArgs);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void addCondition(List topCnd) {
		for (ReportDefine d : defines) {
			// The same top condition list object is handed to every child.
			d.addCondition(topCnd);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<HashMap> runSingleMode(Context ctx) {
		// Insertion order keeps groups in the order they are first seen.
		HashMap<String, HashMap> container = new LinkedHashMap<String, HashMap>();
		runMutiMode(container, ctx);
		List<HashMap> data = new ArrayList<HashMap>(container.values());
		// All groups are reported as one page: totalCount and pageSize equal the group count and
		// pageNo is 1.
		ctx.put("totalCount", data.size());
		ctx.put("pageSize", data.size());
		ctx.put("pageNo", 1);
		return data;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void runMutiMode(HashMap<String, HashMap> data, Context ctx) {
		for (ReportDefine d : defines) {
			// Children run in order, and later children overwrite same-named fields in records
			// that already exist.
			d.runMutiMode(data, ctx);
		}
	}
}
