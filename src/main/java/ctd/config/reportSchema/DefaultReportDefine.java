/*
 * Builds and runs one HQL aggregate query from a define element. Headers without func become
 * selected and grouped columns, headers with func become aggregate columns, src entries form the
 * from clause, and the condition expression becomes the where clause. Rows are either returned as
 * they are or merged into a shared map keyed by group values. setStartRenderIndex must come before
 * setDefineXML, and addCondition after it, because parsing a condition element assigns cnd and
 * would drop a condition added earlier.
 */
package ctd.config.reportSchema;

import ctd.config.reportSchema.define.ReportSchema;
import ctd.config.schema.SchemaItem;
import ctd.util.AppContextHolder;
import ctd.util.ConfigValueParser;
import ctd.util.MapperUtil;
import ctd.util.context.Context;
import ctd.util.exp.ExpException;
import ctd.util.exp.ExpressionProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * 查询数据库的统计定义:
 * <pre>
 * &lt;define&gt;
 *   &lt;headers&gt;&lt;item id alias type expr func renderIndex&gt;[&lt;dic/&gt;]&lt;/item&gt;...&lt;/headers&gt;
 *   &lt;src&gt;&lt;entry name="实体(schema)" alias="a"/&gt;...&lt;/src&gt;
 *   &lt;condition&gt;表达式&lt;/condition&gt;
 *   &lt;sort id="排序表达式"/&gt;
 * &lt;/define&gt;
 * </pre>
 * 不带func的表头为分组项(其expr,缺省为id),带func的为统计项func(expr)。报表的条件与本定义的condition以and合并,
 * 条件中['$','%q.参数']为查询参数,请求中没有的参数取queryArgs的缺省值。
 */
public class DefaultReportDefine implements ReportDefine {
	protected ReportSchema reportSchema;
	protected List<SchemaItem> headers = new ArrayList<SchemaItem>();
	protected List<SchemaItem> queryArgs = new ArrayList<SchemaItem>();
	protected int startRenderIndex;
	/**
	 * Comma-separated entity and alias pairs, for example "A a,B b".
	 */
	protected String from = "";
	protected String sort;
	@SuppressWarnings("rawtypes")
	protected List cnd;

	@SuppressWarnings("unchecked")
	@Override
	public void setDefineXML(Element define) {
		int i = startRenderIndex;
		for (Element el : (List<Element>) (List<?>) define.selectNodes("headers/item")) {
			// A header without renderIndex takes the running counter, which advances for every
			// header; for example with start 3 the headers get 3, 4, 5 unless they set their own
			// value.
			headers.add(new SchemaItem(el, Integer.parseInt(el.attributeValue("renderIndex", String.valueOf(i)))));
			i++;
		}
		for (Element el : (List<Element>) (List<?>) define.selectNodes("src/entry")) {
			// The alias defaults to a, so two entries without an alias both use a.
			from += (from.length() == 0 ? "" : ",") + el.attributeValue("name") + " " + el.attributeValue("alias", "a");
		}
		Element el = define.element("condition");
		if (el != null) {
			try {
				cnd = MapperUtil.parse(el.getText().trim(), List.class);
			} catch (Exception e) {
				// A condition that cannot be parsed stops the whole definition with
				// IllegalArgumentException.
				throw new IllegalArgumentException("report condition parse failed:" + el.getText(), e);
			}
		}
		el = define.element("sort");
		if (el != null) {
			sort = el.attributeValue("id");
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void addCondition(List topCnd) {
		// With no own condition the top condition is used as it is; otherwise cnd becomes ["and",
		// top, own].
		if (cnd == null) {
			cnd = topCnd;
		} else {
			List and = new ArrayList();
			and.add("and");
			and.add(topCnd);
			and.add(cnd);
			cnd = and;
		}
	}

	/**
	 * @param hasCodedValue 是否包括分组项
	 */
	@Override
	public List<SchemaItem> getHeaders(boolean hasCodedValue) {
		List<SchemaItem> ls = new ArrayList<SchemaItem>();
		for (SchemaItem h : headers) {
			// With false, only aggregate headers are returned.
			if (hasCodedValue || h.getProperty("func") != null) {
				ls.add(h);
			}
		}
		return ls;
	}

	@Override
	public int getHeaderCount() {
		return headers.size();
	}

	@Override
	public void setStartRenderIndex(int start) {
		this.startRenderIndex = start;
	}

	@Override
	public void setReportSchema(ReportSchema reportSchema) {
		this.reportSchema = reportSchema;
	}

	@Override
	public void setQueryArgs(List<SchemaItem> queryArgs) {
		this.queryArgs = queryArgs;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<HashMap> runSingleMode(Context ctx) {
		// The whole result is reported as one page of data.size() rows.
		List<HashMap> data = query(ctx);
		ctx.put("totalCount", data.size());
		ctx.put("pageSize", data.size());
		ctx.put("pageNo", 1);
		return data;
	}

	/**
	 * 按分组项的值把结果并入各组的记录,没有的组新建一条(各项为空值)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void runMutiMode(HashMap<String, HashMap> data, Context ctx) {
		for (HashMap r : query(ctx)) {
			StringBuilder key = new StringBuilder();
			// Group values are joined with commas in header order, for example area 1 and kind 7
			// give "1,7"; a null value becomes "null".
			for (SchemaItem h : headers) {
				if (h.getProperty("func") == null) {
					key.append(key.length() == 0 ? "" : ",").append(r.get(h.getId()));
				}
			}
			HashMap o = data.get(key.toString());
			if (o == null) {
				// A new group starts from the schema's empty record, so columns filled by other
				// definitions are present in it.
				o = reportSchema.createEmptyRecord();
				data.put(key.toString(), o);
			}
			// Values from this row overwrite same-named fields of the group record.
			o.putAll(r);
		}
	}

	/**
	 * 运行统计查询,每行一条记录:表头id为其值,字典项另有id_text为显示文本
	 */
	@SuppressWarnings("rawtypes")
	protected List<HashMap> query(Context ctx) {
		Object q = ctx.get("q");
		for (SchemaItem arg : queryArgs) {
			// A default applies only when q is a Context and the request has no value for that
			// argument; the default is parsed against the whole context.
			if (q instanceof Context && !ctx.has("q." + arg.getId()) && arg.getDefaultValue() != null) {
				((Context) q).put(arg.getId(), ConfigValueParser.parse(arg.getDefaultValue(), ctx));
			}
		}
		StringBuilder select = new StringBuilder();
		StringBuilder group = new StringBuilder();
		boolean aggregate = false;
		for (SchemaItem h : headers) {
			String exp = h.getProperty("expr", h.getId());
			String func = h.getProperty("func");
			// For example, headers area without func and cnt with func count and expr id give
			// "select area,count(id)".
			select.append(select.length() == 0 ? "select " : ",").append(func == null ? exp : func + "(" + exp + ")");
			// The group by clause is appended only when at least one aggregate exists; otherwise
			// the query is a plain select.
			aggregate |= func != null;
			if (func == null) {
				group.append(group.length() == 0 ? " group by " : ",").append(exp);
			}
		}
		StringBuilder hql = new StringBuilder(select).append(" from ").append(from);
		try {
			if (cnd != null) {
				// The condition expression is rendered into HQL text using values from the
				// context.
				hql.append(" where ").append(ExpressionProcessor.instance().toString(cnd, ctx));
			}
		} catch (ExpException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		if (aggregate) {
			hql.append(group);
		}
		if (sort != null) {
			hql.append(" order by ").append(sort);
		}
		Object s = ctx.get("$dbSession");
		// An open session passed as $dbSession is reused; otherwise a new one is opened from the
		// mySessionFactory bean.
		Session ss = s instanceof Session && ((Session) s).isOpen() ? (Session) s : AppContextHolder.getBean(
				"mySessionFactory", SessionFactory.class).openSession();
		try {
			List<HashMap> data = new ArrayList<HashMap>();
			for (Object o : ss.createQuery(hql.toString()).list()) {
				// A single selected column comes back as a scalar and is wrapped, so record can
				// index every row the same way.
				data.add(record(o instanceof Object[] ? (Object[]) o : new Object[] { o }));
			}
			return data;
		} finally {
			// Only a session opened here is closed; a session passed in is left open.
			if (ss != s) {
				ss.close();
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private HashMap record(Object[] row) {
		HashMap r = new HashMap();
		for (int i = 0; i < headers.size(); i++) {
			SchemaItem h = headers.get(i);
			// Columns map to headers by position, so the select order must match the header order.
			r.put(h.getId(), row[i]);
			if (h.isCodedValue() && row[i] != null) {
				// Coded values also get a display text under id_text, for example area and
				// area_text.
				r.put(h.getId() + "_text", h.getDisplayValue(row[i]));
			}
		}
		return r;
	}
}
