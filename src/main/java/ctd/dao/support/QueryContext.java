/*
 * Immutable holder of page number and size for AbstractDAOService.find, which uses 0 for both when
 * no QueryContext is given.
 */
package ctd.dao.support;

import java.io.Serializable;

/**
 * 查询的分页:页号自1起,页号或页大小小于1时不分页
 */
public class QueryContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private int pageNo;
	private int pageSize;

	public QueryContext(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}
}
