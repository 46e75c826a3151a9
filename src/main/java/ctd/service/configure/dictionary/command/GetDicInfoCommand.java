/*
 * Reads one dictionary, named by the request's "id", from DictionaryController and copies its
 * settings into a "dicInfo" map placed in the response. Shared fields are filled first. Table and
 * compose dictionaries add their key, text, parent and sort fields plus any schema info that
 * CommandHelper finds for their entity. Compose dictionaries also add their navigation dictionary,
 * and custom dictionaries add their class name and method.
 */
package ctd.service.configure.dictionary.command;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.ComposeDictionary;
import ctd.dictionary.CustomDictionary;
import ctd.dictionary.TableDictionary;
import ctd.util.S;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDicInfoCommand implements Command {
		private static final Logger logger = LoggerFactory.getLogger(GetDicInfoCommand.class);

		@Override
		public void process(Map<String, Object> req, Map<String, Object> res) {
			String id = (String) req.get("id");
			HashMap<String, Object> dicInfo = new HashMap<String, Object>();
			try {
				// Only ControllerException is caught; when it is thrown the error is logged and
				// the response gets no "dicInfo" key.
				Dictionary dic = DictionaryController.instance().get(id);
				String clazz = dic.getCls();
				Map map = dic.getProperties();
				dicInfo.put("props", map);
				dicInfo.put("cls", clazz);
				dicInfo.put("isPrivate", String.valueOf(dic.isPrivate()));
				dicInfo.put("OID", map == null ? null : map.get("OID"));
				// A search field of "mCode", or an extended search field of "text", is reported as
				// an empty string; any other value is passed through as it is.
				dicInfo.put("searchField", dic.getSearchField().equals("mCode") ? "" :dic.getSearchField());
				dicInfo.put("searchFieldEx", dic.getSearchFieldEx().equals("text") ? "" :dic.getSearchFieldEx());
				// For a ComposeDictionary the cast below requires it to be assignable to
				// TableDictionary, or a ClassCastException is thrown.
				if (clazz.equals("TableDictionary") || clazz.equals("ComposeDictionary")) {
					TableDictionary tabDic = (TableDictionary) dic;
					String entryName = S.substringBeforeLast(tabDic.getEntityName(), " ");
					String scId = CommandHelper.findScByEntry(entryName);
					// Schema info is merged into dicInfo only when a non-empty schema id was found
					// for the entry name.
					if (!StringUtils.isEmpty(scId))
						CommandHelper.getScInfo(scId, dicInfo);
					dicInfo.put("keyField", treatIfPoint(tabDic.getKeyField()));
					dicInfo.put("textField", treatIfPoint(tabDic.getTextField()));
					dicInfo.put("parent", treatIfPoint(tabDic.getParent()));
					dicInfo.put("iconClass", tabDic.getIconCls());
					dicInfo.put("sortField", treatIfPoint(tabDic.getSortField()));
					dicInfo.put("queryOnly", String.valueOf(tabDic.isQueryOnly()));
					dicInfo.put("filter", tabDic.getFilter() == null ? "" : tabDic.getFilter());
					dicInfo.put("supportRemote", String.valueOf(tabDic.isSupportRemote()));
					if (clazz.equals("ComposeDictionary")) {
						ComposeDictionary d = (ComposeDictionary) dic;
						HashMap<String, String> navMap = new HashMap<String, String>();
						navMap.put("key", d.getNavDic().getId());
						// The navigation dictionary's display text is looked up in the "dicConfig"
						// dictionary, keyed by the navigation dictionary's id.
						navMap.put("text", DictionaryController.instance().get("dicConfig").getText(d.getNavDic().getId()));
						dicInfo.put("navDic", navMap);
					}
				}
				
				if (clazz.equals("CustomDictionary")) {
					CustomDictionary customDic = (CustomDictionary) dic;
					dicInfo.put("className", customDic.getClassName());
					dicInfo.put("method", customDic.getMethod());
				}
					
				res.put("dicInfo", dicInfo);
			} catch (ControllerException e) {
				logger.error("get dic[{}] info error", id, e);
			}
		}

		/**
		 * Only values whose first '.' sits past position 0 go through S.substringAfter; null,
		 * empty, dot-free or dot-leading values come back unchanged.
		 */
		private String treatIfPoint(String s) {
			if (!S.isEmpty(s) && s.indexOf(".")>0) 
				return S.substringAfter(s, ".");
			return s;
		}
	}
