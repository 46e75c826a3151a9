package wl.searchcore;

/**
 * Stand-in for wl.searchcore.SolrException of the wl search library (not served by any registry):
 * a failed index or search call.
 */
public class SolrException extends Exception {
	private static final long serialVersionUID = 1L;

	public SolrException(String message) {
		super(message);
	}
}
