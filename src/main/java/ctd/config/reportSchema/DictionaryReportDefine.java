/*
 * Builds report rows from the dictionary referenced by the first header, one row per dictionary
 * item. Coded headers take the item key plus an "_text" entry holding its text, and other headers
 * take the item property with the same id. Headers come from "headers/item" elements numbered from
 * startRenderIndex, so setStartRenderIndex must run before setDefineXML, as the factory does. In
 * multi mode rows merge into a shared map keyed by item key, and new keys start from the schema's
 * empty record, so setReportSchema must already be set.
 */
package ctd.config.reportSchema;

import ctd.config.reportSchema.define.ReportSchema;
import ctd.config.schema.SchemaItem;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryItem;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class DictionaryReportDefine implements ReportDefine {
	private ReportSchema reportSchema;
	private List<SchemaItem> headers = new ArrayList<SchemaItem>();
	/**
	 * First render index given to headers parsed by setDefineXML.
	 */
	private int startRenderIndex;

	@SuppressWarnings("unchecked")
	@Override
	public void setDefineXML(Element define) {
		List<Element> els = (List) define.selectNodes("headers/item");
		int i = startRenderIndex;
		for (Element el : els) {
			// A missing renderIndex defaults to the running counter, e.g. start 3 gives items 3,
			// 4, 5; an explicit value does not reset the counter, and a non-numeric one throws
			// NumberFormatException.
			int index = Integer.parseInt(el.attributeValue("renderIndex",
					String.valueOf(i)));
			SchemaItem si = new SchemaItem(el, index);
			headers.add(si);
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
			// Without grouping, coded headers are dropped, since ReportSchema takes them only from
			// its first define so the group column appears once.
			if (!group) {
				if (i.isCodedValue())
					continue;
			}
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
		// Needs at least one header, whose dictionary decides the rows; with no dictionary nothing
		// is added.
		SchemaItem si = headers.get(0);
		Dictionary dic = si.getRefDic();
		if (dic == null) {
			return;
		}
		List<DictionaryItem> rs = dic.itemsList();
		for (DictionaryItem r : rs) {
			HashMap o = null;
			String groupStr = r.getKey();
			// Rows made by earlier defines are reused so columns merge per key, while unseen keys
			// get a record holding every schema header.
			if (data.containsKey(groupStr)) {
				o = data.get(groupStr);
			} else {
				o = reportSchema.createEmptyRecord();
			}
			for (SchemaItem h : headers) {
				String id = h.getId();

				if (h.isCodedValue()) {
					o.put(id, r.getKey());
					o.put(id + "_text", r.getText());
				} else
					o.put(id, r.getProperty(id));
			}
			// Re-putting an existing key keeps its place in the caller's LinkedHashMap; new keys
			// are appended in dictionary order.
			data.put(groupStr, o);
		}
	}

	@Override
	public List<HashMap> runSingleMode(Context ctx) {
		List<HashMap> data = new ArrayList<HashMap>();
		SchemaItem si = headers.get(0);
		Dictionary dic = si.getRefDic();
		if (dic == null) {
			return data;
		}
		List<DictionaryItem> rs = dic.itemsList();
		for (DictionaryItem r : rs) {
			HashMap o = new HashMap();
			for (SchemaItem h : headers) {
				String id = h.getId();
				if (h.isCodedValue()) {
					o.put(id, r.getKey());
					o.put(id + "_text", r.getText());
				} else
					o.put(id, r.getProperty(id));
			}
			data.add(o);
		}
		return data;
	}

	@Override
	public void setQueryArgs(List<SchemaItem> queryArgs) {
	}

	@Override
	public void setReportSchema(ReportSchema schema) {
		this.reportSchema = schema;
	}
}
