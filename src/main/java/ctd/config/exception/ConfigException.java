/*
 * Configuration error carrying any mix of a numeric code, a message and a cause, each constructor
 * passing them straight to CodedBaseException; three constants name the instance-not-found, I/O
 * and parse codes.
 */
package ctd.config.exception;

import ctd.util.exception.CodedBaseException;

public class ConfigException extends CodedBaseException {
	private static final long serialVersionUID = 6810839166451301600L;

	public static final int INSTANCE_NOT_FOUND = 404;
	public static final int IO_ERROR = 409;
	public static final int PARSE_ERROR = 401;

	public ConfigException(int code) {
		super(code);
	}

	public ConfigException(String msg) {
		super(msg);
	}

	public ConfigException(int code, String msg) {
		super(code, msg);
	}

	public ConfigException(Throwable e) {
		super(e);
	}

	public ConfigException(int code, Throwable e) {
		super(code, e);
	}

	public ConfigException(String msg, Throwable e) {
		super(msg, e);
	}

	public ConfigException(int code, String msg, Throwable e) {
		super(code, msg, e);
	}
}
