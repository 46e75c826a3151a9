/*
 * Serves schema definitions over HTTP GET, trimmed to what the requesting user may see. doGet
 * takes the name before ".schema" in the URI and looks it up in SchemaController. It lets the
 * caching headers decide whether a body is needed, and passes the schema map and the request
 * context to filter. filter asks the user's authorize for "storage" on the schema id and on each
 * item. It marks every item with an acValue and runs the item's type-2 conditions. parseItemAttr
 * then resolves dynamic values through ConfigValueParser.
 */
package ctd.servlet;

import ctd.accredit.User;
import ctd.accredit.condition.Condition;
import ctd.accredit.result.AuthorizeResult;
import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.util.CodeTool;
import ctd.util.ConfigValueParser;
import ctd.util.ServletUtils;
import ctd.util.context.Context;
import ctd.util.context.HashMapContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class SchemaLoader extends HttpServlet {
	private static final long serialVersionUID = 1216318337375790940L;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SchemaLoader.class);

	/**
	 * Captures the text before ".schema" in the last path segment, so "/cfg/demo.user.schema"
	 * yields "demo.user".
	 */
	private static Pattern pattern = Pattern.compile("([^/]+)\\.schema");

	@Override
	public void init(ServletConfig oCfg) throws ServletException {
		LOGGER.info("SchemaLoader inited..");
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		int code = 200;
		String msg = "Success";
		HashMap<String, Object> res = new HashMap<String, Object>();
		// Without a user, only a 403 code goes into the body and the schema is never looked up.
		User user = Dispatcher.getUser(request);
		if (user == null) {
			CodeTool.setCodeToResponse(res, 403);
			Dispatcher.writeToResponse(response, res);
			return;
		}
		String schema = getSchema(request.getRequestURI());
		// A name containing a comma skips the lookup, so the response carries only the empty map.
		if(schema.indexOf(",")<0){
			Schema sc = SchemaController.instance().getSchema(schema);
			if (sc == null) {
				LOGGER.error("schemaFile[{}] not found.", schema);
				// On a miss the HTTP status is 404 and the written map stays empty.
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				code = 404;
				msg = "NoSuchSchema";
			} else {
				// The schema version serves as the last-modified time; when the header check
				// returns false, the method ends without writing a body.
				long lastModi = sc.getVersion();
				if (!ServletUtils.checkAndSetExpiresHeaders(request, response,
						lastModi)) {
					return;
				}
				// The context from Dispatcher must hold "user.instance", which filter reads.
				Context ctx = Dispatcher.initContext(request);
				res.put("body", filter(sc.data(), ctx));
				res.put("x-response-code", code);
				res.put("x-response-msg", msg);
			}
		}
		Dispatcher.writeToResponse(response, res);
	}

	/**
	 * Edits the given map in place and returns that same map.
	 */
	public static HashMap<String, Object> filter(HashMap<String, Object> schema,
			Context ctx) {
		User user = (User) ctx.get("user.instance");
		String entryName = (String)schema.get("id");
		AuthorizeResult result = user.authorize("storage", entryName);
		// A result of 0 removes the whole item list, and the schema gets no acValue.
		if (result.getResult() == 0) {
			schema.remove("items");
		} else {
			schema.put("acValue", result.getAuthorizeValue());
			List<HashMap<String, Object>> items =(List<HashMap<String, Object>>)schema.get("items");
			AuthorizeResult r = null;
			for (HashMap<String, Object> item : items) {
				// Item rights are checked on the schema id joined with the item id, e.g. schema
				// "user" and item "name" give "user.name".
				String fid = entryName + "." + item.get("id");
				r = user.authorize("storage", fid);
				if (r.getResult() > 0) {
					item.put("acValue", r.getAuthorizeValue());
					List<Condition> list = r.getAllConditions();
					// With no conditions the item only needs its attributes resolved.
					if(list==null || list.size()==0){
						parseItemAttr(item,ctx);
						continue;
					}
					Context itemCtx = new HashMapContext(item);
					// The item is exposed as "cfg" so conditions can read and change it; the
					// shared ctx is overwritten for each item.
					ctx.putCtx("cfg", itemCtx);
					for (Condition cnd : list) {
						if (cnd.type() == 2) {
							cnd.run(ctx);
						}
					}
				} else {
					// Denied items stay in the list, marked "0000", and still have their
					// attributes resolved.
					item.put("acValue", "0000");
				}
				parseItemAttr(item,ctx);
			}
		}
		return schema;
	}

	/**
	 * Only existing keys get new values, which does not change the HashMap's structure, so the
	 * keySet iterator stays valid while values are replaced.
	 */
	private static void parseItemAttr(HashMap<String, Object> item,Context ctx){
		// %和[替换标记，将配置变量动态加载
		Iterator<String> it = item.keySet().iterator();
		String key = null;
		Object value = null;
		while (it.hasNext()) {
			key = it.next();
			value = item.get(key);
			// defaultValue is always parsed, whatever its first character, and must be a String;
			// with a "dic" map it becomes {key, text}, and the parsed value must then also be a
			// String for the dictionary lookup.
			if ("defaultValue".equals(key)) {// 添加字典信息
				Object v = ConfigValueParser.parse((String) value, ctx);
				HashMap<String, Object> d = (HashMap<String, Object>) item
						.get("dic");
				if (d != null) {
					String dicId = (String) d.get("id");
					Dictionary dic = Dictionaries.instance().getDic(dicId);
					HashMap<String, Object> dv = new HashMap<String, Object>();
					dv.put("key", v);
					dv.put("text", dic.getText((String) v));
					item.put("defaultValue", dv);
				} else {
					item.put("defaultValue", v);
				}
			} else if (value instanceof String) {
				String sv = (String) value;
				// Other String attributes are parsed only when they start with "%" or "[".
				if (sv.startsWith("%") || sv.startsWith("[")) {
					item.put(key, ConfigValueParser.parse(sv, ctx));
				}
			}
		}
	}
	
	/**
	 * Returns null when the URI has no ".schema" segment.
	 */
	private String getSchema(String url) {
		Matcher matcher = pattern.matcher(url);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}
}
