/*
 * Rewrites a dictionary's definition from the request body. It reshapes the body and builds a
 * property map, hands both to DictionaryUtil.updateDictionary, then reloads the dictionary and
 * "dicConfig" and broadcasts a "dictionaryUpdate" for each. The response is code 200 with an empty
 * message, or 500 with the exception message.
 */
package ctd.service.configure.dictionary.command;

import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryUtil;
import ctd.util.CnToWB;
import ctd.util.PyConverter;
import ctd.util.S;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDicCommand implements Command {
		private static final Logger logger = LoggerFactory
				.getLogger(UpdateDicCommand.class);

		@Override
		public void process(Map<String, Object> req, Map<String, Object> res) {
			if (!CommandHelper.validateRequest(req, res)) {
				return;
			}
			String msg = "";
			int code = 200;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> data = (HashMap<String, Object>) req
					.get("body");
			String id = (String) data.get("id");
			try {
				
				String dicType = S.obj2String(data.get("dicType"));
				// The body map is changed in place: "dicType" is renamed to "class" before the map
				// is passed on.
				data.put("class", dicType);
				data.remove("dicType");
				String entry = S.obj2String(data.get("entry"));
				// Only the part after the last '.' of the entry is kept, so "a.b.Entity" becomes
				// "Entity".
				if(!StringUtils.isEmpty(entry) && entry.contains("."))
					entry = StringUtils.substringAfterLast(entry, ".");
				data.put("entry", entry);
				
				
				@SuppressWarnings("unchecked")
				Map<String, List<HashMap<String, Object>>> newProps = (Map<String, List<HashMap<String, Object>>>) data
						.get("props");
				HashMap<String, Object> props = new HashMap<String, Object>();
				// Keys other than itemProps and dicProps are ignored. Each itemProps name maps to
				// its whole property map, and each dicProps name maps to its value.
				for (String propType : newProps.keySet()) {
					switch (propType) {
					case "itemProps":
						for (HashMap<String, Object> m : newProps.get(propType)) {
							String name = S.obj2String(m.get("name"));
							String type = S.obj2String(m.get("type"));
							if (!StringUtils.isEmpty(type)) {
								props.put(name, type);
							}
							props.put(name, m);
						}
						break;
					case "dicProps":
						for (HashMap<String, Object> m : newProps.get(propType)) {
							String name = S.obj2String(m.get("name"));
							String value = S.obj2String(m.get("value"));
							// pyCode and wbCode are not taken from the request; they are
							// recomputed from the dictionary's alias.
							if(name.equals("pyCode")){
								value = PyConverter.getFirstLetter(S.obj2String(data.get("alias")));
							}else if(name.equals("wbCode")){
								value = CnToWB.getWBCode(S.obj2String(data.get("alias")));
							}
							props.put(name, value);
						}
						break;
					}
				}
				DictionaryUtil.updateDictionary(id, data, props);
				DictionaryController.instance().reload(id);
				DictionaryController.instance().reload("dicConfig");
				WatchHelper.send("dictionaryUpdate", id, 0);
				WatchHelper.send("dictionaryUpdate", "dicConfig", 0);
			} catch (Exception e) {
				logger.error("load or update dic[{}] error.", id, e);
				code = 500;
				msg = e.getMessage();
			}

			res.put("code", code);
			res.put("msg", msg);

		}
	}
