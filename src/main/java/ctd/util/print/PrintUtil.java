/*
 * Fills compiled reports and streams a list of filled reports to a servlet response as one xlsx,
 * HTML or PDF document. The type code picks the exporter, and any value other than 2 or 3 falls
 * through to PDF. For PDF and Excel, setHeaders sets the content type and a Content-Disposition
 * filename encoded for the requesting browser.
 */
package ctd.util.print;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;

/**
 * 报表的填充与按类型输出:1为PDF,2为Excel(xlsx:JasperReports 6.0的xls输出与POI 3.17不合),3为HTML
 */
public class PrintUtil {
	/**
	 * Type codes callers pass to exportToHttpServletResponse.
	 */
	public static final int TYPE_PDF = 1;
	public static final int TYPE_EXCEL = 2;
	public static final int TYPE_HTML = 3;

	public static JasperPrint getJasperPrint(JasperReport report, Map<String, Object> parameters,
			JRDataSource ds) throws JRException {
		// Fills against a caller-supplied data source; PrintExporter passes either field rows or
		// an empty source.
		return JasperFillManager.fillReport(report, parameters, ds);
	}

	/**
	 * 按类型输出报表到response,多个报表依次输出到同一文件
	 * 
	 * @param type 1 PDF(其它未知类型同),2 Excel,3 HTML
	 * @param prints 报表
	 * @param title 文件名(不含后缀)
	 */
	public static void exportToHttpServletResponse(int type, List<JasperPrint> prints, HttpServletRequest request,
			HttpServletResponse response, String title) throws JRException, IOException {
		// All three exporters write to this one servlet stream; it is flushed at the end but not
		// closed here.
		OutputStream os = response.getOutputStream();
		// A single input holding every print, so the exporter joins them into one document in list
		// order.
		SimpleExporterInput input = SimpleExporterInput.getInstance(prints);
		// Excel is sent as a download (attachment) named title plus ".xlsx".
		if (type == TYPE_EXCEL) {
			setHeaders(request, response, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
					"attachment", title + ".xlsx");
			JRXlsxExporter exporter = new JRXlsxExporter();
			SimpleXlsxReportConfiguration conf = new SimpleXlsxReportConfiguration();
			// Pages are continued on one sheet rather than one sheet per page, and empty space
			// between rows is removed.
			conf.setOnePagePerSheet(false);
			conf.setRemoveEmptySpaceBetweenRows(true);
			exporter.setConfiguration(conf);
			exporter.setExporterInput(input);
			exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(os));
			exporter.exportReport();
		} else if (type == TYPE_HTML) {
			// HTML gets no Content-Disposition, so the browser renders it. The header charset
			// matches the UTF-8 the exporter writes.
			response.setContentType("text/html;charset=UTF-8");
			HtmlExporter exporter = new HtmlExporter();
			exporter.setExporterInput(input);
			exporter.setExporterOutput(new SimpleHtmlExporterOutput(os, "UTF-8"));
			exporter.exportReport();
		} else {
			// PDF is sent inline so the browser can display it, with title plus ".pdf" as the
			// suggested name.
			setHeaders(request, response, "application/pdf", "inline", title + ".pdf");
			JRPdfExporter exporter = new JRPdfExporter();
			exporter.setExporterInput(input);
			exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(os));
			exporter.exportReport();
		}
		os.flush();
	}

	private static void setHeaders(HttpServletRequest request, HttpServletResponse response, String contentType,
			String disposition, String filename) throws IOException {
		response.setContentType(contentType);
		String agent = request.getHeader("User-Agent");
		// For Firefox, the UTF-8 bytes of the name are reinterpreted as ISO-8859-1 so the raw
		// UTF-8 bytes reach the header. Other agents get URL encoding, in which a space becomes
		// "+": "a b.pdf" gives "a+b.pdf".
		String name = agent != null && agent.contains("Firefox") ? new String(filename.getBytes("UTF-8"),
				"ISO-8859-1") : URLEncoder.encode(filename, "UTF-8");
		response.setHeader("Content-Disposition", disposition + ";filename=\"" + name + "\"");
	}
}
