/*
 * Data access exception for failed queries, carrying code 409 from DataAccessException.
 */
package ctd.dao.exception;

/**
 * 查询异常
 */
public class QueryDataAccessException extends DataAccessException {
	private static final long serialVersionUID = 2809565029531645934L;

	public QueryDataAccessException(String msg) {
		super(msg);
	}

	public QueryDataAccessException(String msg, Throwable t) {
		super(msg, t);
	}
}
