package wl.searchcore;

import org.apache.solr.client.solrj.SolrServer;

/**
 * Stand-in for wl.searchcore.SolrServerFactory of the wl search library (not served by any registry):
 * hands out a core of this JVM's in-memory cores (InMemoryCore) as a solrj 4 SolrServer.
 */
public class SolrServerFactory {

	public SolrServer getSolrServer(String coreName) {
		return InMemoryCore.get(coreName);
	}
}
