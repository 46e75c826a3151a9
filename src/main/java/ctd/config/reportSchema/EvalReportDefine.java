/*
 * Adds computed columns by evaluating each header's expression against rows other defines have
 * already gathered. Only items with an eval value are kept, but the render-index counter advances
 * for every item, so positions match the XML order. In multi mode each row is exposed to
 * expressions as "r" and results are written back into that row under the header id. Single mode
 * returns an empty list, and conditions, query args and the schema are ignored.
 */
package ctd.config.reportSchema;

import ctd.config.reportSchema.define.ReportSchema;
import ctd.config.schema.SchemaItem;
import ctd.util.context.Context;
import ctd.util.context.HashMapContext;
import ctd.util.exp.ExpException;
import ctd.util.exp.ExpRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class EvalReportDefine implements ReportDefine {
	private List<SchemaItem> headers = new ArrayList<SchemaItem>();
	private int startRenderIndex;

	@SuppressWarnings("unchecked")
	@Override
	public void setDefineXML(Element define) {
		List<Element> els = (List) define.selectNodes("headers/item");
		int i = this.startRenderIndex;
		for (Element el : els) {
			int index = Integer.parseInt(el.attributeValue("renderIndex",
					String.valueOf(i)));
			SchemaItem si = new SchemaItem(el, index);
			if (si.isEvalValue()) {
				headers.add(si);
			}
			// Counting skipped items too keeps later defines' start indexes consistent with
			// getHeaderCount only if every item is eval, so mixing kinds shifts numbering.
			i++;
		}
	}

	@Override
	public void addCondition(List topCnd) {

	}

	@Override
	public List<SchemaItem> getHeaders(boolean group) {
		List<SchemaItem> ls = new ArrayList<SchemaItem>();
		for (SchemaItem i : headers) {
			ls.add(i);
		}
		return ls;
	}

	@Override
	public int getHeaderCount() {
		return headers.size();
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public void setStartRenderIndex(int start) {
		this.startRenderIndex = start;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void runMutiMode(HashMap<String, HashMap> data, Context ctx) {
		try {
			for (HashMap r : data.values()) {
				Context rCtx = new HashMapContext(r);
				// The caller's context is reused and "r" is replaced for each row, so expressions
				// see only the current row.
				ctx.putCtx("r", rCtx);
				for (SchemaItem h : headers) {
					String id = h.getId();
					Object v = ExpRunner.run(h.exp(), ctx);
					r.put(id, v);
				}
			}
		} catch (ExpException e) {
			// An expression failure ends the whole loop; rows already processed keep their
			// computed values and the rest get none.
			e.printStackTrace();
		}
	}

	@Override
	public List<HashMap> runSingleMode(Context ctx) {
		List<HashMap> data = new ArrayList<HashMap>();
		return data;
	}

	@Override
	public void setQueryArgs(List<SchemaItem> queryArgs) {
	}

	@Override
	public void setReportSchema(ReportSchema schema) {
	}
}
