/*
 * Holds a parsed report definition and runs it. setDefineDoc reads the title, merges a request
 * condition ("q.cnd", a list or JSON string) with the document's condition element, parses query
 * args, then builds one ReportDefine per "define" element, giving each the running header count as
 * start index and the combined condition. run lets a single define produce rows alone, or has
 * every define merge rows into one ordered map keyed by group. Headers are gathered from all
 * defines, sorted and cached on first use; json and getSubTitle describe the report and its
 * arguments for display.
 */
package ctd.config.reportSchema.define;

import ctd.config.DocConfig;
import ctd.config.SortComparator;
import ctd.config.Sortable;
import ctd.config.reportSchema.ReportDefine;
import ctd.config.reportSchema.ReportDefineFactory;
import ctd.config.schema.SchemaItem;
import ctd.config.schema.TypeValueUtil;
import ctd.util.ConfigValueParser;
import ctd.util.MapperUtil;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportSchema extends DocConfig {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ReportSchema.class);
	protected static ObjectMapper jsonMapper = MapperUtil.getJsonMapper();
	protected String title;
	/**
	 * Cached header maps, null until getHeaders first runs.
	 */
	protected List<HashMap<String, Object>> headers;
	protected List<ReportDefine> defines = new ArrayList<ReportDefine>();
	protected HashMap<String, String> diggers;
	protected HashMap<String, String> chartInfo;
	/**
	 * Combined condition handed to every define; stays null when neither request nor document
	 * supplies one.
	 */
	@SuppressWarnings("rawtypes")
	protected List cnds;
	protected Context ctx;
	protected List<SchemaItem> queryArgs = new ArrayList<SchemaItem>();

	public void setDefineDoc(Document doc, Context ctx) {
		// The request condition is read first so the one-argument overload can merge the document
		// condition into it; an unparsable string is logged and leaves cnds unchanged.
		this.ctx = ctx;
		List recieveCnd = null;
		Object tempcnd = ctx.get("q.cnd");
		if (tempcnd instanceof List) {
			recieveCnd = (List) tempcnd;
		} else if (tempcnd instanceof String) {
			try {
				cnds = jsonMapper.readValue((String) tempcnd, List.class);
			} catch (Exception e) {
				LOGGER.error("parse reportCondition failed:", e);
			}
		}

		if (recieveCnd != null) {
			cnds = recieveCnd;
		}
		setDefineDoc(doc);
	}

	public void setDefineDoc(Document doc) {
		Element root = doc.getRootElement();
		title = root.attributeValue("title", "");
		Element cnd = root.element("condition");
		if (cnd != null) {
			try {
				if (cnds == null) {
					// Single quotes become double quotes so the text parses as JSON, e.g.
					// ['eq','a',1] becomes ["eq","a",1].
					cnds = jsonMapper.readValue(cnd.getText()
							.replaceAll("'", "\""), List.class);
				} else {
					// A condition already led by "and" gets the document condition appended as
					// another operand, mutating the list taken from the context; otherwise both
					// are wrapped, e.g. [eq,a,1] and [eq,b,2] give [and,[eq,a,1],[eq,b,2]]. An
					// empty list makes get(0) throw, which is caught and logged.
					if (cnds.get(0).equals("and")) {
						cnds.add(jsonMapper.readValue(cnd.getText().replaceAll(
								"'", "\""), List.class));
					} else {
						List o = new ArrayList();
						o.add("and");
						o.add(cnds);
						o.add(jsonMapper.readValue(cnd.getText().replaceAll(
								"'", "\""), List.class));
						cnds = o;
					}
				}
			} catch (Exception e) {
				LOGGER.error("parse reportCondition failed:", e);
			}
		}

		List<Element> els = (List) root.selectNodes("queryArgs/arg");
		int i = 0;
		for (Element el : els) {
			// Query args are numbered 0, 1, 2 in document order, separately from render indexes.
			SchemaItem si = new SchemaItem(el, i);
			this.queryArgs.add(si);
			i++;
		}

		els = root.elements("define");
		int startRenderIndex = 0;
		for (Element el : els) {
			// Each define starts after the previous ones' headers, e.g. defines with 2 and 3
			// headers start at 0 and 2, and a third would start at 5.
			ReportDefine define = ReportDefineFactory.createInstance(el,
					startRenderIndex);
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
				// A repeated match attribute keeps the last target.
				diggers.put(dig.attributeValue("match"),
						dig.attributeValue("target"));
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

	public String getTitle() {
		return this.title;
	}

	public List<HashMap<String, Object>> getHeaders() {
		if (headers == null) {
			List<SchemaItem> ls = new ArrayList<SchemaItem>();

			int i = 0;
			for (ReportDefine define : defines) {
				if (i == 0) {
					// The first define supplies all headers including coded ones and its returned
					// list is then appended to; the rest omit coded ones so the group column
					// appears once.
					ls = define.getHeaders(true);
				} else
					ls.addAll(define.getHeaders(false));
				i++;
			}
			Comparator<Sortable> c = new SortComparator();
			Collections.sort(ls, c);
			headers = new ArrayList<HashMap<String, Object>>();
			for (SchemaItem it : ls) {
				headers.add(it.data());
			}
		}
		return headers;
	}

	/**
	 * Gives every header column a placeholder so rows merged from several defines carry all keys
	 * even when a define has no data for a group; type codes below 7 get 0, others "".
	 */
	public HashMap<String, Object> createEmptyRecord() {
		HashMap<String, Object> r = new HashMap<String, Object>();
		List<HashMap<String, Object>> headers = this.getHeaders();
		for (HashMap<String, Object> h : headers) {
			int type = TypeValueUtil.getStaticType((String) h.get("type"));
			String id = (String) h.get("id");
			if (type < 7)
				r.put(id, 0);
			else
				r.put(id, "");
		}
		return r;
	}

	@SuppressWarnings({ "rawtypes" })
	public List<HashMap> run(Context ctx) {
		List<HashMap> data = null;
		// One define returns its own rows and leaves paging values in ctx untouched.
		if (defines.size() == 1) {
			data = defines.get(0).runSingleMode(ctx);
		} else {
			HashMap<String, HashMap> container = new LinkedHashMap<String, HashMap>();
			for (ReportDefine define : defines) {
				define.runMutiMode(container, ctx);
			}
			// Merged rows come out in first-seen key order, and paging is reported as a single
			// page holding every row.
			data = new ArrayList<HashMap>();
			data.addAll(container.values());
			ctx.put("totalCount", data.size());
			ctx.put("pageSize", data.size());
			ctx.put("pageNo", 1);
		}
		return data;
	}

	public String getSubTitle(Context ctx) {
		StringBuffer subCaption = new StringBuffer();
		for (SchemaItem arg : queryArgs) {
			// Hidden args are skipped; each visible one appends "alias:value ", with coded values
			// shown as display text, e.g. "Type:A Area:B ".
			String argName = "q." + arg.getId();
			if (arg.getProperty("hidden") != null)
				continue;
			subCaption.append(arg.getProperty("alias")).append(":");
			if (arg.isCodedValue()) {
				subCaption.append(arg.getDisplayValue(ctx.value(argName)));
			} else {
				subCaption.append(ctx.value(argName));
			}
			subCaption.append(" ");
		}
		return subCaption.toString();
	}

	public ReportDefine getReportDefine() {
		return getReportDefine(0);
	}

	public ReportDefine getReportDefine(int i) {
		if (i >= defines.size())
			return null;
		return defines.get(i);
	}

	public HashMap<String, String> getDiggers() {
		return diggers;
	}

	public String getChartTemplate() {
		// Without a chart element chartInfo is null and this throws NullPointerException.
		return chartInfo.get("template");
	}

	public int getChartLimit() {
		Object v = chartInfo.get("limit");
		// A limit that is not an integer string throws NumberFormatException; a missing one gives
		// 0.
		if (v != null)
			return Integer.valueOf((String) v);
		else
			return 0;
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> json(Context ctx) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		List<HashMap<String, Object>> args = new ArrayList<HashMap<String, Object>>();
		try {

			List<HashMap<String, Object>> headers = this.getHeaders();
			List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) headers;

			List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
			for (HashMap<String, Object> h : list) {
				items.add(h);
			}
			data.put("title", title);
			data.put("items", items);
			data.put("args", args);
			for (SchemaItem arg : queryArgs) {
				HashMap<String, Object> argData = arg.data();
				// Default values are resolved against the context by ConfigValueParser; coded args
				// turn into a key/text pair so the client can show the text.
				if (argData.containsKey("defaultValue")) {
					String v = ConfigValueParser.parse(arg.getDefaultValue(),
							ctx);
					if (arg.isCodedValue()) {
						HashMap<String, Object> cv = new HashMap<String, Object>();
						cv.put("key", v);
						cv.put("text", arg.getDisplayValue(v));
						argData.put("defaultValue", cv);
					} else
						argData.put("defaultValue", v);
				}
				if (argData.containsKey("dic")) {
					HashMap<String, Object> dic = (HashMap<String, Object>) argData
							.get("dic");
					// A dictionary parentKey is resolved against ctx too and written back into the
					// dic map inside argData.
					if (dic.containsKey("parentKey")) {
						String v = ConfigValueParser.parse(
								(String) dic.get("parentKey"), ctx);
						dic.put("parentKey", v);
					}
				}
				args.add(argData);
			}
			data.put("diggers", diggers);
			data.put("chart", chartInfo);
		} catch (Exception e) {
		}
		return data;
	}
}
