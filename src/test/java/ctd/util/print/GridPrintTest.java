/*
 * Builds a three-column grid report from column models and one data row, then exports it through
 * PrintUtil into mock servlet responses as Excel and as HTML. The widths add up to 700, and the
 * last flag of getDynamicJasperReport decides whether the columns are split into two reports or
 * kept in one. PDF output is covered by PrintServletTest.
 */
package ctd.util.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** 列表打印:由列模型生成表格报表,按类型(1 PDF,2 Excel,3 HTML)输出 */
public class GridPrintTest {

	@Test
	public void gridIsSplitByPageWidthAndExportedByType() throws Exception {
		ColumnModel[] cms = { column("name", "姓名", 200), column("age", "年龄", 200), column("birth", "出生日期", 300) };
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> r = new HashMap<String, Object>();
		r.put("name", "张三");
		r.put("age", 42);
		data.add(r);

		// With true the 700 units of width are split into two reports; with false all three
		// columns stay in one, and the header line from the first argument appears in the output.
		assertEquals(2, DynaGridPrintUtil.getDynamicJasperReport(new ArrayList<String[]>(), "t", cms, true).size());
		List<JasperReport> reports = DynaGridPrintUtil.getDynamicJasperReport(
				Arrays.asList(new String[][] { { "单位:测试" } }), "人员列表", cms, false);
		assertEquals(1, reports.size());

		// 1 (PDF): PrintServletTest
		String[] contentTypes = { "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"text/html;charset=UTF-8" };
		for (int type = 2; type <= 3; type++) {
			List<JasperPrint> prints = new ArrayList<JasperPrint>();
			prints.add(PrintUtil.getJasperPrint(reports.get(0), new HashMap<String, Object>(),
					DynaGridPrintUtil.createJRBeanCollectionDataSource(cms, data)));
			MockHttpServletResponse res = new MockHttpServletResponse();
			PrintUtil.exportToHttpServletResponse(type, prints, new MockHttpServletRequest(), res, "人员列表");
			assertEquals(contentTypes[type - 2], res.getContentType());
			byte[] body = res.getContentAsByteArray();
			if (type == 2) {
				// An xlsx file is a zip archive, so its body starts with PK.
				assertTrue(body.length > 1000 && body[0] == 'P' && body[1] == 'K');
			} else {
				String html = new String(body, "UTF-8");
				// The row has no birth value, yet the birth column header and the header line must
				// still be printed.
				assertTrue(html, html.contains("张三") && html.contains("42") && html.contains("出生日期") && html.contains("单位:测试"));
			}
		}
	}

	private static ColumnModel column(String name, String text, int width) {
		ColumnModel cm = new ColumnModel();
		cm.setName(name);
		cm.setText(text);
		cm.setWidth(width);
		return cm;
	}
}
