/*
 * Builds a report from an XML definition in its constructor and runs it with cumulative totals.
 * The constructor merges the root condition into the inherited cnds and reads the query args. It
 * creates one ReportDefine per define element, each getting that condition and a render index that
 * continues after the previous define's headers, and it also reads digger and chart settings.
 * run() executes a single define alone, or several into one shared keyed container. It then
 * replaces the first header column of every define with a running total down the rows.
 */
package ctd.config.reportSchema.define;

import ctd.config.reportSchema.ReportDefine;
import ctd.config.reportSchema.ReportDefineFactory;
import ctd.config.schema.SchemaItem;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

/**
 * 结构相同的多组数据合并汇总
 * 
 */
public class ReportSchemaSum extends ReportSchema {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReportSchemaSum.class);

	public ReportSchemaSum(Document doc) {

		Element root = doc.getRootElement();
		id = root.attributeValue("id", "");
		title = root.attributeValue("title", "");
		Element cnd = root.element("condition");
		if (cnd != null) {
			try {
				// A later condition is appended to an existing "and" list, or both are wrapped in
				// a new ["and", old, new] list.
				if (cnds == null) {
					cnds = jsonMapper.readValue(cnd.getText(), List.class);
				} else {
					if (cnds.get(0).equals("and")) {
						cnds.add(jsonMapper.readValue(cnd.getText(), List.class));
					} else {
						List cndsArr = new ArrayList();
						cndsArr.add("and");
						cndsArr.add(cnds);
						cndsArr.add(jsonMapper.readValue(cnd.getText(), List.class));
						cnds = cndsArr;
					}

				}
			} catch (Exception e) {
				LOGGER.error("parse reportCondition failed:", e);
			}
		}
		List<Element> els = (List) root.selectNodes("queryArgs/arg");
		int i = 0;
		for (Element el : els) {
			SchemaItem si = new SchemaItem(el, i);
			queryArgs.add(si);
			i++;
		}
		els = root.elements("define");
		int startRenderIndex = 0;
		for (Element el : els) {
			ReportDefine define = ReportDefineFactory.createInstance(el, startRenderIndex);
			define.setReportSchema(this);
			define.setQueryArgs(queryArgs);
			startRenderIndex += define.getHeaderCount();
			if (cnds != null)
				define.addCondition(cnds);
			defines.add(define);
		}
		Element el = root.element("digger");
		if (el != null) {
			diggers = new HashMap<String, String>();
			els = el.elements();
			for (Element dig : els) {
				diggers.put(dig.attributeValue("match"), dig.attributeValue("target"));
			}
		}
		el = root.element("chart");
		if (el != null) {
			chartInfo = new HashMap<String, String>();
			chartInfo.put("template", el.attributeValue("template"));
			chartInfo.put("chartType", el.attributeValue("chartType"));
			chartInfo.put("limit", el.attributeValue("limit"));
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public List<HashMap> run(Context ctx) throws DataAccessException {
		List<HashMap> data = null;
		if (defines.size() == 1) {
			data = defines.get(0).runSingleMode(ctx);
		} else {
			// Because this is a LinkedHashMap, rows keep the order in which the defines first
			// added their keys.
			HashMap<String, HashMap> container = new LinkedHashMap<String, HashMap>();
			for (ReportDefine define : defines) {
				define.runMutiMode(container, ctx);
			}
			data = new ArrayList<HashMap>();
			data.addAll(container.values());
			ctx.put("totalCount", data.size());
			ctx.put("pageSize", data.size());
			ctx.put("pageNo", 1);
		}
		// Each row after the first receives the sum of itself and all earlier rows. Example: 2, 3,
		// 5 become 2, 5, 10. sumitem starts as a copy of the first row's entries, so the first row
		// itself is left unchanged.
		if (data.size() > 0) {
			List<String> fields = new ArrayList<String>();
			for (ReportDefine define : defines) {
				// Every row must hold a parseable value for each of these fields, or the summing
				// throws.
				fields.add(((SchemaItem) define.getHeaders(false).get(0)).getId());
			}
			HashMap sumitem = new HashMap();
			sumitem.putAll(data.get(0));
			for (int i = 1; i < data.size(); i++) {
				HashMap ditem = data.get(i);
				for (String key : fields) {
					double sum = Double.parseDouble(sumitem.get(key).toString())
							+ Double.parseDouble(ditem.get(key).toString());

					ditem.put(key, sum);
					sumitem.put(key, sum);
				}
			}
		}
		return data;
	}
}
