/*
 * Serves JavaScript files for URIs ending in ".jsc". The captured name is a dotted class name that
 * maps to a ".js" path. That path is loaded through ResourceCenter, and if not found there, from
 * the file system under scriptHome. A comma-separated name bundles several scripts into one
 * response dated by its newest file. In either case the caching headers decide whether the body is
 * written.
 */
package ctd.servlet;

import ctd.resource.ResourceCenter;
import ctd.util.ServletUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class ScriptLoader extends HttpServlet {
	private static final long serialVersionUID = -8260076694457868118L;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ScriptLoader.class);

	// .jsc 认为是js消息代码文件
	private static Pattern pattern = Pattern.compile("([^/]+)\\.jsc");

	/**
	 * Static and set by init from the "basePath" init parameter, so every instance shares the last
	 * value set.
	 */
	private static String scriptHome;

	private static final String DEFAULT_SCRIPT_HOME = "script";

	private static final String JS_SUFFIX = ".js";

	@Override
	public void init(ServletConfig oCfg) throws ServletException {
		String sCfgPath = oCfg.getInitParameter("basePath");
		if (StringUtils.isEmpty(sCfgPath)) {
			sCfgPath = DEFAULT_SCRIPT_HOME;
		}
		scriptHome = oCfg.getServletContext().getRealPath(sCfgPath);
		LOGGER.info("inited.. script home is {}.", scriptHome);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		String clz = getClazz(request.getRequestURI());
		try {
			if(clz.indexOf(",")<0){
				Resource r = loadScriptWithClassName(clz);
				// With a single script, a false header check ends the request with no body.
				long lastModi = r.lastModified();
				if (!ServletUtils.checkAndSetExpiresHeaders(request, response, lastModi)) {
					return;
				}
				ServletUtils.setContentType(response, "text/javascript", "UTF-8");
				ServletUtils.outputFile(response, r, ServletUtils.isAcceptGzip(request));
			}else{
				String[] classes = clz.split(",");
				// The bundle's last-modified is the newest part, e.g. files at 100 and 250 give
				// 250.
				long lastModi=0l;
				int n = classes.length;
				Resource r;
				Resource[] rs = new Resource[classes.length];
				for(int i=0; i<n; i++)
				{
					clz = classes[i];
					r = loadScriptWithClassName(clz);
					rs[i] = r;
					lastModi = Math.max(lastModi, r.lastModified());
				}
				if(ServletUtils.checkAndSetExpiresHeaders(request, response, lastModi)){
					ServletUtils.setContentType(response, "text/javascript", "UTF-8");
					ServletUtils.outputFile(response, rs, ServletUtils.isAcceptGzip(request));
				}
			}
		} catch (FileNotFoundException e) {
			LOGGER.error("scriptFile[{}] not found.", clz);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			LOGGER.error("scriptFile[{}] IOException", clz, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	private String getClazz(String url) {
		Matcher matcher = pattern.matcher(url);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	private Resource loadScriptWithClassName(String clz) throws IOException {

		// Dots become directories, so "app.user.Form" becomes "app/user/Form.js".
		StringBuffer path = new StringBuffer(clz.replaceAll("\\.", "/")).append(JS_SUFFIX);
		Resource r = null;
		try {
			r = ResourceCenter.load(path.toString());
		} catch (FileNotFoundException e) {
			try {
				// The fallback path is scriptHome, then "/", then the mapped path.
				r = ResourceCenter.load("file:", path.insert(0, "/")
						.insert(0, scriptHome).toString());
				// The resolved file must lie inside scriptHome; a file outside it is reported with
				// the first FileNotFoundException, as if missing.
				if (!r.getFile().getCanonicalPath().startsWith(new File(scriptHome).getCanonicalPath() + File.separator)) {
					throw e;
				}
			} catch (FileNotFoundException fne) {
				// A failed fallback also rethrows the first exception, so callers see a single
				// not-found case.
				throw e;
			}
		}
		return r;
	}

}
