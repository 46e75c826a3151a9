/*
 * Builds a report whose columns are generated from a dictionary. setDefineDoc reads the condition,
 * the query args and the field element, and takes the selected code from the context or from the
 * field arg's default. It fetches the code's dictionary items and clones the first define element
 * once for each item at the next code length, limiting each clone to that item's key prefix. run
 * executes the defines: a single define runs alone, while several run into one shared row map, are
 * sorted by numeric group keys and get a summing tail row. The digger and chart elements are
 * copied into maps.
 */
package ctd.config.reportSchema.define;

import ctd.config.reportSchema.ReportDefine;
import ctd.config.reportSchema.ReportDefineFactory;
import ctd.config.schema.SchemaItem;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryItem;
import ctd.util.ConfigValueParser;
import ctd.util.context.Context;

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

public class ReportSchemaDynamic extends ReportSchema {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ReportSchemaDynamic.class);
	

	public void setDefineDoc(Document doc) {
		Element root = doc.getRootElement();
		id = root.attributeValue("id", "");
		title = root.attributeValue("title", "");
		Element cnd = root.element("condition");
		if (cnd != null) {
			try {
				// A new condition becomes cnds when none exists; otherwise it is appended to an
				// existing and-list, or cnds is wrapped as [and, old, new] so the earlier
				// condition keeps applying.
				if (cnds == null)
					cnds = jsonMapper.readValue(cnd.getText(), List.class);
				else {
					if (cnds.get(0).equals("and")) {
						cnds.add(jsonMapper.readValue(cnd.getText(),
								List.class));
					}
					else{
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
		int startRenderIndex = 0;
		int i = 0;
		String defaultValue = "";
		// The field element is required; without it this line throws. Its dic attribute falls back
		// to the field id.
		String field = root.element("field").attributeValue("id");
		String dic = root.element("field").attributeValue("dic");
		if (dic == null)
			dic = field;
		for (org.dom4j.Element el : els) {
			SchemaItem si = new SchemaItem(el, i);
			if (si.getId().equals(field)) {
				defaultValue = ConfigValueParser.parse(
						si.getDefaultValue(), this.ctx);
			}
			queryArgs.add(si);
			i++;
		}
		// Query values are read under the q.-prefixed arg id; an absent value falls back to the
		// parsed default of the matching query arg, or to the empty string.
		String code = (String) this.ctx.get("q." + field);
		if (code == null)
			code = defaultValue;

		els = root.elements("define");
		List<DictionaryItem> dictionaryItem = null;
		Dictionary dictionary = Dictionaries.instance().getDic(dic);
		dictionaryItem = dictionary.getSlice(code, 3, "", 0, 0, this.ctx);
		// When the slice is empty, the code's own item becomes the only candidate, so one define
		// can still be built if its key length matches.
		if (dictionaryItem.size() == 0) {
			dictionaryItem = new ArrayList();
			dictionaryItem.add(dictionary.getItem(code));
		}
		for (int jj = 0; jj < dictionaryItem.size(); jj++) {
			DictionaryItem item = dictionaryItem.get(jj);
			// Only items one level below the code are used; e.g. code 3301 (length 4) keeps items
			// with 6-character keys.
			if (item.getKey().length() == this.getNextLevel(code)) {
				List<org.dom4j.Element> ele_headers = (List) els.get(0).selectNodes(
						"headers/item");
				for (org.dom4j.Element el : ele_headers) {
					// The header elements are edited in place on the shared first define, so
					// renderIndex grows by one for each matching item: a renderIndex of 0 becomes
					// 1 for the first item and 2 for the second.
					if (el.attributeValue("func") != null) {
						el.addAttribute("id", item.getKey());
						el.addAttribute("alias", item.getText());
						int renderIndex = Integer.parseInt(el
								.attributeValue("renderIndex")) + 1;
						el.addAttribute("renderIndex", String.valueOf(renderIndex));
					} else {
						if (field != null
								&& el.attributeValue("id").equals(field)) {
							el.addAttribute("expr", "substr(" + field + ",1,"
									+ this.getNextLevel(code) + ")");
						}
					}
				}
				// A copy is taken after the edits so each define keeps its own item's header
				// values while the source element goes on changing.
				ReportDefine define = ReportDefineFactory.createInstance(els
						.get(0).createCopy(), startRenderIndex);
				define.setReportSchema(this);
				define.setQueryArgs(queryArgs);
				// Render indexes of later defines continue after the previous define's headers.
				startRenderIndex += define.getHeaderCount();
				try {
					// Each define is limited to rows whose field starts with the item key, e.g.
					// key 330102 gives like a.field '330102%'; the shared cnds is and-ed in front
					// without being modified.
					List dynamicCnd = jsonMapper.readValue(
							String.format("['like',['$','a.%s'],['s','%s']]",field,item.getKey() + "%"),
							List.class);
					if (cnds != null) {
						List o = new ArrayList();
						o.add("and");
						o.add(cnds);
						o.add(dynamicCnd);
						dynamicCnd = o;
					}
					define.addCondition(dynamicCnd);
				} catch (Exception e) {
					LOGGER.error("parse reportCondition failed:", e);
				}
				defines.add(define);
			}
		}

		Element el = root.element("digger");
		if (el != null) {
			diggers = new HashMap();
			els = el.elements();
			for (org.dom4j.Element dig : els) {
				diggers.put("match", dig.attributeValue("match"));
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
	 * Maps a code length to the key length of the next level: 4→6, 6→9, 9→11; 11 stays 11 and any
	 * other length is returned unchanged.
	 */
	private int getNextLevel(String code){
		switch(code.length()){
		case 4://区划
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
		// A single define runs on its own and leaves the paging values in ctx untouched.
		if (defines.size() == 1) {
			data = ((ReportDefine) defines.get(0)).runSingleMode(ctx);
		} else {
			// Every define writes into the same insertion-ordered map, so rows with the same key
			// are merged across defines.
			final HashMap<String, HashMap> container = new LinkedHashMap();
			for (ReportDefine define : defines) {
				define.runMutiMode(container, ctx);
			}
			data = new ArrayList();
			data.addAll(container.values());
			
			// 排序
			Collections.sort(data, new Comparator() {
				// Orders rows by the first key of o1 that contains an underscore, comparing the
				// values under the part before the underscore as longs (key area_text compares
				// area). A tie moves on to the next such key, and a missing value on either side
				// ends the loop as equal.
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
							if (Long.parseLong(str1) > Long.parseLong(str2)) {
								return 1;
							}
							if (Long.parseLong(str1) < Long.parseLong(str2)) {
								return -1;
							}
						}
					}
					
					return 0;
				}
			});
			
			//尾行汇总
			if(data.size()>0){
				// The summed column of each define is the id of the first entry returned by
				// getHeaders(false).
				List<String> fields=new ArrayList();
				for (ReportDefine define : defines) {
					fields.add(define.getHeaders(false).get(0).getId());	
				}
				// The first row seeds the totals and each later row is added as doubles. The tail
				// row is appended after sorting so it stays last; with only one row its values are
				// copied unchanged.
				HashMap sumitem = new HashMap<>();
				for(String key:fields){
					sumitem.put(key, data.get(0).get(key));
				}
				for(int i=1;i<data.size();i++){
					HashMap ditem=data.get(i);
					for(String key:fields){
						double sum = Double.parseDouble(sumitem.get(key).toString())+ Double.parseDouble(ditem.get(key).toString());
						sumitem.put(key, sum);
					}
				}
				data.add(sumitem);
			}
			// The counts include the tail row, and all rows are reported as a single page.
			ctx.put("totalCount", data.size());
			ctx.put("pageSize", data.size());
			ctx.put("pageNo", 1);
		}
		return data;
	}

}
