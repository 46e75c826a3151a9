package wl.searchcore;

/**
 * Stand-in for wl.searchcore.QueryOperation of the wl search library (not served by any registry):
 * how the conditions of a query join.
 */
public enum QueryOperation {
	AND, OR
}
