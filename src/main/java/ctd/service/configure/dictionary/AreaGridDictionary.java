/*
 * Serves grid-address dictionary items read by HQL through the statement builder inherited from
 * TableDictionary. Each lookup first asks checkRemote and, when it holds, forwards the call to the
 * remoter under its own method name and this dictionary's id, returning an empty list or null if
 * nothing comes back. Otherwise it builds a condition, turns it into a statement with spellSql,
 * runs it through queryData on a fresh session and converts every row with parseDicItem.
 * getWholeText joins the texts of a key and its ancestors into one address.
 */
package ctd.service.configure.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.TableDictionary;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.exp.ExpressionProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网格地址字典表加载，获取字典内容
 */
public class AreaGridDictionary extends TableDictionary {
	private static final long serialVersionUID = 6860957965996984918L;
	private static final Logger logger = LoggerFactory.getLogger(AreaGridDictionary.class);
	
	/**
	 * Key of the top item, returned by getAllChild when no parent key is given.
	 */
	private String rootKey;
	
	private String searchCnd;
	

	public void setRootKey(String rootKey) {
		this.rootKey = rootKey;
	}
	
	public String getRootKey() {
		return rootKey;
	}
	
	public void setSearchCnd(String searchCnd) {
		this.searchCnd = searchCnd;
	}
	
	public String getSearchCnd() {
		// Null when searchCnd is empty or cannot be parsed; a parse error is only logged.
		String cnd = null;
		if (!S.isEmpty(searchCnd)) {
			try {
				@SuppressWarnings("rawtypes")
				List exp = (List)JSONUtils.parse(searchCnd, List.class);
				cnd = ExpressionProcessor.instance().toString(exp);
			} catch (Exception e) {
				logger.error("网格地址配置出错:", e);
			}
		}
		return cnd;
	}
	
	@Override
	public List<DictionaryItem> query(String parentKey, String qs) {
		
		// 远程服务判断
		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
		if(checkRemote(true)){
			// getStackTrace()[1] is this method's own frame, so the remote side receives the name
			// "query".
			Object ob=(remoter.excByRemoter(Thread.currentThread().getStackTrace()[1].getMethodName(), new Object[]{this.id,parentKey,qs}));
			if(ob!=null)
				return (List<DictionaryItem>) ob;	
			else {
				return ls;
			}
		}
		
		String curSF = searchField;//搜索字段
		// Lowercased to match lower() on the column. "/=3301" searches keyField for exactly
		// "3301"; "3301" searches searchField for values starting with "3301"; "." switches to
		// searchFieldEx.
		qs=qs.toLowerCase();
		if (qs.startsWith("/")) {//编码查询
			curSF = keyField;
			qs = qs.substring(1);
		} else if (qs.startsWith(".")) {//扩展字段查询
			curSF = searchFieldEx;
			qs = qs.substring(1);
		}
    	try {
    		StringBuffer condition =  new StringBuffer("lower(").append(curSF).append(")");
    		Map<String,Object> parameters = new HashMap<String,Object>();
    		if(qs.startsWith("=")){
    			qs = qs.substring(1);
    			condition.append("=:qs");
    			parameters.put("qs", qs);
    		}else{
    			condition.append(" like :qs");
    			parameters.put("qs", qs + "%");
    		}
    		// A parent key keeps only keys whose first parentKey.length() characters equal it.
    		if (!StringUtils.isEmpty(parentKey)) {
    			condition.append(" and substring(").append(keyField).append(",1,")
    					 .append(parentKey.length())
    					 .append(")=:parentKey");
    			parameters.put("parentKey", parentKey);
    		}
    		String sql = spellSql(condition.toString());
    		List<Object[]> records = queryData(sql, parameters);
    		for(Object[] r : records) {
    			ls.add(parseDicItem(r));
    		}
    	} catch (Exception e) {
    		// Failures are logged and the items parsed so far are returned.
    		logger.error("get dicItem by key[" + parentKey + "] failed.", e);
    	}
		return ls;
	}
	
	@Override
	protected List<DictionaryItem> getAllItems(String parentKey) {
		// 远程服务判断
		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
		if(checkRemote(true)){
			Object ob=(remoter.excByRemoter(Thread.currentThread().getStackTrace()[1].getMethodName(), new Object[]{this.id,parentKey}));
			if(ob!=null)
				return (List<DictionaryItem>) ob;	
			else {
				return ls;
			}
		}
		Map<String,Object> parameters = new HashMap<String,Object>();
		String sql = null;
		// Without a code rule nothing is loaded.
		if (codeRule == null) return ls;
		try {
			// An empty parent key loads every row; otherwise all descendants whose key starts with
			// the parent key, except the parent itself.
			if (S.isEmpty(parentKey)) {
				sql = spellSql();
			} else {
				String condition = new StringBuffer("substring(").append(keyField).append(",1,")
						.append(parentKey.length()).append(")=:parentCode and ")
						.append(keyField).append("<>:parentCode").toString();
				sql = spellSql(condition);
				parameters.put("parentCode", parentKey);
			}
			List<Object[]> records = queryData(sql, parameters);
    		for(Object[] r : records) {
    			ls.add(parseDicItem(r));
    		}
		} catch (Exception e) {
			logger.error("get dicItem by key[" + parentKey + "] failed.", e);
		}
		return ls;
	}
	
	@Override
	protected List<DictionaryItem> getAllChild(String parentKey) {
		
		// 远程服务判断
        List<DictionaryItem> ls = new ArrayList<DictionaryItem>();		
		if(checkRemote(true)){
			Object ob=(remoter.excByRemoter(Thread.currentThread().getStackTrace()[1].getMethodName(), new Object[]{this.id,parentKey}));
			if(ob!=null)
				return (List<DictionaryItem>) ob;	
			else {
				return ls;
			}
		}
		
		Map<String,Object> parameters = new HashMap<String,Object>();

		String sql = null;
		try {
			// No parent key returns only the root item; otherwise the direct children, matched on
			// the parentCode column.
			if (StringUtils.isEmpty(parentKey)) {
				String condition = new StringBuffer(keyField).append("=:rootKey") .toString();
				sql = spellSql(condition);
				parameters.put("rootKey",rootKey);
			} else {
				String condition = "parentCode  = :parentCode ";
				sql = spellSql(condition);
				parameters.put("parentCode", parentKey);
			}
			List<Object[]> records = queryData(sql, parameters);
    		for(Object[] r : records) {
    			ls.add(parseDicItem(r));
    		}
		} catch (Exception e) {
			logger.error("get dicItem by key[" + parentKey + "] failed.", e);
		}
		return ls;
	}
	
	@Override
	public String getWholeText(String key, int includeParentMinLen) {
		StringBuffer text = new StringBuffer();
		StringBuffer sb = new StringBuffer();
		// Builds a comma-separated list of quoted keys: the key itself, then each ancestor in
		// turn.
		sb.append(",'").append(key).append("'");
		String pkey = key;
		// A key not on a coding layer reaches its parent by dropping its last four characters; a
		// key shorter than four is kept as is.
		if (codeRule.indexOfLayer(key) == -1) {
			if ( pkey.length() < 4) {
				pkey= pkey.substring(0, pkey.length());
			}
			else {
				pkey= pkey.substring(0, pkey.length()-4);
			}
		} else {                      
			pkey = codeRule.getParentKey(key);
		}
		// Ancestors are added until the chain ends or a key gets shorter than includeParentMinLen.
		while (!StringUtils.isEmpty(pkey)) {
			if (pkey.length() < includeParentMinLen) 
				break;
			sb.append(",'").append(pkey).append("'");
			pkey = codeRule.getParentKey(pkey);
		}
    	List<DictionaryItem> list = getItemsFromDB(sb.substring(1));
    	// Orders from shortest to longest key, i.e. from the top ancestor down to the key itself.
    	Collections.sort(list, new Comparator<DictionaryItem>(){
			@Override
			public int compare(DictionaryItem d1, DictionaryItem d2) {
				if(d1.getKey().length()>d2.getKey().length())
					return 1;
				else
					return -1;
			}
    	});
    	// An item whose text occurs in the next longer item's text is left out, so "City" followed
    	// by "City District" contributes only "City District".
    	for (int i=0; i<list.size(); i++) {
    		DictionaryItem di = list.get(i);
    		if (i+1<list.size()) {
	    		DictionaryItem dd = list.get(i+1);
	    		if (dd.getText().contains(di.getText())) {
	    			di.setProperty("___removeText___", "1");
	    		}
    		}
    	}
    	for (int i=0; i<list.size(); i++) {
    		DictionaryItem di = list.get(i);
    		if (!"1".equals(di.getProperty("___removeText___"))) {
    			text.append(di.getText());
    		}
    	}
		return text.toString();
	}
	                        
	@Override
	public DictionaryItem getItem(String key) {
		DictionaryItem dictionaryItem=null;
		
		// 远程服务判断
		if(checkRemote(true)){
			Object ob=(remoter.excByRemoter(Thread.currentThread().getStackTrace()[1].getMethodName(), new Object[]{this.id,key}));
			if(ob!=null)
				return (DictionaryItem) ob;	
			else {
				return dictionaryItem;
			}
		}
		
		try {	
			// Exact key match; only the first row is used, and null comes back when none matches
			// or the query fails.
			String con = new StringBuffer(keyField).append("=:key") .toString();
			String sql = spellSql(con);
			Map<String,Object> parameters = new HashMap<String,Object>();
			parameters.put("key",key);
			List<Object[]> l= queryData(sql, parameters);
			if (l.size()>0) {
				Object[] r= l.get(0);
				dictionaryItem = parseDicItem(r);
			}
		} catch (Exception e) {
			logger.error("get dicItem by key[" + key + "] failed.", e);
		}
		return dictionaryItem;
	}
	
	@Override
	protected DictionaryItem parseDicItem(Object[] r) {
		// Expects key at index 0, text at 1, property values from index 2, leaf flag at 4 and
		// parent code at 5.
		String key= String.valueOf(r[0]);                  
		String text= String.valueOf(r[1]);
		String isBottom=String.valueOf(r[4]);
		String parentCode=String.valueOf(r[5]);
		DictionaryItem dictionaryItem= new DictionaryItem(key, text);
		dictionaryItem.setProperty("parent", parentCode);
		// Only "y" marks a leaf.
		if("y".equals(isBottom)){
			dictionaryItem.setLeaf(true);
		}else{
			dictionaryItem.setLeaf(false);
		}
		if(propFields != null) {						
			Set<String> ps = propFields.keySet();
			// Values are read from index 2 in propFields key order and stored under the mapped
			// name, or the field name when the mapping is empty; null values are skipped.
			int i=2;
			for (String p : ps) {
				if (r[i]!=null) {
					dictionaryItem.setProperty(S.isEmpty(propFields.get(p)) ? p : propFields.get(p), r[i]);
				}
				i++;
			}
		}
		if (!S.isEmpty(iconCls)) {
			dictionaryItem.setProperty("iconCls", iconCls);
		}
		return dictionaryItem;
	}
	/**
	 * Binds each named parameter on a session of its own and closes it in every case; any failure
	 * becomes a ControllerException.
	 */
	public List<Object[]> queryData(String sql,Map<String,Object> parameters) throws ControllerException {
		List<Object[]> ls = new ArrayList<Object[]>();
		SessionFactory sf = (SessionFactory)AppContextHolder.getBean("mySessionFactory",SessionFactory.class);
		Session ss=null;
		try {
			ss = sf.openSession();
			Query q= ss.createQuery(sql);
			Iterator<String> t = parameters.keySet().iterator();
			while (t.hasNext()) {
				String key=t.next();
				q.setParameter(key, parameters.get(key));
			}
			ls = q.list();
	    } catch (Exception e) {
	    	throw new ControllerException(e);
	    } finally {
	    	if(ss != null && ss.isOpen()){
	    		ss.close();
	    	}	    	  
		}
		return ls; 
		
	}
	
}
