/*
 * Builds JasperReports table layouts in code from column models and feeds them rows as dynamic
 * beans. getDynamicJasperReport splits the columns into groups, and createDesign lays out for each
 * group a title band with the title and header rows, a column header band and one detail row,
 * binding each cell to a String field named after its column. createJRBeanCollectionDataSource
 * builds beans with the same String properties by column name, so one data source fits every
 * report compiled from the same columns.
 */
package ctd.util.print;

import ctd.util.converter.ConversionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBoxPen;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextElement;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;

import org.apache.commons.beanutils.BasicDynaClass;
import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

/**
 * 由列模型动态生成表格打印:标题、标题下的表头行、列标题和每行一条记录的表格,
 * 数据以DynaBean的集合作为数据源。
 */
public class DynaGridPrintUtil {
	/**
	 * Page size in report units; the usable width is PAGE_WIDTH minus two margins, which is 555.
	 */
	private static final int PAGE_WIDTH = 595;
	private static final int PAGE_HEIGHT = 842;
	private static final int MARGIN = 20;
	private static final int ROW_HEIGHT = 20;
	private static final int TITLE_HEIGHT = 30;

	/**
	 * 生成表格报表
	 * 
	 * @param heads 标题下的表头行,每行的各项平分页宽
	 * @param title 标题
	 * @param columnModel 列模型
	 * @param isSeparate 列宽超出页宽时是否按页宽把列分到几个报表,否则加宽页面放下所有列
	 * @return 编译好的报表,每组列一个
	 */
	public static List<JasperReport> getDynamicJasperReport(List<String[]> heads, String title,
			ColumnModel[] columnModel, boolean isSeparate) throws JRException {
		List<List<ColumnModel>> groups = new ArrayList<List<ColumnModel>>();
		List<ColumnModel> group = new ArrayList<ColumnModel>();
		int width = 0;
		for (ColumnModel cm : columnModel) {
			// With isSeparate, a column that would push the group past 555 starts a new group; a
			// group is never empty, so a single column wider than 555 still forms its own group.
			// Widths 200, 200, 200 give groups of two and one.
			if (isSeparate && !group.isEmpty() && width + cm.getWidth() > PAGE_WIDTH - 2 * MARGIN) {
				groups.add(group);
				group = new ArrayList<ColumnModel>();
				width = 0;
			}
			group.add(cm);
			width += cm.getWidth();
		}
		// The last group is always added, so even an empty column array yields one report.
		groups.add(group);
		List<JasperReport> reports = new ArrayList<JasperReport>();
		for (List<ColumnModel> cms : groups) {
			reports.add(JasperCompileManager.compileReport(createDesign(heads, title, cms)));
		}
		return reports;
	}

	private static JasperDesign createDesign(List<String[]> heads, String title, List<ColumnModel> cms)
			throws JRException {
		int width = 0;
		for (ColumnModel cm : cms) {
			width += cm.getWidth();
		}
		JasperDesign jd = new JasperDesign();
		jd.setName("grid");
		// A group wider than the usable width widens the page instead: columns totalling 600 give
		// a page of 640.
		jd.setPageWidth(Math.max(PAGE_WIDTH, width + 2 * MARGIN));
		jd.setPageHeight(PAGE_HEIGHT);
		// Column width is the page width minus both margins, and the title and header rows span
		// it.
		jd.setColumnWidth(jd.getPageWidth() - 2 * MARGIN);
		jd.setLeftMargin(MARGIN);
		jd.setRightMargin(MARGIN);
		jd.setTopMargin(MARGIN);
		jd.setBottomMargin(MARGIN);
		JRDesignStyle base = StyleManager.getBaseStyle();
		// The base style is registered with the design so the elements that use it can refer to
		// it.
		jd.addStyle(base);

		JRDesignBand titleBand = new JRDesignBand();
		JRDesignStaticText t = staticText(title, 0, 0, jd.getColumnWidth(), TITLE_HEIGHT);
		t.setFontSize(16f);
		t.setBold(true);
		titleBand.addElement(t);
		int y = TITLE_HEIGHT;
		for (String[] head : heads) {
			// Each header row splits the width evenly by integer division: four items on 555 get
			// 138 each, leaving 3 units unused. An empty row still takes a row of height.
			int w = head.length == 0 ? 0 : jd.getColumnWidth() / head.length;
			for (int i = 0; i < head.length; i++) {
				JRDesignStaticText h = staticText(head[i], i * w, y, w, ROW_HEIGHT);
				h.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
				titleBand.addElement(h);
			}
			y += ROW_HEIGHT;
		}
		// Title band height is 30 plus 20 per header row.
		titleBand.setHeight(y);
		jd.setTitle(titleBand);

		JRDesignBand header = new JRDesignBand();
		header.setHeight(ROW_HEIGHT);
		JRDesignBand detail = new JRDesignBand();
		detail.setHeight(ROW_HEIGHT);
		int x = 0;
		for (ColumnModel cm : cms) {
			JRDesignField f = new JRDesignField();
			f.setName(cm.getName());
			// Fields are declared as String, matching the String properties the data source
			// builds.
			f.setValueClass(String.class);
			jd.addField(f);
			JRDesignStaticText h = staticText(cm.getText(), x, 0, cm.getWidth(), ROW_HEIGHT);
			h.setBold(true);
			box(h);
			header.addElement(h);
			JRDesignTextField tf = new JRDesignTextField();
			tf.setStyle(base);
			tf.setX(x);
			tf.setWidth(cm.getWidth());
			tf.setHeight(ROW_HEIGHT);
			// Long text makes the cell grow, and each cell in the row stretches to the tallest
			// one, keeping the grid lines aligned.
			tf.setStretchWithOverflow(true);
			tf.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
			// Each cell shows the field of the same name as its column.
			tf.setExpression(new JRDesignExpression("$F{" + cm.getName() + "}"));
			box(tf);
			detail.addElement(tf);
			// Columns sit side by side from x 0, each starting where the previous one ends.
			x += cm.getWidth();
		}
		jd.setColumnHeader(header);
		((JRDesignSection) jd.getDetailSection()).addBand(detail);
		return jd;
	}

	private static JRDesignStaticText staticText(String text, int x, int y, int w, int h) {
		JRDesignStaticText st = new JRDesignStaticText();
		st.setStyle(StyleManager.getBaseStyle());
		st.setText(text);
		st.setX(x);
		st.setY(y);
		st.setWidth(w);
		st.setHeight(h);
		// Static texts are centered by default; header rows override this to left.
		st.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
		return st;
	}

	/** 单元格四边按表格线样式画线 */
	private static void box(JRDesignTextElement el) {
		JRBoxPen pen = el.getLineBox().getPen();
		// Line style and width are copied from the shared box style onto the cell's box pen, which
		// draws all four sides, with 2 units of padding left and right.
		pen.setLineStyle(StyleManager.getboxStyle().getLinePen().getLineStyleValue());
		pen.setLineWidth(StyleManager.getboxStyle().getLinePen().getLineWidth());
		el.getLineBox().setLeftPadding(2);
		el.getLineBox().setRightPadding(2);
	}

	/**
	 * 把记录转为按列模型取值的DynaBean集合,值都转为文本
	 * 
	 * @param columnModel 列模型
	 * @param data 记录
	 * @return 数据源
	 */
	public static JRBeanCollectionDataSource createJRBeanCollectionDataSource(ColumnModel[] columnModel,
			List<? extends Map<String, Object>> data) throws IllegalAccessException, InstantiationException {
		DynaProperty[] props = new DynaProperty[columnModel.length];
		for (int i = 0; i < columnModel.length; i++) {
			// Each column becomes a String property with the same name as the field in the design.
			props[i] = new DynaProperty(columnModel[i].getName(), String.class);
		}
		BasicDynaClass dc = new BasicDynaClass("grid", null, props);
		List<DynaBean> beans = new ArrayList<DynaBean>();
		for (Map<String, Object> r : data) {
			DynaBean bean = dc.newInstance();
			for (ColumnModel cm : columnModel) {
				// Values become text through ConversionUtils, so dates use yyyy-MM-dd HH:mm:ss and
				// missing keys stay null; record keys outside the column model are ignored.
				bean.set(cm.getName(), ConversionUtils.convert(r.get(cm.getName()), String.class));
			}
			beans.add(bean);
		}
		return new JRBeanCollectionDataSource(beans);
	}
}
