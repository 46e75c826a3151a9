/*
 * Answers "searchDictionary" by scanning every item of the "allDictionaries" dictionary against
 * the body's query. Each match becomes a map with domain, alias, dicId and path, and totalCount
 * gives the number of matches. An empty or missing query returns an empty body with no totalCount.
 * A failure to fetch either dictionary sets code 500 and a message.
 */
package ctd.dictionary.mapping.config.command;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.util.S;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchDictionaryCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(SearchDictionaryCommand.class);

	@Override
	public String getCommandName() {
		return "searchDictionary";
	}

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res) {
		Map<String, Object> body = (Map<String, Object>) req.get("body");
		String query = (String) body.get("query");
		if (StringUtils.isEmpty(query)) {
			res.put("body", new ArrayList<>(0));
			return;
		}

		try {
			Dictionary dic = DictionaryController.instance().get("allDictionaries");
			Dictionary domainDic = DictionaryController.instance().get("domain");
			List<DictionaryItem> items = dic.itemsList();
			List<Map<String, String>> results = new ArrayList<>();
			for (DictionaryItem di : items) {
				// An exact key match is added and ends the scan, so later items are never checked,
				// while earlier prefix matches stay in the results.
				if (di.getKey().equals(query)) {
					results.add(makeItem(di, domainDic));
					break;
				}

				// The name is the segment after the last dot, so "hr.dept" gives "dept". A key
				// with no dot gives index -1 + 1 = 0, so the whole key is used.
				String name = di.getKey().substring(di.getKey().lastIndexOf(".") + 1);
				// An item matches when that last segment or its display text starts with the
				// query.
				if (name.startsWith(query) || di.getText().startsWith(query)) {
					results.add(makeItem(di, domainDic));
				}
			}
			res.put("body", results);
			res.put("totalCount", results.size());
		} catch (ControllerException e) {
			logger.error("Failed to search dictionary.", e);
			res.put("code", 500);
			res.put("msg", "字典检索失败。");
		}
	}

	/**
	 * The domain is the key before its first dot, so "hr.dept" gives domain "hr" and path
	 * "hr/hr.dept". The domain's display text comes from the domain dictionary, and the raw domain
	 * is used when that text is empty.
	 */
	private Map<String, String> makeItem(DictionaryItem item, Dictionary domainDic) {
		Map<String, String> m = new HashMap<>();
		String id = item.getKey();
		String domain = StringUtils.substringBefore(id, ".");
		String domainText = StringUtils.isEmpty(domainDic.getText(domain)) ? domain : domainDic.getText(domain);
		m.put("domain", domainText);
		m.put("alias", item.getText());
		m.put("dicId",id);
		m.put("path", domain+"/"+id);
		return m;
	}

}
