/*
 * Exercises the schema, config, script, resource, upload and photo servlets over HTTP, with
 * anonymous, clerk or admin clients made per test. Refusals are read either from x-response-code
 * in the JSON reply or from Client.status for plain HTTP errors. The multipart helper builds the
 * form that both upload servlets read: a fileName field, then the file part, with the boundary
 * declared in MULTIPART.
 */
package ctd.servlet;

import static ctd.service.dao.SimpleServicesTest.logon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import ctd.TestServer;
import ctd.TestServer.Client;

/**
 * The servlets of ctd.servlet as a browser uses them.
 */
public class ServletsTest {

	@SuppressWarnings("unchecked")
	@Test
	public void schemaLoaderFiltersTheSchemaByStorageRights() throws Exception {
		Client browser = new Client();
		// Anonymous access to a schema is refused with 403 inside the JSON reply, not as the HTTP
		// status.
		assertEquals(403, browser.json(browser.request("GET", "/SYS_USERS.schema", null)).get("x-response-code"));
		Client clerk = logon("clerk");
		Map<String, Object> schema = (Map<String, Object>) clerk.json(clerk.request("GET", "/SYS_USERS.schema", null)).get("body");
		assertEquals("0001", schema.get("acValue"));
		for (Map<String, Object> item : (List<Map<String, Object>>) schema.get("items")) {
			// For the clerk every item carries the schema's acValue 0001 except password, which
			// carries 0000.
			assertEquals(item.get("id").equals("password") ? "0000" : "0001", item.get("acValue"));
		}
		Client admin = logon("admin");
		Map<String, Object> res = admin.json(admin.request("GET", "/SYS_USERS.schema", null));
		assertEquals("1111", ((Map<String, Object>) res.get("body")).get("acValue"));
		admin.request("GET", "/NOSUCH.schema", null);
		// An unknown schema is reported as a plain HTTP 404, unlike the 403 above.
		assertEquals(404, admin.status);
	}

	@Test
	public void configLoaderReadsAndWritesConfigFiles() throws Exception {
		Client admin = logon("admin");
		String xml = new String(admin.request("GET", "/config?path=role/roles.xml", null), "UTF-8");
		assertTrue(xml.contains("<role id=\"admin\""));
		// A missing config file is answered with an XML error element rather than an HTTP error.
		assertTrue(new String(admin.request("GET", "/config?path=nosuch.xml", null), "UTF-8").contains("<error>"));
		byte[] body = "{\"path\":\"layout.xml\",\"config\":\"<layout cols='2'/>\"}".getBytes("UTF-8");
		assertEquals(200, admin.json(admin.request("POST", "/config", body)).get("x-response-code"));
		// The posted XML used single quotes but reads back with double quotes, so the stored file
		// is written from parsed XML, not from the raw text.
		assertTrue(new String(admin.request("GET", "/config?path=layout.xml", null), "UTF-8").contains("cols=\"2\""));
		Client anonymous = new Client();
		assertEquals(403, anonymous.json(anonymous.request("POST", "/config", body)).get("x-response-code"));
	}

	@Test
	public void scriptsResourcesAndTemplateAreServed() throws Exception {
		Client browser = new Client();
		assertTrue(new String(browser.request("GET", "/app.sys.Users.jsc", null), "UTF-8").contains("app.sys.Users"));
		// Scripts are requested by dotted class name plus .jsc; an unknown class gives 404.
		browser.request("GET", "/app.sys.Nosuch.jsc", null);
		assertEquals(404, browser.status);
		assertTrue(new String(browser.request("GET", "/resources/css/app.css", null), "UTF-8").contains("margin"));
		assertTrue(new String(browser.request("GET", "/index.html", null), "UTF-8").contains("<title>ctd</title>"));
	}

	@Test
	public void uploadsAreStoredAndPhotosReadBack() throws Exception {
		Client admin = logon("admin");
		Map<String, Object> res = admin.json(admin.request("POST", "/fileUploader",
				multipart("a.txt", "hello".getBytes("UTF-8")), MULTIPART));
		assertEquals(200, res.get("x-response-code"));
		// The stored file is named by the fileName field, not by the part's filename f.
		assertTrue(new File(TestServer.webapp(), "resources/temp/a.txt").isFile());
		Client anonymous = new Client();
		res = anonymous.json(anonymous.request("POST", "/fileUploader", multipart("b.txt", new byte[1]), MULTIPART));
		// Without a logon, both upload servlets answer 401 in the JSON reply.
		assertEquals(401, res.get("x-response-code"));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		res = admin.json(admin.request("POST", "/photoUpload", multipart("admin.jpg", png.toByteArray()), MULTIPART));
		assertEquals(200, res.get("x-response-code"));
		res = anonymous.json(anonymous.request("POST", "/photoUpload", multipart("b.jpg", png.toByteArray()), MULTIPART));
		assertEquals(401, res.get("x-response-code"));
		byte[] jpg = admin.request("GET", "/photoLoader?img=photo/admin.jpg", null);
		// A 20 by 20 image is read back 137 pixels high, so photoUpload changes the image size
		// before storing it under photo/ with the name from fileName.
		assertEquals(137, ImageIO.read(new ByteArrayInputStream(jpg)).getHeight());
	}

	/**
	 * Content type of the upload requests; its boundary must match the one multipart writes.
	 */
	private static final String MULTIPART = "multipart/form-data; boundary=----ctdtest";

	/** a multipart form with the file name field and the file */
	private byte[] multipart(String fileName, byte[] file) throws Exception {
		// Each part opens with -- and the boundary, and the body closes with the boundary followed
		// by --; the CRLF before the closing line belongs to the delimiter, not to the file bytes.
		String b = "----ctdtest";
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"fileName\"\r\n\r\n" + fileName + "\r\n").getBytes("UTF-8"));
		os.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		os.write(file);
		os.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		return os.toByteArray();
	}
}
