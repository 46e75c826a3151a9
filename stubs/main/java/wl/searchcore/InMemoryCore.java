package wl.searchcore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.util.NamedList;

/**
 * Stand-in for a Solr core as the wl.searchcore search library (not served by any registry) reaches it:
 * the documents of one core, in memory in this JVM, by their unique key field "key"; searches see them as of
 * the last commit. Also the solrj 4 SolrServer that SolrServerFactory hands out (deleteByQuery("*:*"), commit()).
 */
public class InMemoryCore extends SolrServer {
	private static final long serialVersionUID = 1L;
	private static final Map<String, InMemoryCore> CORES = new ConcurrentHashMap<String, InMemoryCore>();

	private final Map<String, Map<String, Object>> docs = new LinkedHashMap<String, Map<String, Object>>();
	private List<Map<String, Object>> committed = new ArrayList<Map<String, Object>>();

	public static InMemoryCore get(String name) {
		InMemoryCore core = CORES.get(name);
		if (core == null) {
			CORES.putIfAbsent(name, new InMemoryCore());
			core = CORES.get(name);
		}
		return core;
	}

	/** adds or replaces a document by its key; fields are kept as strings, null fields are dropped */
	public synchronized void add(Map<String, Object> doc) throws SolrException {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : doc.entrySet()) {
			if (e.getValue() != null) {
				d.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		if (d.get("key") == null) {
			throw new SolrException("Document is missing mandatory uniqueKey field: key");
		}
		docs.put((String) d.get("key"), d);
	}

	public synchronized void delete(String key) {
		docs.remove(key);
	}

	/**
	 * the committed documents meeting the conditions (field: value, value* a prefix, "" no value; case ignored),
	 * all of them (and) or any (or), from start, at most rows
	 */
	public synchronized List<Map<String, Object>> query(Map<String, String> params, boolean and, int start, int rows) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> d : committed) {
			int met = 0;
			for (Map.Entry<String, String> p : params.entrySet()) {
				met += matches((String) d.get(p.getKey()), p.getValue()) ? 1 : 0;
			}
			if (and ? met == params.size() : met > 0) {
				found.add(new LinkedHashMap<String, Object>(d));
			}
		}
		return found.subList(Math.min(start, found.size()), Math.min(start + rows, found.size()));
	}

	private static boolean matches(String value, String q) {
		String v = value == null ? "" : value.toLowerCase();
		q = q.toLowerCase();
		if (q.endsWith("*")) {
			return v.startsWith(q.substring(0, q.length() - 1));
		}
		return v.equals("\"\"".equals(q) ? "" : q);
	}

	@Override
	public synchronized UpdateResponse deleteByQuery(String query) throws SolrServerException {
		if (!"*:*".equals(query)) {
			throw new SolrServerException("the in-memory core deletes by *:* only");
		}
		docs.clear();
		return new UpdateResponse();
	}

	@Override
	public synchronized UpdateResponse commit() {
		committed = new ArrayList<Map<String, Object>>(docs.values());
		return new UpdateResponse();
	}

	@Override
	public NamedList<Object> request(@SuppressWarnings("rawtypes") SolrRequest request) throws SolrServerException {
		throw new SolrServerException("not served by the in-memory core");
	}

	@Override
	public void shutdown() {
	}
}
