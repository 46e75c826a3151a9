/*
 * Exception for printing failures that carries an integer code and an optional message, both
 * passed unchanged to CodedBaseException.
 */
package ctd.util.print;

import ctd.util.exception.CodedBaseException;

public class PrintException extends CodedBaseException {

	private static final long serialVersionUID = -5937564823110103401L;

	public PrintException(int code) {
		super(code);
	}

	public PrintException(int code, String msg) {
		super(code, msg);
	}
}
