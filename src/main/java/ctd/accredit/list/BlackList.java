/*
 * Denies an id when the id or any dot-separated prefix is listed; anything else passes with the
 * default code and no conditions.
 */
package ctd.accredit.list;

import ctd.accredit.result.AuthorizeResult;

/**
 * 黑名单:列出的标识(或其上级)不允许,其它都允许
 */
public class BlackList extends WhiteList {
	private static final long serialVersionUID = 1L;

	@Override
	public AuthorizeResult authorize(String id) {
		// For example "a.b.c" checks "a.b.c", then "a.b", then "a"; the OTHERS entry has no effect
		// in this list.
		for (String k = id; k != null; k = k.lastIndexOf('.') > 0 ? k.substring(0, k.lastIndexOf('.')) : null) {
			if (list.containsKey(k)) {
				return negative();
			}
		}
		return positive(null);
	}
}
