package ctd.dictionary;

import ctd.util.AppContextHolder;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.exp.ExpressionProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 取自数据库实体的字典,经mySessionFactory以HQL查询。定义文档根元素的属性:
 * entry(实体名)、keyField、textField、parentField(父项键字段,组合字典中为导航字典项的键)、
 * searchKey/searchKeyEx(查询字段,缺省为textField)、sort(排序字段,缺省为keyField)、
 * props(逗号分隔的字段,作为字典项属性)、codeRule(分层编码规则,如"2,2,2")、
 * filter(表达式形式的过滤条件,如['eq',['$','status'],['s','1']])。
 * 实体中的记录都是叶子项。
 */
public class TableDictionary extends Dictionary {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(TableDictionary.class);

	protected String entry;
	protected String keyField;
	protected String textField;
	protected String parentField;
	protected String searchField;
	protected String searchFieldEx;
	protected String sortField;
	protected String filter;
	protected String[] propFields;
	protected CodeRule codeRule;

	@Override
	public void setDefineDoc(Document doc) {
		super.setDefineDoc(doc);
		if (defineDoc == null) {
			return;
		}
		entry = define.attributeValue("entry");
		keyField = define.attributeValue("keyField");
		textField = define.attributeValue("textField");
		parentField = define.attributeValue("parentField");
		searchField = define.attributeValue("searchKey", textField);
		searchFieldEx = define.attributeValue("searchKeyEx", searchField);
		sortField = define.attributeValue("sort", keyField);
		filter = define.attributeValue("filter");
		String props = define.attributeValue("props");
		propFields = S.isEmpty(props) ? new String[0] : props.split(",");
		String rule = define.attributeValue("codeRule");
		codeRule = S.isEmpty(rule) ? null : new CodeRule(rule);
	}

	@Override
	public List<DictionaryItem> getSlice(String parentKey, int sliceType, String query, int start, int limit,
			Context ctx) {
		if (sliceType == SliceTypes.ALL_FOLDER || sliceType == SliceTypes.CHILD_FOLDER) {
			return new ArrayList<DictionaryItem>();
		}
		List<String> cnds = new ArrayList<String>();
		Map<String, Object> params = new HashMap<String, Object>();
		String composeBy = ComposeDictionary.SLICE_BY_COMPOSE + "=";
		if (query != null && query.startsWith(composeBy)) {
			cnds.add(parentField + "=:parent");
			params.put("parent", query.substring(composeBy.length()));
		} else {
			if (!S.isEmpty(query)) {
				String field = searchField;
				if (query.startsWith("/")) {
					field = keyField;
					query = query.substring(1);
				} else if (query.startsWith(".")) {
					field = searchFieldEx;
					query = query.substring(1);
				}
				cnds.add("lower(" + field + ") like :query");
				params.put("query", "%" + query.toLowerCase() + "%");
			}
			boolean child = sliceType >= SliceTypes.CHILD_ALL;
			if (codeRule != null) {
				if (!S.isEmpty(parentKey)) {
					cnds.add(keyField + " like :parent and " + keyField + "<>:parentKey");
					params.put("parent", parentKey + "%");
					params.put("parentKey", parentKey);
				}
				if (child) {
					int layer = S.isEmpty(parentKey) ? 0 : codeRule.indexOfLayer(parentKey) + 1;
					cnds.add("length(" + keyField + ")=" + codeRule.getLength(layer));
				}
			} else if (!S.isEmpty(parentKey) && parentField != null) {
				cnds.add(parentField + "=:parent");
				params.put("parent", parentKey);
			}
		}
		if (sliceType == SliceTypes.CHILD_LAYER) {
			start = 0;
		}
		return query(cnds, params, start, limit);
	}

	@Override
	public DictionaryItem getItem(String key) {
		List<DictionaryItem> ls = queryBy(keyField, key);
		return ls.isEmpty() ? null : ls.get(0);
	}

	@Override
	public List<String> getKey(String text) {
		List<String> keys = new ArrayList<String>();
		for (DictionaryItem item : queryBy(textField, text)) {
			keys.add(item.getKey());
		}
		return keys;
	}

	@Override
	public List<DictionaryItem> itemsList() {
		return query(new ArrayList<String>(), new HashMap<String, Object>(), 0, 0);
	}

	public boolean hasCodeRule() {
		return codeRule != null;
	}

	/**
	 * 带各上层文本的全称(按编码规则找上层,只含编码长度不小于includeParentMinLen的上层)
	 */
	public String getWholeText(String key, int includeParentMinLen) {
		StringBuilder sb = new StringBuilder(getText(key));
		String pkey = codeRule == null ? null : codeRule.getParentKey(key);
		while (pkey != null && pkey.length() >= includeParentMinLen) {
			sb.insert(0, getText(pkey));
			pkey = codeRule.getParentKey(pkey);
		}
		return sb.toString();
	}

	private List<DictionaryItem> queryBy(String field, String value) {
		List<String> cnds = new ArrayList<String>();
		cnds.add(field + "=:value");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("value", value);
		return query(cnds, params, 0, 0);
	}

	protected List<DictionaryItem> query(List<String> cnds, Map<String, Object> params, int start, int limit) {
		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
		StringBuilder hql = new StringBuilder("select ").append(keyField).append(",").append(textField);
		if (parentField != null) {
			hql.append(",").append(parentField);
		}
		for (String p : propFields) {
			hql.append(",").append(p);
		}
		hql.append(" from ").append(entry);
		Session ss = null;
		try {
			if (!S.isEmpty(filter)) {
				cnds.add(ExpressionProcessor.instance().toString(filter));
			}
			for (int i = 0; i < cnds.size(); i++) {
				hql.append(i == 0 ? " where " : " and ").append(cnds.get(i));
			}
			hql.append(" order by ").append(sortField);
			ss = AppContextHolder.getBean("mySessionFactory", SessionFactory.class).openSession();
			Query q = ss.createQuery(hql.toString());
			for (Map.Entry<String, Object> e : params.entrySet()) {
				q.setParameter(e.getKey(), e.getValue());
			}
			if (limit > 0) {
				q.setFirstResult(start).setMaxResults(limit);
			}
			for (Object o : q.list()) {
				ls.add(toItem((Object[]) o));
			}
		} catch (Exception e) {
			LOGGER.error("query dictionary[" + id + "] failed:" + hql, e);
		} finally {
			if (ss != null && ss.isOpen()) {
				ss.close();
			}
		}
		return ls;
	}

	private DictionaryItem toItem(Object[] r) {
		DictionaryItem item = new DictionaryItem(String.valueOf(r[0]), r[1] == null ? "" : String.valueOf(r[1]));
		int i = 2;
		if (parentField != null) {
			item.setProperty("parent", r[i] == null ? "" : String.valueOf(r[i]));
			i++;
		}
		for (String p : propFields) {
			if (r[i] != null) {
				item.setProperty(p, String.valueOf(r[i]));
			}
			i++;
		}
		return item;
	}
}
