/*
 * Builds report defines whose grouping column is cut to a code length chosen at run time.
 * setDefineDoc parses the condition after turning single quotes into double quotes and requires a
 * rule element. It takes the length from q.<para> or, failing that, from a <dic>Level dictionary
 * entry keyed by the length of the selected rule value. Each define then has its header expression
 * and sort id replaced by a substring of the rule expression. The rule text, with {0} set to the
 * length, is merged into the shared condition.
 */
package ctd.config.reportSchema.define;

import ctd.config.reportSchema.ReportDefine;
import ctd.config.reportSchema.ReportDefineFactory;
import ctd.config.schema.SchemaItem;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.util.ConfigValueParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportSchemaLevel extends ReportSchema {

	private static final Logger LOGGER = LoggerFactory.getLogger( ReportSchemaLevel.class);

	public void setDefineDoc(Document doc) {
		Element root = doc.getRootElement();
		id = root.attributeValue("id", "");
		title = root.attributeValue("title", "");
		Element cnd = root.element("condition");
		if (cnd != null) {
			try {
				if (cnds == null)
					cnds = jsonMapper.readValue(cnd.getText().replaceAll("'", "\""), List.class);
				else {
					if (cnds.get(0).equals("and")) {
						cnds.add(jsonMapper.readValue(cnd.getText().replaceAll("'", "\""), List.class));
					} else {
						List o = new ArrayList();
						o.add("and");
						o.add(cnds);
						o.add(jsonMapper.readValue(cnd.getText().replaceAll("'", "\""), List.class));
						cnds = o;
					}
				}
			} catch (Exception e) {
				LOGGER.error("parse reportCondition failed:", e);
			}
		}

		// get queryArgs
		List<org.dom4j.Element> els = (List) root.selectNodes("queryArgs/arg");

		// Without a rule element, nothing past the condition and query args is built, so no
		// defines exist.
		org.dom4j.Element rule = root.element("rule");
		if (rule == null) {
			LOGGER.error("rule node is undefined");
			return;
		}
		int i = 0;
		String ruleId = rule.attributeValue("id");
		String ruleExpr = rule.attributeValue("expr");
		String ruleDic = rule.attributeValue("dic");
		String rulePara = rule.attributeValue("para");
		// para falls back to the expr attribute as written, before expr itself falls back to the
		// rule id.
		if (rulePara == null) rulePara = ruleExpr;
		if (ruleExpr == null)
			ruleExpr = ruleId;

		String defaultValue = "";
		for (org.dom4j.Element el : els) {
			SchemaItem si = new SchemaItem(el, i);
			// The default value comes from the query arg whose id matches ruleExpr.
			if (si.getId().equals(ruleExpr)) {
				defaultValue = ConfigValueParser.parse(si.getDefaultValue(), ctx);
			}
			queryArgs.add(si);
			i++;
		}
		
		if (ruleExpr == null) {
			LOGGER.error("missing ruleExpr");
			return;
		}

		els = root.elements("define");
		int startRenderIndex = 0;
		// An explicit length in q.<para> wins and is normalised, e.g. ' 06 ' becomes 6; a
		// non-numeric value stops the build.
		String ruleLength = (String) ctx.get("q." +rulePara);
		if (ruleLength != null) {
			try {
				ruleLength = String.valueOf(Integer.parseInt(ruleLength.trim()));
			} catch (NumberFormatException e) {
				LOGGER.error("invalid value of q." + rulePara);
				return;
			}
		}
		if(ruleLength==null){
			String ruleValue = (String) ctx.get("q." + ruleId);
			if (ruleValue == null)
				ruleValue = defaultValue;
			Dictionary dic = Dictionaries.instance().getDic(ruleDic + "Level");
			if (dic == null) {
				LOGGER.error("dic[" + ruleDic + "Level] not found");
				return;
			}
			// The dictionary item is keyed by the length of the selected value. E.g., value 330100
			// reads item 6, and its para property gives the length.
			ruleLength = dic.getItem(ruleValue.length() + "").getProperty(rulePara);
		}

		for (org.dom4j.Element el : els) {
			List<org.dom4j.Element> headers = (List) el.selectNodes("headers/item");

			for (org.dom4j.Element h : headers) {
				// Only the first header with the rule id is rewritten, e.g. substring(a.code,1,9)
				// for a length of 9.
				if (h.attributeValue("id").equals(ruleId)) {
					h.addAttribute("expr", "substring(" + ruleExpr + ",1," + ruleLength + ")");
					break;
				}

			}
			org.dom4j.Element sortel = (org.dom4j.Element) el.selectSingleNode("sort");
			if (sortel != null) {
				// A sort on the rule id is switched to the same substring expression, so ordering
				// follows the truncated code.
				if (sortel.attributeValue("id").equals(ruleId))
					sortel.addAttribute("id", "substring(" + ruleExpr + ",1," + ruleLength + ")");
			}
			List nextLevelCnd = null;
			try {
				String ruleText = rule.getText();
				// The rule text is a condition template: quotes are normalised and {0} is replaced
				// by the length before JSON parsing.
				if(ruleText!=null) nextLevelCnd = jsonMapper.readValue(ruleText.replaceAll("'", "\"").replace("{0}", ruleLength), List.class);
			} catch (Exception e) {
				LOGGER.error("parse reportCondition failed:", e);
			}

			if (nextLevelCnd != null) {
				// cnds outlives each loop pass, so each later define receives the condition as
				// extended by the earlier passes.
				if (cnds == null)
					cnds = nextLevelCnd;
				else if (cnds.get(0).equals("and")) {
					cnds.add(nextLevelCnd);
				} else {
					List o = new ArrayList();
					o.add("and");
					o.add(cnds);
					o.add(nextLevelCnd);
					cnds = o;
				}
			}
			// Render indexes continue after the headers of the previous define.
			ReportDefine define = ReportDefineFactory.createInstance(el, startRenderIndex);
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
				diggers.put(dig.attributeValue("match"), dig.attributeValue("target"));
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

}
