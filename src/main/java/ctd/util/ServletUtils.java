/*
 * Helps serve file resources over HTTP: a caller first checks If-Modified-Since, and only when
 * that returns true writes the resources, optionally gzipped, into the response body.
 */
package ctd.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;

/**
 * 输出文件资源的HTTP辅助方法
 */
public class ServletUtils {

	public static void setContentType(HttpServletResponse response, String contentType, String encoding) {
		response.setContentType(contentType);
		response.setCharacterEncoding(encoding);
	}

	/**
	 * 按If-Modified-Since判断客户端缓存是否仍有效:有效时回应304并返回false,否则设置Last-Modified并返回true
	 */
	public static boolean checkAndSetExpiresHeaders(HttpServletRequest request, HttpServletResponse response,
			long lastModified) {
		// getDateHeader returns -1 when the header is absent, which always falls through to
		// sending Last-Modified.
		long since = request.getDateHeader("If-Modified-Since");
		// Both times are cut to whole seconds because HTTP dates carry no milliseconds;
		// lastModified 1500 and since 1000 both become 1, so 304 is sent.
		if (since != -1 && lastModified / 1000 <= since / 1000) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			// No body should follow the 304, so callers stop writing when false is returned.
			return false;
		}
		response.setDateHeader("Last-Modified", lastModified);
		return true;
	}

	public static boolean isAcceptGzip(HttpServletRequest request) {
		String ae = request.getHeader("Accept-Encoding");
		return ae != null && ae.contains("gzip");
	}

	public static void outputFile(HttpServletResponse response, Resource r, boolean gzip) throws IOException {
		outputFile(response, new Resource[] { r }, gzip);
	}

	/**
	 * 依次输出各资源的内容
	 */
	public static void outputFile(HttpServletResponse response, Resource[] rs, boolean gzip) throws IOException {
		if (gzip) {
			// The header is set before the output stream is obtained and written to, since headers
			// cannot change once the body is committed.
			response.setHeader("Content-Encoding", "gzip");
		}
		OutputStream os = gzip ? new GZIPOutputStream(response.getOutputStream()) : response.getOutputStream();
		try {
			// Resources are written back to back into one body, in array order.
			for (Resource r : rs) {
				InputStream is = r.getInputStream();
				try {
					StreamUtils.copy(is, os);
				} finally {
					is.close();
				}
			}
		} finally {
			// Closing the gzip stream writes its trailer, so the compressed body is complete only
			// after this close.
			os.close();
		}
	}
}
