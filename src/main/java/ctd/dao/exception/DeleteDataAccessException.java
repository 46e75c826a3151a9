/*
 * Data access exception for failed deletes, carrying code 409 from DataAccessException.
 */
package ctd.dao.exception;

/**
 * 删除异常
 */
public class DeleteDataAccessException extends DataAccessException {
	private static final long serialVersionUID = 2809565029531645934L;

	public DeleteDataAccessException(String msg) {
		super(msg);
	}

	public DeleteDataAccessException(String msg, Throwable t) {
		super(msg, t);
	}
}
