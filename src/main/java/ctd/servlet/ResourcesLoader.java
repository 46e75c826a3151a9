/*
 * Serves static files below the /resources/css URL prefix, with cache headers, a content type and
 * optional gzip. A request path is first looked up through ResourceCenter. If that throws
 * FileNotFoundException, it is looked up as a file under the directory configured by basePath, and
 * accepted only if its canonical path lies inside that directory. Missing files answer 404 and
 * other I/O errors 500.
 */
package ctd.servlet;

import ctd.resource.ResourceCenter;
import ctd.util.ServletUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class ResourcesLoader extends HttpServlet {

	private static final long serialVersionUID = 3646034338105707332L;
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ResourcesLoader.class);
	/**
	 * Absolute directory for the file fallback, taken from init parameter basePath or
	 * resources/css.
	 */
	private static String resourcesHome;
	private static final String DEFAULT_RESOURCES_HOME = "resources/css";

	private static final MimetypesFileTypeMap mimeTypeMap = new MimetypesFileTypeMap();

	static {
		// Registers png so such files are served as image/png.
		mimeTypeMap.addMimeTypes("image/png png");
	}

	public void init(ServletConfig oCfg) throws ServletException {
		String sCfgPath = oCfg.getInitParameter("basePath");
		if(StringUtils.isEmpty(sCfgPath)){
			sCfgPath = DEFAULT_RESOURCES_HOME;
		}
		resourcesHome = oCfg.getServletContext().getRealPath(sCfgPath);
		LOGGER.info("inited.. resources home is {}.", resourcesHome);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		String uri = request.getRequestURI();
		String contentType = "text/css";// 默认css
		
		// The prefix removed is always the default resources/css, not the configured basePath,
		// e.g. /app/resources/css/img/a.png under context /app gives /img/a.png.
		String path = StringUtils.substringAfter(uri, request.getContextPath()
				+ "/" + DEFAULT_RESOURCES_HOME);
		Resource r = null;
		try {
			r = loadResourceWithClassName(path);
			long lastModi = r.lastModified();
			// When this returns false, nothing more is written to the response.
			if (!ServletUtils.checkAndSetExpiresHeaders(request, response,
					lastModi)) {
				return;
			}
			// A URI ending in css, in any case, keeps text/css.
			if (!StringUtils.endsWithIgnoreCase(uri, "css")) {
				contentType = mimeTypeMap.getContentType(r.getFilename());
			}
			ServletUtils.setContentType(response, contentType, "UTF-8");
			ServletUtils.outputFile(response, r,
					ServletUtils.isAcceptGzip(request));
		} catch (FileNotFoundException e) {
			LOGGER.error("resourcesFile[{}] not found.", path);
			response.setStatus(404);
		} catch (IOException e) {
			LOGGER.error("resourcesFile[{}] IOException", path, e);
			response.setStatus(500);
		}
	}

	private Resource loadResourceWithClassName(String clz) throws IOException {
		StringBuffer path = new StringBuffer(clz);
		Resource r = null;
		try {
			r = ResourceCenter.load(path.toString());
		} catch (FileNotFoundException e) {
			try {
				String fileName = path.insert(0, "/").insert(0, resourcesHome).toString();
				r = ResourceCenter.load("file:", fileName);
				String home = new File(resourcesHome).getCanonicalPath();
				// The canonical path must start with the home directory plus a separator, so a
				// path such as /../x that resolves outside it is refused by rethrowing the first
				// FileNotFoundException, which gives 404.
				if (!r.getFile().getCanonicalPath().startsWith(home + File.separator)) {
					throw e;
				}
			} catch (FileNotFoundException fne) {
				throw e;
			}
		}
		return r;
	}
}
