/*
 * Creates a ReportDefine from a define element. An explicit "class" attribute wins; otherwise the
 * "type" attribute, defaulting to "default", is looked up in a static alias table. The start index
 * is set before the XML is parsed because implementations number their headers from it. An unknown
 * type or any creation failure is logged where applicable and yields null.
 */
package ctd.config.reportSchema;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDefineFactory {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ReportDefineFactory.class);

	static HashMap<String, String> cls = new HashMap<String, String>();

	static {
		cls.put("default", "ctd.config.reportSchema.DefaultReportDefine");
		cls.put("groupByDic", "ctd.config.reportSchema.DictionaryReportDefine");
		cls.put("eval", "ctd.config.reportSchema.EvalReportDefine");
		cls.put("composite", "ctd.config.reportSchema.CompositeReportDefine");
	}

	public static ReportDefine createInstance(Element defineXML, int startIndex) {
		String name = defineXML.attributeValue("type", "default");
		String clsName = "";
		if (defineXML.attributeValue("class") != null) {
			clsName = defineXML.attributeValue("class");
		} else {
			clsName = cls.get(name);
		}
		if (!StringUtils.isEmpty(clsName)) {
			try {
				ReportDefine define = (ReportDefine) Class.forName(clsName)
						.newInstance();
				define.setStartRenderIndex(startIndex);
				define.setDefineXML(defineXML);
				return define;
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error("ReportDefine for [" + name
						+ "] create instance failed:", e);
			}
		}
		return null;
	}
}
