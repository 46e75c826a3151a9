/*
 * Data access exception for failed inserts, ending in code 409 through its superclass chain.
 */
package ctd.dao.exception;

/**
 * 插入异常
 */
public class InsertDataAccessException extends DeleteDataAccessException {
	private static final long serialVersionUID = 2809565029531645934L;

	public InsertDataAccessException(String msg) {
		super(msg);
	}

	public InsertDataAccessException(String msg, Throwable t) {
		super(msg, t);
	}
}
