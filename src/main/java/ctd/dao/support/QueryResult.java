/*
 * Immutable result of AbstractDAOService.find; items holds only the current page, so when paging
 * its size can be below total.
 */
package ctd.dao.support;

import java.io.Serializable;
import java.util.List;

/**
 * 查询结果:符合条件的总数与本页的记录
 */
public class QueryResult<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long total;
	private final List<T> items;

	public QueryResult(long total, List<T> items) {
		this.total = total;
		this.items = items;
	}

	public long getTotal() {
		return total;
	}

	public List<T> getItems() {
		return items;
	}
}
