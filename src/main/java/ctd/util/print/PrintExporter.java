/*
 * Turns a list of print ids into one document written to the HTTP response. For each id it looks
 * up the print configuration and lets the configured handler bean add template parameters to the
 * shared response map. Unless the print fills from a database connection, the handler also
 * supplies field rows. Each template design is compiled, filled and collected in page order, and
 * PrintUtil then writes the whole list as one file. Because the same response map is passed to
 * every handler, parameters set for an earlier page stay visible to later pages.
 */
package ctd.util.print;

import ctd.util.AppContextHolder;
import ctd.util.S;
import ctd.util.context.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;

/**
 * 输出配置的打印:每页一个打印模板(打印目录下的 id.jrxml),参数和字段由打印配置的bean(IHandler)给出,
 * fill为con时用数据库连接填充模板自带的查询。
 */
public class PrintExporter {

	/**
	 * @param request 打印参数
	 * @param response 存放处理器给出的模板参数
	 * @param pages 打印标识,依次输出到同一文件
	 * @param type 输出类型,见PrintUtil
	 * @param title 文件名,为空时取第一个打印的别名
	 */
	@SuppressWarnings("deprecation")
	public static void export(Map<String, Object> request, Map<String, Object> response, Context ctx,
			List<String> pages, int type, HttpServletRequest httpRequest, HttpServletResponse httpResponse,
			String title) throws PrintException, JRException, IOException {
		// Filled reports in output order; one page can add several entries if its print holds
		// several designs.
		List<JasperPrint> prints = new ArrayList<JasperPrint>();
		for (String id : pages) {
			Print print = PrintController.instance().getPrint(id);
			if (print == null) {
				throw new PrintException(404, "打印[" + id + "]不存在");
			}
			// Only the first page can set the title, because once it is non-null it is never
			// reassigned. For example, pages ["a","b"] where "a" has an empty alias give the title
			// "a".
			if (title == null) {
				title = S.isEmpty(print.getAlias()) ? id : print.getAlias();
			}
			// A fresh row list for each page, so rows from one page never reach the next.
			List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
			if (!S.isEmpty(print.getBean())) {
				IHandler handler = getHandler(ctx, print.getBean());
				handler.getParameters(request, response, ctx);
				// Connection-filled templates get their rows from their own query, so the handler
				// is not asked for fields.
				if (!Print.TYPE_OF_FILL_CONNECTION.equals(print.getFill())) {
					handler.getFields(request, fields, ctx);
				}
			}
			for (JasperDesign jd : getDesigns(print)) {
				JasperReport report = JasperCompileManager.compileReport(jd);
				// Each design gets its own copy of the accumulated parameters, so any change made
				// to the map during filling stays out of the shared response map and the next
				// design.
				Map<String, Object> parameters = new HashMap<String, Object>(response);
				if (Print.TYPE_OF_FILL_CONNECTION.equals(print.getFill())) {
					// A new Hibernate session for each design, closed in finally so its connection
					// is released even when filling throws. The deprecated Session.connection()
					// call is why deprecation warnings are suppressed.
					Session ss = AppContextHolder.getBean("mySessionFactory", SessionFactory.class).openSession();
					try {
						prints.add(JasperFillManager.fillReport(report, parameters, ss.connection()));
					} finally {
						ss.close();
					}
				} else {
					// With no rows, JREmptyDataSource supplies one empty record so the template
					// still renders once; otherwise each field map becomes one row.
					prints.add(PrintUtil.getJasperPrint(report, parameters, fields.isEmpty()
							? new JREmptyDataSource() : new JRMapCollectionDataSource(new ArrayList<Map<String, ?>>(fields))));
				}
			}
		}
		// Export runs only after every page has filled, so an error on any page means nothing is
		// written to the response.
		PrintUtil.exportToHttpServletResponse(type, prints, httpRequest, httpResponse, title);
	}

	private static IHandler getHandler(Context ctx, String bean) {
		// A per-request application context in the context under "$applicationContext" takes
		// precedence; otherwise the bean comes from the global holder.
		ApplicationContext wac = (ApplicationContext) ctx.get("$applicationContext");
		return wac != null ? wac.getBean(bean, IHandler.class) : AppContextHolder.getBean(bean, IHandler.class);
	}

	/** 模板只在首次用到时读取,随打印缓存到控制器重置 */
	private static synchronized List<JasperDesign> getDesigns(Print print) throws PrintException, JRException {
		// The check and the add share the class-wide lock, so concurrent first requests cannot
		// load the file twice or add a duplicate design.
		if (print.getJasperDesigns() == null) {
			String filename = PrintController.instance().getConfigFilename(print.getId());
			if (filename == null) {
				throw new PrintException(404, "打印模板[" + print.getId() + "]不存在");
			}
			print.addJasperDesign(JRXmlLoader.load(filename));
		}
		return print.getJasperDesigns();
	}
}
