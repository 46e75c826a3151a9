/*
 * Reads a dictionary definition's root attributes into query settings, then answers lookups by
 * building an HQL select from those settings and running it in a fresh session from the
 * mySessionFactory bean. getSlice routes a slice request: folder slices give nothing, unpaged
 * plain requests go to getAllItems, query or getAllChild, and everything else goes to slice. slice
 * turns the parent key, query text and slice type into HQL conditions and named parameters. query
 * joins those conditions, spellSql adds the filter expression and sort, and parseDicItem maps each
 * row by column position. setDefineDoc must run before any query, since every field used by the
 * queries comes from it.
 */
package ctd.dictionary;

import ctd.dictionary.support.Configurable;
import ctd.dictionary.support.TableDicRemoter;
import ctd.net.rpc.Client;
import ctd.net.rpc.exception.RpcException;
import ctd.util.AppContextHolder;
import ctd.util.DomainUtil;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.exp.ExpressionProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * filter(表达式形式的过滤条件,如['eq',['$','status'],['s','1']])、iconCls(字典项的图标样式)、
 * supportRemote(可经字典编辑维护字典项,缺省为true)。
 * 实体中的记录都是叶子项。isRemote且属于其他域的字典,子类可经该域的tableDicLoader服务查询(checkRemote)。
 */
@Configurable
public class TableDictionary extends Dictionary {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(TableDictionary.class);

	protected String entry;
	protected String keyField;
	protected String textField;
	protected String parent;
	protected String sortField;
	protected String filter;
	protected String iconCls;
	/**
	 * Keys are the field names selected after key, text and parent; values are the property names
	 * to store under, where empty means the field name itself. spellSql and parseDicItem both walk
	 * this map in insertion order, which is how columns are paired with names.
	 */
	protected LinkedHashMap<String, String> propFields = new LinkedHashMap<String, String>();
	/**
	 * Null when no codeRule attribute is given; when set, the hierarchy comes from key prefixes
	 * and key lengths instead of parentField.
	 */
	protected CodeRule codeRule;
	protected Set<String> folders;
	protected TableDicRemoter remoter;

	@Override
	public void setDefineDoc(Document doc) {
		super.setDefineDoc(doc);
		// Without a definition document the fields keep whatever values they already had.
		if (defineDoc == null) {
			return;
		}
		entry = define.attributeValue("entry");
		keyField = define.attributeValue("keyField");
		textField = define.attributeValue("textField");
		parent = define.attributeValue("parentField");
		// Fallback chain: searchKeyEx defaults to searchKey, which defaults to textField; sort
		// defaults to keyField.
		searchField = define.attributeValue("searchKey", textField);
		searchFieldEx = define.attributeValue("searchKeyEx", searchField);
		sortField = define.attributeValue("sort", keyField);
		filter = define.attributeValue("filter");
		iconCls = define.attributeValue("iconCls");
		// Cleared so that re-applying a definition does not keep props from the previous one.
		propFields.clear();
		String props = define.attributeValue("props");
		if (!S.isEmpty(props)) {
			// Each entry is trimmed, so "a, b" gives the keys "a" and "b" with empty aliases.
			for (String p : props.split(",")) {
				propFields.put(p.trim(), "");
			}
		}
		String rule = define.attributeValue("codeRule");
		codeRule = S.isEmpty(rule) ? null : new CodeRule(rule);
	}

	@Override
	public List<DictionaryItem> getSlice(String parentKey, int sliceType, String query, int start, int limit,
			Context ctx) {
		// Folder slices are always empty because every record is treated as a leaf.
		if (sliceType == SliceTypes.ALL_FOLDER || sliceType == SliceTypes.CHILD_FOLDER) {
			return new ArrayList<DictionaryItem>();
		}
		String composeBy = ComposeDictionary.SLICE_BY_COMPOSE + "=";
		// A limit of 0 means unpaged. Compose queries skip this shortcut because they carry the
		// parent key inside the query text and are handled only by slice.
		if (limit == 0 && (query == null || !query.startsWith(composeBy))) {
			if (sliceType == SliceTypes.ALL || sliceType == SliceTypes.ALL_LEAF) {
				return S.isEmpty(query) ? getAllItems(parentKey) : query(parentKey, query);
			}
			if (S.isEmpty(query) && (sliceType == SliceTypes.CHILD_ALL || sliceType == SliceTypes.CHILD_LEAF)) {
				return getAllChild(parentKey);
			}
		}
		// Paged requests, compose queries, CHILD_* slices with query text and any other slice type
		// end up here.
		return slice(parentKey, sliceType, query, start, limit);
	}

	private List<DictionaryItem> slice(String parentKey, int sliceType, String query, int start, int limit) {
		List<String> cnds = new ArrayList<String>();
		Map<String, Object> params = new HashMap<String, Object>();
		String composeBy = ComposeDictionary.SLICE_BY_COMPOSE + "=";
		// A query of the form SLICE_BY_COMPOSE=k selects the rows whose parentField equals k, and
		// both parentKey and the slice type are ignored.
		if (query != null && query.startsWith(composeBy)) {
			cnds.add(parent + "=:parent");
			params.put("parent", query.substring(composeBy.length()));
		} else {
			if (!S.isEmpty(query)) {
				String field = searchField;
				// A leading searchKeySymbol searches keyField, a leading searchExSymbol searches
				// searchFieldEx, and any other first character searches searchField. The prefix is
				// stripped, and the match is a case-insensitive substring, so "Ab" becomes
				// lower(field) like '%ab%'.
				if (query.charAt(0) == searchKeySymbol) {
					field = keyField;
					query = query.substring(1);
				} else if (query.charAt(0) == searchExSymbol) {
					field = searchFieldEx;
					query = query.substring(1);
				}
				cnds.add("lower(" + field + ") like :query");
				params.put("query", "%" + query.toLowerCase() + "%");
			}
			// Relies on every child slice type constant being numerically at least CHILD_ALL.
			boolean child = sliceType >= SliceTypes.CHILD_ALL;
			if (codeRule != null) {
				if (!S.isEmpty(parentKey)) {
					// With a code rule, descendants are keys that start with the parent key but
					// are not the parent itself: parent "01" gives key like '01%' and key<>'01'.
					cnds.add(keyField + " like :parent and " + keyField + "<>:parentKey");
					params.put("parent", parentKey + "%");
					params.put("parentKey", parentKey);
				}
				if (child) {
					// Direct children are the keys whose length equals the code length of the
					// layer just below the parent; an empty parent means layer 0.
					int layer = S.isEmpty(parentKey) ? 0 : codeRule.indexOfLayer(parentKey) + 1;
					cnds.add("length(" + keyField + ")=" + codeRule.getLength(layer));
				}
			} else if (!S.isEmpty(parentKey) && parent != null) {
				cnds.add(parent + "=:parent");
				params.put("parent", parentKey);
			}
		}
		// CHILD_LAYER always reads from the first row, keeping only the limit.
		if (sliceType == SliceTypes.CHILD_LAYER) {
			start = 0;
		}
		return query(cnds, params, start, limit);
	}

	/**
	 * 父项下的全部项(切片类型ALL)
	 */
	protected List<DictionaryItem> getAllItems(String parentKey) {
		return slice(parentKey, SliceTypes.ALL, null, 0, 0);
	}

	/**
	 * 父项的下级(切片类型CHILD_ALL)
	 */
	protected List<DictionaryItem> getAllChild(String parentKey) {
		return slice(parentKey, SliceTypes.CHILD_ALL, null, 0, 0);
	}

	/**
	 * 父项下按查询文本查找(前缀规则见getSlice)
	 */
	public List<DictionaryItem> query(String parentKey, String qs) {
		return slice(parentKey, SliceTypes.ALL, qs, 0, 0);
	}

	@Override
	public DictionaryItem getItem(String key) {
		return getItemFromDB(key);
	}

	@Override
	public List<String> getKey(String text) {
		List<String> keys = new ArrayList<String>();
		for (DictionaryItem item : getItemFromDBByText(text)) {
			keys.add(item.getKey());
		}
		return keys;
	}

	@Override
	public List<DictionaryItem> itemsList() {
		// No conditions, so the result is every row that passes the definition's filter, in sort
		// order; it is queried afresh on each call.
		return query(new ArrayList<String>(), new HashMap<String, Object>(), 0, 0);
	}

	/**
	 * 实体中的全部项
	 */
	public List<DictionaryItem> initAllItems() {
		return itemsList();
	}

	public DictionaryItem getItemFromDB(String key) {
		List<DictionaryItem> ls = queryBy(keyField, key);
		// When several rows share the key, the first in sort order wins; null when there is none.
		return ls.isEmpty() ? null : ls.get(0);
	}

	public List<DictionaryItem> getItemFromDBByText(String text) {
		return queryBy(textField, text);
	}

	/**
	 * @param keys 以逗号分隔的带引号的键,如 'a','b'
	 */
	public List<DictionaryItem> getItemsFromDB(String keys) {
		List<String> cnds = new ArrayList<String>();
		// The keys are inserted verbatim into the HQL, so the caller must quote them: "'a','b'"
		// gives keyField in ('a','b').
		cnds.add(keyField + " in (" + keys + ")");
		return query(cnds, new HashMap<String, Object>(), 0, 0);
	}

	public List<DictionaryItem> getItemsFromDBByParentKey(String parentKey) {
		return queryBy(parent, parentKey);
	}

	/**
	 * 缓存项(itemsList)中键的下级(属性parent为该键的项),键为空时为没有上级的项
	 */
	protected List<DictionaryItem> getAllChildFromCacheList(String key) {
		// The set of all keys lets root detection below treat items whose parent is absent from
		// the list as roots.
		List<DictionaryItem> all = itemsList();
		Set<String> keys = new java.util.HashSet<String>();
		for (DictionaryItem di : all) {
			keys.add(di.getKey());
		}
		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
		for (DictionaryItem di : all) {
			String p = di.getProperty("parent");
			// An empty key selects items with an empty parent or one not found among the keys;
			// otherwise the parent property must equal the key exactly.
			if (S.isEmpty(key) ? S.isEmpty(p) || !keys.contains(p) : key.equals(p)) {
				ls.add(di);
			}
		}
		return ls;
	}

	public boolean hasCodeRule() {
		return codeRule != null;
	}

	/**
	 * 带各上层文本的全称(按编码规则找上层,只含编码长度不小于includeParentMinLen的上层)
	 */
	public String getWholeText(String key, int includeParentMinLen) {
		StringBuilder sb = new StringBuilder(getText(key));
		// Each ancestor's text is prepended with no separator, walking up by code rule until there
		// is no parent or the parent key is shorter than includeParentMinLen. Without a code rule
		// only the item's own text is returned.
		String pkey = codeRule == null ? null : codeRule.getParentKey(key);
		while (pkey != null && pkey.length() >= includeParentMinLen) {
			sb.insert(0, getText(pkey));
			pkey = codeRule.getParentKey(pkey);
		}
		return sb.toString();
	}

	public String getEntityName() {
		return entry;
	}

	public String getKeyField() {
		return keyField;
	}

	public String getTextField() {
		return textField;
	}

	public String getParent() {
		return parent;
	}

	public String getSortField() {
		return sortField;
	}

	public String getFilter() {
		return filter;
	}

	public String getIconCls() {
		return iconCls;
	}

	public boolean isSupportRemote() {
		// Any value other than exactly "false", including an absent one, counts as supported.
		return !"false".equals(getProperty("supportRemote"));
	}

	/**
	 * 是否经字典所属域的tableDicLoader服务查询:isRemote且不属于本域时为是,并备好remoter
	 */
	protected boolean checkRemote(boolean check) {
		// Stays local when checking is off, the dictionary is not remote, or its domain is the
		// current one.
		if (!check || !isRemote || DomainUtil.isCurrentDomain(domain)) {
			return false;
		}
		// Created once and reused, so the domain and id are fixed at first use.
		if (remoter == null) {
			remoter = new RpcRemoter();
			remoter.setDomain(domain);
			remoter.setDicId(id);
		}
		return true;
	}

	protected String spellSql() {
		return spellSql(null);
	}

	/**
	 * 取键、文本、上级键(有parentField时)与各属性字段的HQL,带过滤条件与排序
	 */
	protected String spellSql(String condition) {
		// Column order here is what parseDicItem reads: key, text, parent if defined, then props
		// in map order.
		StringBuilder hql = new StringBuilder("select ").append(keyField).append(",").append(textField);
		if (parent != null) {
			hql.append(",").append(parent);
		}
		for (String p : propFields.keySet()) {
			hql.append(",").append(p);
		}
		hql.append(" from ").append(entry);
		String where = condition;
		if (!S.isEmpty(filter)) {
			try {
				// The filter expression is rendered to HQL and joined to the conditions, so
				// condition c and filter f give "c and f". A rendering failure becomes an
				// IllegalStateException naming the dictionary id, which query logs.
				String f = ExpressionProcessor.instance().toString(filter);
				where = S.isEmpty(where) ? f : where + " and " + f;
			} catch (Exception e) {
				throw new IllegalStateException("filter of dictionary[" + id + "] error:" + e.getMessage(), e);
			}
		}
		if (!S.isEmpty(where)) {
			hql.append(" where ").append(where);
		}
		return hql.append(" order by ").append(sortField).toString();
	}

	protected DictionaryItem parseDicItem(Object[] r) {
		// A null key becomes the string "null" through String.valueOf; a null text becomes "".
		DictionaryItem item = new DictionaryItem(String.valueOf(r[0]), r[1] == null ? "" : String.valueOf(r[1]));
		int i = 2;
		if (parent != null) {
			item.setProperty("parent", r[i] == null ? "" : String.valueOf(r[i]));
			i++;
		}
		for (Map.Entry<String, String> p : propFields.entrySet()) {
			// Null property columns are skipped, but the index still advances to keep the columns
			// aligned with the names.
			if (r[i] != null) {
				item.setProperty(S.isEmpty(p.getValue()) ? p.getKey() : p.getValue(), String.valueOf(r[i]));
			}
			i++;
		}
		if (!S.isEmpty(iconCls)) {
			item.setProperty("iconCls", iconCls);
		}
		return item;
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
		String hql = null;
		Session ss = null;
		try {
			hql = spellSql(cnds.isEmpty() ? null : S.join(cnds.toArray(new String[cnds.size()]), " and "));
			// A new session is opened on each call and closed in finally, whether or not the query
			// succeeded.
			ss = AppContextHolder.getBean("mySessionFactory", SessionFactory.class).openSession();
			Query q = ss.createQuery(hql);
			for (Map.Entry<String, Object> e : params.entrySet()) {
				q.setParameter(e.getKey(), e.getValue());
			}
			// Paging applies only when limit is positive; otherwise start is ignored and all rows
			// are read.
			if (limit > 0) {
				q.setFirstResult(start).setMaxResults(limit);
			}
			for (Object o : q.list()) {
				ls.add(parseDicItem((Object[]) o));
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

	/**
	 * 经字典所属域的tableDicLoader服务(TableDicLoaderImp)执行同名方法
	 */
	private static class RpcRemoter implements TableDicRemoter {
		private static final long serialVersionUID = 1L;
		private String domain;
		private String dicId;

		@Override
		public void setDomain(String domain) {
			this.domain = domain;
		}

		@Override
		public void setDicId(String dicId) {
			this.dicId = dicId;
		}

		@Override
		public Object excByRemoter(String method, Object[] pcs) {
			try {
				return Client.rpcInvoke(domain + "." + rpcName, method, pcs);
			} catch (RpcException e) {
				LOGGER.error("dictionary[" + dicId + "] remote " + method + " failed:" + e.getMessage());
				return null;
			}
		}
	}
}
