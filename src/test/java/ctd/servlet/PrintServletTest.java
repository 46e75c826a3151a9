/*
 * Drives the print servlet over HTTP as a logged-on admin. A class setup saves two organizations,
 * A1 and A2, through simpleSave. The tests read those rows back as grid prints, as configured PDF
 * and HTML prints, and after a reload. Two helpers either fetch a path and require status 200, or
 * check that the bytes form a whole PDF before pulling out page-one text. All tests share the
 * admin session and both rows, and the reset test rewrites the template file on disk.
 */
package ctd.servlet;

import static ctd.service.dao.SimpleServicesTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import ctd.TestServer;
import ctd.service.dao.SimpleServicesTest;
import ctd.util.JSONUtils;

/**
 * The print servlet (*.print) through the running program: the grid print of simpleQuery rows, the configured print
 * organizationList (filled by its own query on the database connection, no handler), reloading the prints, and the
 * messages it answers without a logon, pages, config or template. PDFs carry their Chinese text (the font 宋体 of
 * fonts/fonts.xml).
 */
public class PrintServletTest {
	/**
	 * The print is named twice, in the path and in pages; without pages the servlet answers a
	 * message instead of a report.
	 */
	private static final String PAGE = "/organizationList.print?pages=organizationList";
	private static TestServer.Client admin;

	@BeforeClass
	public static void records() throws Exception {
		// This runs once per class and every test relies on A1 and A2, so a failed create here
		// fails the whole class.
		admin = SimpleServicesTest.logon("admin");
		for (String code : new String[] { "A1", "A2" }) {
			assertEquals(200, admin.call("simpleSave", "schema", "SYS_Organization", "op", "create", "body",
					map("organizCode", code, "organizName", "院" + code, "organizType", "01")).get("x-response-code"));
		}
	}

	private static String get(TestServer.Client c, String path) throws Exception {
		// Refusals also arrive with status 200, so callers tell a report from a message by its
		// body.
		String body = new String(c.request("GET", path, null), StandardCharsets.UTF_8);
		assertEquals(200, c.status);
		return body;
	}

	private static String pdfText(String path) throws Exception {
		byte[] pdf = admin.request("GET", path, null);
		// Decoding as ISO-8859-1 maps each byte to one char, so the binary body survives the check
		// for the closing %%EOF marker.
		assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF"));
		return PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1);
	}

	@Test
	public void listPrintPrintsTheSimpleQueryRowsAsAGrid() throws Exception {
		String config = JSONUtils.toString(map("title", "机构列表", "page", "whole",
				"requestData", map("schema", "SYS_Organization", "cnd", Arrays.asList("eq", Arrays.asList("$", "organizCode"), Arrays.asList("s", "A1"))),
				"cname", Arrays.asList("organizCode", "organizName", "organizType_text")));
		// type=3 asks for HTML, so cell texts can be matched between tags; the cnd expression
		// keeps only organizCode A1, so A2 must be absent.
		String html = get(admin, "/list.print?type=3&config=" + URLEncoder.encode(config, "UTF-8"));
		assertTrue(html, html.contains(">机构列表<") && html.contains(">机构名称<") && html.contains(">院A1<") && html.contains(">机构<"));
		assertTrue(html, !html.contains("院A2"));
		// Without a type the servlet answers a PDF.
		String pdf = pdfText("/list.print?config=" + URLEncoder.encode(config, "UTF-8"));
		assertTrue(pdf, pdf.contains("机构列表") && pdf.contains("院A1"));
	}

	@Test
	public void configuredPrintIsExportedAsPdf() throws Exception {
		String pdf = pdfText(PAGE);
		assertTrue(pdf, pdf.contains("A1") && pdf.contains("院A2"));
	}

	@Test
	public void resetReloadsThePrints() throws Exception {
		String html = get(admin, PAGE + "&type=3");
		assertTrue(html, html.contains(">Organizations<") && html.contains(">院A2<"));
		File f = new File(TestServer.webapp(), "WEB-INF/config/print/organizationList.jrxml");
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("Organizations", "Units").getBytes(StandardCharsets.UTF_8));
		// The template was changed on disk but the old title still shows, so the loaded print is
		// kept until reset.print, which answers an empty body.
		assertTrue(get(admin, PAGE + "&type=3").contains(">Organizations<"));
		assertEquals("", get(admin, "/reset.print"));
		assertTrue(get(admin, PAGE + "&type=3").contains(">Units<"));
	}

	@Test
	public void printsWithoutWhatTheyNeedAnswerTheirMessages() throws Exception {
		// A fresh client has no session, so it gets the logon message before any check of pages,
		// template or config.
		assertEquals("链接已失效，请登录.", get(new TestServer.Client(), PAGE));
		assertEquals("未选择任何需要打印的报表文件!", get(admin, "/organizationList.print"));
		assertEquals("打印模板[nothing]不存在", get(admin, "/nothing.print?pages=nothing"));
		assertEquals("打印服务器繁忙，请稍后再试。若问题仍然存在，请与系统管理员联系。", get(admin, "/list.print"));
	}
}
