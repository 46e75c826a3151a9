/*
 * Builds a ReportSchema from an XML document. Conditions from context key "q.cnd" are merged with
 * the document's condition element, and the result is added to every define. Query args, defines
 * with running render offsets, diggers and chart attributes are then read from the root. Any
 * failure becomes a ControllerException with code 401 naming the schema id.
 */
package ctd.chart;

import ctd.chart.define.DefaultReportDefine;
import ctd.chart.define.ReportDefine;
import ctd.chart.define.ReportDefineFactory;
import ctd.controller.exception.ControllerException;
import ctd.controller.support.AbstractConfigurableLoader;
import ctd.schema.SchemaItem;
import ctd.util.JSONUtils;
import ctd.util.context.ContextUtils;
import ctd.util.converter.ConversionUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ReportSchemaLocalLoader extends AbstractConfigurableLoader<ReportSchema> {
	
	public ReportSchemaLocalLoader(){
		postfix=".xml";
	}

	@SuppressWarnings("unchecked")
	@Override
	public ReportSchema createInstanceFormDoc(String id, Document doc, long lastModi) throws ControllerException {
		Element root = doc.getRootElement();
		if (root == null) {
			throw new ControllerException(401,
					"root element missing.");
		}
		try {
			ReportSchema sc = (ReportSchema) ConversionUtils.convert(root, ReportSchema.class);
			sc.setId(id);
			sc.setLastModify(lastModi);
			// 动态传入条件集合
			List<Object> cnds = null;
			
			// 动态传入条件集合
			List<Object> recieveCnd = null;
			// The context may hold the condition as a List, used as is, or as a JSON string that
			// is parsed into a list.
			Object tempcnd=ContextUtils.get("q.cnd");
			if(tempcnd instanceof List){
				recieveCnd=(List<Object>)tempcnd;
			}
			else if (tempcnd instanceof String) {
				cnds = (List<Object>) JSONUtils.parse((String)tempcnd, List.class);
			}
			
			if (recieveCnd != null) {
				cnds=recieveCnd;
			}
			
			Element cnd = (Element) root.element("condition");
			// Without incoming conditions the document condition is used alone. Incoming
			// conditions headed by "and" get the document condition appended as another operand,
			// which changes that list in place. Any other incoming list is wrapped, so ["eq",a,1]
			// plus ["gt",b,2] becomes ["and",["eq",a,1],["gt",b,2]].
			if (cnd != null) {
				if (cnds == null) {
					cnds = (List<Object>)JSONUtils.parse(cnd.getText(), List.class);
				}else{
					if (cnds.get(0).equals("and")) {
						cnds.add(JSONUtils.parse(cnd.getText(), List.class));
					} else {
						List<Object> merged = new ArrayList<Object>();
						merged.add("and");
						merged.add(cnds);
						merged.add(JSONUtils.parse(cnd.getText(), List.class));
						cnds = merged;
					}
				}
			}
			sc.setCnds(cnds);
			
			// 查询项处理
			List<Element> els = (List) root.selectNodes("queryArgs/arg");
			int i = 0;
			for (Element el : els) {
				SchemaItem si = DefaultReportDefine.toSchemaItem(el);
				sc.addQueryArg(si);
				i++;
			}
			
			// defines
			els = root.elements("define");
			// Each define starts rendering after the headers of all earlier ones, so defines with
			// 3 and 2 headers start at 0 and 3.
			int startRenderIndex = 0;
			for (Element el : els) {
				ReportDefine define = ReportDefineFactory.createInstance(el, startRenderIndex);
				define.setReportSchema(sc);
				define.setQueryArgs(sc.getQueryArgs());
				startRenderIndex += define.getHeaderCount();
				if(cnds!=null){
					define.addCondition(cnds);
				}
				
				sc.addDefine(define);
			}
			
			Element el = root.element("digger");
			if(el != null) {
				// Each child element of digger adds one entry from its match and target
				// attributes.
				els = el.elements();
				for(Element dig : els) {
					sc.addDigger(dig.attributeValue("match"), dig.attributeValue("target"));
				}
			}
			
			el = root.element("chart");
			if(el != null) {
				// All three chart attributes are stored even when absent, so a missing limit is
				// stored as null and getChartLimit returns 0.
				sc.addChartInfo("template", el.attributeValue("template"));
				sc.addChartInfo("chartType", el.attributeValue("chartType"));
				sc.addChartInfo("limit", el.attributeValue("limit"));
			}

			return sc;
		} catch (Exception e) {
			throw new ControllerException(e,401,
                    "reportSchema[" + id + "] init unknow error:"
                            +e.getMessage());
		}
	}
	
	

}
