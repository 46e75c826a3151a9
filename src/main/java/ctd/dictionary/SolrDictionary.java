/*
 * Serves dictionary items from a Solr index through SolrHelper instead of from a loaded item map.
 * setDefineDoc reads which index to use and which fields hold the key, text, parent, search and
 * sort values. The query methods turn these into field-to-value parameter maps, and parseDicItem
 * turns each result row into a DictionaryItem. Search errors are swallowed and reported as null,
 * and items and itemsList build nothing and return null.
 */
package ctd.dictionary;

import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wl.searchcore.QueryOperation;
import wl.searchcore.SolrException;
import wl.searchcore.helper.SolrHelper;

public class SolrDictionary extends Dictionary{
	private static final long serialVersionUID = -5270902916918844189L;
	private static final Logger LOGGER=LoggerFactory.getLogger(SolrDictionary.class);
	
	private String solrName;
	private SolrHelper solrHelp;
	
	private String keyField;
	private String textField;
	private String parent;
	private String searchField;
	private String searchFieldEx;// 半角点查询
	private String sortField;

	@Override
	public void setDefineDoc(Document doc) {
		super.setDefineDoc(doc);
		solrName = define.attributeValue("solrName");
		// Without solrName, setup stops before solrHelp and the field names are set.
		if(StringUtils.isEmpty(solrName)){
			LOGGER.error("solrDic {} have not set the solrName", id);
			return;
		}
		solrHelp = new SolrHelper(solrName);
		keyField = define.attributeValue("keyField");
		// When absent, textField falls back to keyField and searchField falls back to textField.
		textField = define.attributeValue("textField", keyField);
		parent = define.attributeValue("parent");
		searchField = define.attributeValue("searchField", textField);
		searchFieldEx = define.attributeValue("searchFieldEx");
		sortField = define.attributeValue("sortField");
	}
	
	@Override
	public List<DictionaryItem> getSlice(String parentKey, int sliceType,
			String query, int start, int limit, Context ctx) {
		// Without a query only slice type 3 returns anything, namely the children of parentKey;
		// any other type returns null.
		if(StringUtils.isEmpty(query)){
			switch(sliceType){
			case 3:
				return getAllChild(parentKey);
			default:
				return null;
			}
		}else
			return query(parentKey, query, start, limit, ctx);
	}
	
	private List<DictionaryItem> getAllChild(String parentKey){
		// With no parent field configured there is no hierarchy to list, so the result is null.
		if(!StringUtils.isEmpty(parent)){
			Map<String,String> params = new HashMap<String,String>();
			// An empty parent key is sent as the literal two-quote string. Results are capped at
			// 999 rows from offset 0, and each is marked as a folder.
			if(StringUtils.isEmpty(parentKey)){
				parentKey = "\"\"";
			}
			params.put(parent, parentKey);
			try{
				List<Map<String, Object>> r = solrHelp.query(params, 0, 999);
				if(r==null) return null;
				List<DictionaryItem> list= new ArrayList<DictionaryItem>();
				for(Map<String,Object> d : r){
					DictionaryItem di = parseDicItem(d);
					di.setProperty("folder", "true");
					list.add(di);
				}
				return list;
			}catch(SolrException e){
				return null;
			}
		}
		return null;
	}
	
	private List<DictionaryItem> query(String parentKey, String query, int start, int limit, Context ctx){
		Map<String,String> params = new HashMap<String,String>();
		// The parent filter is added only when both the parent field and a parent key are given.
		if(!StringUtils.isEmpty(parent) && !StringUtils.isEmpty(parentKey)){
			params.put(parent, parentKey);
		}
		query = query.toLowerCase();
		String curSF = searchField;
		query = query.toLowerCase();
		// A leading "/" searches the key field and a leading "." the searchFieldEx field, with the
		// sign stripped in both cases. The lowered query then becomes a prefix wildcard, so "/AB"
		// yields keyField=ab*.
		if(query.startsWith("/")){
			curSF = keyField;
			query = query.substring(1);
		}else if(query.startsWith(".")){
			curSF = searchFieldEx;
			query = query.substring(1);
		}
		params.put(curSF, query+"*");
		try{
			// All parameters must match together; a limit of zero or less falls back to 10 rows.
			List<Map<String, Object>> r = solrHelp.query(params, QueryOperation.AND, start, limit > 0 ? limit : 10);
			if(r==null) return null;
			List<DictionaryItem> list= new ArrayList<DictionaryItem>();
			for(Map<String,Object> d : r){
				list.add(parseDicItem(d));
			}
			return list;
		}catch(SolrException e){
			return null;
		}
	}

	@Override
	public String getText(String key) {
		DictionaryItem di = getItem(key);
		if(di !=null)
			return di.getText();
		// A missing key or a search error gives an empty string, not null.
		return "";
	}

	@Override
	public DictionaryItem getItem(String key) {
		Map<String,String> params = new HashMap<String,String>();
		params.put(keyField, key);
		try{
			// Only the first hit on the key field is used.
			List<Map<String, Object>> r = solrHelp.query(params, 0, 1);
			if(r==null || r.size() <= 0) return null;
			Map<String,Object> d = r.get(0);
			DictionaryItem di = parseDicItem(d);
			return di;
		}catch(SolrException e){
			return null;
		}
	}
	
	private DictionaryItem parseDicItem(Map<String,Object> d){
		DictionaryItem di = new DictionaryItem((String)d.get(keyField),(String)d.get(textField));
		for(String k : d.keySet()){
			// Every other non-null field is copied as a string property. With keyField code and
			// textField name, the row {code:"01", name:"x", level:2} gives key "01", text "x" and
			// property level "2".
			if(!k.equals(keyField) && !k.equals(textField) && d.get(k) !=null){
				di.setProperty(k, String.valueOf(d.get(k)));
			}
		}
		return di;
	}

	@Override
	public Map<String, DictionaryItem> items() {
		return null;
	}

	@Override
	public List<DictionaryItem> itemsList() {
		return null;
	}

}
