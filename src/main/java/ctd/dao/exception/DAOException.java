/*
 * Coded exception raised by the data-access services; VALUE_NEEDED, for example, marks a record
 * argument that is not a map.
 */
package ctd.dao.exception;

import ctd.util.exception.CodedBaseException;

/**
 * 数据访问对象的异常
 */
public class DAOException extends CodedBaseException {
	private static final long serialVersionUID = 1L;

	public static final int VALUE_NEEDED = 401;
	public static final int SESSION_ACQUIRE_FALIED = 503;
	public static final int DATABASE_ACCESS_FAILED = 500;

	public DAOException(int code, String msg) {
		super(code, msg);
	}

	public DAOException(Throwable e, int code) {
		super(e, code);
	}
}
