/*
 * Builds a percentage report from an XML definition and runs it. setDefineDoc merges the root
 * condition into the inherited cnds and collects query args. It rewrites the header whose id
 * matches the field element so its expression is cut to the next code length after the selected
 * unit, and adds a length filter when no condition was given. It then creates one ReportDefine per
 * define element, plus digger and chart settings. run() splits the defines by whether their second
 * header alias contains "percent", runs each group into its own keyed container, and turns each
 * first-group KPI into a percentage of the matching second-group KPI.
 */
package ctd.config.reportSchema.define;

import ctd.config.reportSchema.ReportDefine;
import ctd.config.reportSchema.ReportDefineFactory;
import ctd.config.schema.SchemaItem;
import ctd.util.ConfigValueParser;
import ctd.util.context.Context;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

/**
 * 自身和上级占比统计接口
 *
 */
public class ReportSchemaPercent extends ReportSchema {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReportSchemaPercent.class);

	public void setDefineDoc(Document doc) {
		Element root = doc.getRootElement();
		id = root.attributeValue("id", "");
		title = root.attributeValue("title", "");
		Element cnd = root.element("condition");
		if (cnd != null) {
			try {
				// A first condition is stored as is; a later one is appended to an existing "and"
				// list, or both are wrapped in a new ["and", old, new] list. A parse failure is
				// logged and leaves cnds unchanged.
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
		// The root must have a field element. Its id names the query arg whose default becomes the
		// fallback unit, and any limit attribute selects an exact-length filter instead of a
		// minimum length.
		String  field = root.element("field").attributeValue("id");
		boolean limit=(root.element("field").attributeValue("limit")!=null);
		String defaultValue = "";
		for (Element el : els) {
			SchemaItem si = new SchemaItem(el, i);
			if (si.getId().equals(field)) {
				defaultValue = ConfigValueParser.parse(si.getDefaultValue(), ctx);
			}
			queryArgs.add(si);
			i++;
		}
		els = root.elements("define");
		int startRenderIndex = 0;
		String expr="";
		
		// The unit comes from the context value "q.<field>" when present, otherwise from that
		// arg's parsed default.
		String unit=(String)ctx.get("q."+field)==null?defaultValue:(String)ctx.get("q."+field);
		for (Element el : els) {
			List<Element> headers= (List) el.selectNodes("headers/item");
			for(Element h:headers){
				if(h.attributeValue("id").equals(field)){
					expr=h.attributeValue("expr");
					if(expr==null){
						continue;
					}
					// Example: expr "code" with unit "1234" becomes "substr(code,1,6)".
					h.setAttributeValue("expr", "substr(" + expr + ",1," + getNextLevel(unit) + ")");
				}
			}
			try {
				// expr is declared outside the loop, so a value found in one define carries into
				// later ones. With a 6-character unit (next level 9), limit gives length(expr) =
				// 9; otherwise it gives length(expr) > 8.
				if (cnds == null&&expr.length()>0) {
					if(limit){
						cnds = jsonMapper.readValue("['eq',['$','length(" + expr + ")'],['i',"+getNextLevel(unit)+"]]", List.class);
					}else{
						cnds = jsonMapper.readValue("['gt',['$','length(" + expr + ")'],['i',"+(getNextLevel(unit)-1)+"]]", List.class);
					}
				}
			} catch (Exception e) {
				LOGGER.error("parse reportCondition failed:", e);
			}
			ReportDefine define = ReportDefineFactory.createInstance(el, startRenderIndex);
			define.setReportSchema(this);
			define.setQueryArgs(queryArgs);
			// Render indexes accumulate header counts so each define's columns follow the previous
			// define's.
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
			HashMap<String, HashMap> container = new LinkedHashMap<String, HashMap>();
			HashMap<String, HashMap> container2 = new LinkedHashMap<String, HashMap>();
			
			// defines whose second header alias contains "percent" go to the second container
			for (ReportDefine define : defines) {
				// Each define needs at least two headers, and the second must have an alias
				// property.
				if(!((SchemaItem) define.getHeaders(true).get(1)).getProperty("alias").toString().contains("percent")){
					define.runMutiMode(container, ctx);
				}else{
					define.runMutiMode(container2, ctx);
				}
			}
			Iterator it=container.keySet().iterator();
			while(it.hasNext()){
				String key=(String) it.next();
				try{
					if(container2.containsKey(key)&&container2.get(key)!=null){
						// Example: KPI 30 over a matching KPI of 120 gives 25.0. Rows with no
						// matching second-group row, or whose KPIs cannot be parsed, get 0.
						container.get(key).put("KPI", doubleFormat(Double.parseDouble(container.get(key).get("KPI").toString())/Double.parseDouble(container2.get(key).get("KPI").toString())*100));
					}else{
						container.get(key).put("KPI", 0);	
					}
				}catch(Exception e){
					container.get(key).put("KPI", 0);
				}
			}
			data = new ArrayList<HashMap>();
			data.addAll(container.values());
			// Paging values are set so that all rows fit on one page.
			ctx.put("totalCount", data.size());
			ctx.put("pageSize", data.size());
			ctx.put("pageNo", 1);
		}
		return data;
	}
	public Double doubleFormat(double d) {
		// Rounds to at most two decimals, e.g. 33.3333 becomes 33.33.
		DecimalFormat df = new DecimalFormat("0.## ");
		return Double.parseDouble(df.format(d));
	}

	/**
	 * Lengths 4, 6 and 9 step to 6, 9 and 11. Length 11 and any other length map to themselves.
	 */
	private int getNextLevel(String code){
		switch(code.length()){
		case 4:return 6;
		case 6:return 9;
		case 9:return 11;
		case 11:return 11;
		default:return code.length();
		}
	}
}
