/*
 * Data access exception for failed updates, carrying code 409 from DataAccessException.
 */
package ctd.dao.exception;

/**
 * 更新异常
 */
public class UpdateDataAccessException extends DataAccessException {

	private static final long serialVersionUID = 2809565029531645934L;

	public UpdateDataAccessException(String msg) {
		super(msg);
	}

	public UpdateDataAccessException(String msg, Throwable t) {
		super(msg, t);
	}
}
