/*
 * Builds a report from the define elements of an XML document and narrows one grouping column to
 * the next code level of the selected unit. The constructor merges the condition, collects query
 * args, resolves the unit, wraps matching header expressions in substr, and derives a length
 * condition that is attached to the defines. run picks a path by the number of defines. One define
 * runs alone. Two defines produce rows where the first define's values are percentages of the
 * second's. More than two merge into one map and are sorted by numeric group keys.
 */
package ctd.config.reportSchema.define;

import ctd.config.reportSchema.ReportDefine;
import ctd.config.reportSchema.ReportDefineFactory;
import ctd.config.schema.SchemaItem;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.util.ConfigValueParser;
import ctd.util.context.Context;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

public class ReportSchemaDynamicPercent extends ReportSchema {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ReportSchemaDynamicPercent.class);
	private List dictionaryItem = null;
	/**
	 * The selected unit code, taken from q.<field> or from the parsed default of the query arg
	 * whose id equals the field; its length picks the next level.
	 */
	private String unit;

	public ReportSchemaDynamicPercent(final Document doc, final Context ctx) {
		Element root = doc.getRootElement();
		id = root.attributeValue("id", "");
		title = root.attributeValue("title", "");
		Element cnd = root.element("condition");
		if (cnd != null) {
			try {
				if (cnds == null)
					cnds = jsonMapper.readValue(cnd.getText(), List.class);
				else {
					if (cnds.get(0).equals("and")) {
						cnds.add(jsonMapper.readValue(cnd.getText(),
								List.class));
					} else {
						List o = new ArrayList();
						o.add("and");
						o.add(cnds);
						o.add(jsonMapper.readValue(cnd.getText(),
								List.class));
						cnds = o;
					}
				}
			} catch (Exception e) {
				LOGGER.error("parse reportCondition failed:", e);
			}
		}

		// get queryArgs
		List<org.dom4j.Element> els = (List) root.selectNodes("queryArgs/arg");
		int i = 0;

		String field = root.element("field").attributeValue("id");
		String dic = root.element("field").attributeValue("dic");
		// The mere presence of a limit attribute switches the length condition from greater-than
		// to equal.
		boolean limit = root.element("field").attributeValue("limit") != null;
		if (dic == null)
			dic = field;

		String defaultValue = "";
		for (org.dom4j.Element el : els) {
			SchemaItem si = new SchemaItem(el, i);
			if (si.getId().equals(field)) {
				defaultValue = ConfigValueParser.parse(si.getDefaultValue(),
						ctx);
			}
			queryArgs.add(si);
			i++;
		}

		els = root.elements("define");
		int startRenderIndex = 0;
		String expr = "";
		unit = (String) ctx.get("q." + field);
		if (unit == null)
			unit = defaultValue;
		Dictionary dictionary = Dictionaries.instance().getDic(dic);
		dictionaryItem = dictionary.getSlice(unit, 0, "", 0, 0, ctx);

		for (org.dom4j.Element el : els) {
			List<org.dom4j.Element> headers = (List) el.selectNodes("headers/item");
			for (org.dom4j.Element h : headers) {
				// Only headers that carry an expr are rewritten, e.g. expr a.code with unit 330100
				// becomes substr(a.code,1,9). expr keeps its last value across define elements.
				if (h.attributeValue("id").equals(field)) {
					expr = h.attributeValue("expr");
					if (expr == null)
						continue;
					h.setAttributeValue("expr",
							"substr(" + expr + ",1," + this.getNextLevel(unit)
									+ ")");
				}
			}
			try {
				// The length condition is built once, while cnds is still empty, and reused for
				// every later define. For a six-character unit (next level 9), limit gives
				// length(expr) = 9; otherwise it gives length(expr) > 8, which also admits deeper
				// codes.
				if (cnds == null && expr.length() > 0) {
					if (limit) {
						cnds = jsonMapper
								.readValue(
										"['eq',['$','length(" + expr + ")'],['i',"
												+ this.getNextLevel(unit)
												+ "]]", List.class);
					} else {
						cnds = jsonMapper
								.readValue(
										"['gt',['$','length(" + expr + ")'],['i',"
												+ (this.getNextLevel(unit) - 1)
												+ "]]", List.class);
					}
				}
			} catch (Exception e) {
				LOGGER.error("parse reportCondition failed:", e);
			}

			// Each define element is used directly rather than copied, so the header edits above
			// become part of it.
			ReportDefine define = ReportDefineFactory.createInstance(el,
					startRenderIndex);
			define.setReportSchema(this);
			define.setQueryArgs(queryArgs);
			startRenderIndex += define.getHeaderCount();
			if (cnds != null) {
				define.addCondition(cnds);
			}
			defines.add(define);
		}

		Element el = root.element("digger");
		if (el != null) {
			diggers = new HashMap();
			els = el.elements();
			for (org.dom4j.Element dig : els) {
				diggers.put(dig.attributeValue("match"),
						dig.attributeValue("target"));
			}
		}

		el = root.element("chart");
		if (el != null) {
			chartInfo = new HashMap();
			chartInfo.put("template", el.attributeValue("template"));
			chartInfo.put("chartType", el.attributeValue("chartType"));
			chartInfo.put("limit", el.attributeValue("limit"));
		}

	}

	/**
	 * Next code length: 4→6, 6→9, 9→11; 11 and any other length map to themselves.
	 */
	private int getNextLevel(String code) {
		switch (code.length()) {
		case 4:// 区划
			return 6;
		case 6:
			return 9;
		case 9:
			return 11;
		case 11:
			return 11;
		default:
			return code.length();
		}
	}

	public List<HashMap> run(Context ctx) throws DataAccessException {
		List<HashMap> data = null;
		if (defines.size() == 1) {
			data = ((ReportDefine) defines.get(0)).runSingleMode(ctx);
		} else if (defines.size() == 2) {
			final HashMap<String, HashMap> container = new LinkedHashMap();
			final HashMap<String, HashMap> container2 = new LinkedHashMap();
			((ReportDefine) defines.get(0)).runMutiMode(container, ctx);
			((ReportDefine) defines.get(1)).runMutiMode(container2, ctx);
			// Group columns and their _text labels, taken from the first define's headers, are
			// left as they are; every other column is treated as a number.
			List<String> groups=new ArrayList();
			for(SchemaItem schemaItem:((ReportDefine) defines.get(0)).getHeaders(true)){
				if(!groups.contains(schemaItem.getId())){
					groups.add(schemaItem.getId());
					groups.add(schemaItem.getId()+"_text");
				}
			}
			for (Iterator<String> it = container.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				try {
					// A row with no matching base row keeps its group columns and has every other
					// value set to 0.0.
					if(!container2.containsKey(key)||container2.get(key)==null){	
						HashMap<String, Double> dataItemSub = container.get(key);						
						for (Iterator<String> itKey = dataItemSub.keySet().iterator(); itKey
								.hasNext();) {
							String str2 = itKey.next();
							if (groups.contains(str2))
								continue;
							dataItemSub.put(str2, 0.0);
						}
						continue;
					}
					HashMap<String, Double> dataItemSub = container.get(key);
					HashMap<String, Double> dataItemBase = container2.get(key);
					for (Iterator<String> itKey = dataItemSub.keySet()
							.iterator(); itKey.hasNext();) {
						String str = itKey.next();
						if (groups.contains(str))
							continue;
						
						double a = dataItemSub.get(str);
						double b = dataItemBase.get(str);
						double kpi = 0;
						// A zero on either side yields 0 instead of dividing; otherwise, e.g., a=3
						// and b=8 give 37.5.
						if (a != 0 && b != 0) {
							kpi = doubleFormat(a / b * 100);
						}
						dataItemSub.put(str, kpi);
					}
					
				} catch (Exception e) {
					
					// A failure on one row is logged and that row gets a KPI value of 0, while the
					// remaining rows continue.
					LOGGER.error("ReportSchemaDynamic run failed:", e);
					container.get(key).put("KPI", (int) 0);
				}

			}
			
			// The percentage rows are returned in the numerator map's order, unsorted and without
			// a total row.
			data = new ArrayList();
			data.addAll(container.values());
			ctx.put("totalCount", data.size());
			ctx.put("pageSize", data.size());
			ctx.put("pageNo", 1);
		} else {
			// With more than two defines, every define merges into one map and the rows are sorted
			// by group keys, without a total row.
			final HashMap<String, HashMap> container = new LinkedHashMap();
			for (ReportDefine define : defines) {
				define.runMutiMode(container, ctx);
			}
			data = new ArrayList();
			data.addAll(container.values());

			// 排序
			Collections.sort(data, new Comparator() {
				// Compares rows by the values under the prefix of each underscore key of o1,
				// parsed as longs. The first difference decides, and a missing value on either
				// side stops the loop and counts as equal.
				public int compare(Object o1, Object o2) {
					Iterator<String> it = ((HashMap) o1).keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						if (key.indexOf("_") > -1) {
							String str1 = (String) ((HashMap) o1).get(key.split("_")[0]);
							String str2 = (String) ((HashMap) o2).get(key.split("_")[0]);

							if (str1 == null || str2 == null) {
								break;
							}
							long l1 = Long.parseLong(str1);
							long l2 = Long.parseLong(str2);
							if (l1 != l2) {
								return l1 > l2 ? 1 : -1;
							}
						}
					}

					return 0;
				}
			});
			ctx.put("totalCount", data.size());
			ctx.put("pageSize", data.size());
			ctx.put("pageNo", 1);
		}
		return data;
	}

	/**
	 * Rounds to at most two decimals (half-even) through DecimalFormat and parses the text back,
	 * e.g. 33.3333 becomes 33.33.
	 */
	public Double doubleFormat(double d) {
		DecimalFormat df = new DecimalFormat("0.## ");
		return Double.parseDouble(df.format(d));
	}

}
