/*
 * Exception for data access failures, always reported with service code 409 through
 * ServiceException.
 */
package ctd.dao.exception;

import ctd.service.core.ServiceException;

/**
 * 数据访问异常
 */
public class DataAccessException extends ServiceException {
	/**
	 * Service code passed to ServiceException by both constructors, so every subclass reports 409
	 * too.
	 */
	private static final int DATAACCESSEXCEPTION = 409;
	private static final long serialVersionUID = 2809565029531645934L;

	public DataAccessException(String msg) {
		super(DATAACCESSEXCEPTION, msg);
	}

	public DataAccessException(String msg, Throwable t) {
		super(DATAACCESSEXCEPTION, msg, t);
	}
}
