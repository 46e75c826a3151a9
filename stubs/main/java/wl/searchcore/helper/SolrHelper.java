package wl.searchcore.helper;

import java.util.List;
import java.util.Map;

import wl.searchcore.InMemoryCore;
import wl.searchcore.QueryOperation;
import wl.searchcore.SolrException;

/**
 * Stand-in for wl.searchcore.helper.SolrHelper of the wl search library (not served by any registry):
 * indexes, removes and searches the documents of a core, here one of this JVM's in-memory cores (InMemoryCore).
 */
public class SolrHelper {
	private final InMemoryCore core;

	public SolrHelper(String coreName) {
		core = InMemoryCore.get(coreName);
	}

	/** documents meeting any of the conditions (field: value, value* a prefix), from start, at most rows */
	public List<Map<String, Object>> query(Map<String, String> params, int start, int rows) throws SolrException {
		return query(params, QueryOperation.OR, start, rows);
	}

	public List<Map<String, Object>> query(Map<String, String> params, QueryOperation op, int start, int rows)
			throws SolrException {
		return core.query(params, op == QueryOperation.AND, start, rows);
	}

	/** adds or replaces a document (by its field key) */
	public void update(Map<String, Object> doc, boolean commit) throws SolrException {
		core.add(doc);
		if (commit) {
			commit();
		}
	}

	/** removes the document of a key */
	public void remove(String key, boolean commit) throws SolrException {
		core.delete(key);
		if (commit) {
			commit();
		}
	}

	public void commit() throws SolrException {
		core.commit();
	}
}
