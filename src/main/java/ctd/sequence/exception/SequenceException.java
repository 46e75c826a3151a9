/*
 * Base exception for sequence generation, carrying a numeric code, a message, a cause or any mix
 * of these. Each constructor passes its arguments straight to CodedBaseException, and
 * CounterException builds on it.
 */
package ctd.sequence.exception;

import ctd.util.exception.CodedBaseException;

public class SequenceException extends CodedBaseException {

	private static final long serialVersionUID = 1096412604532203603L;

	public SequenceException(int code) {
		super(code);
	}

	public SequenceException(String msg) {
		super(msg);
	}

	public SequenceException(int code, String msg) {
		super(code, msg);
	}

	public SequenceException(Throwable e) {
		super(e);
	}

	public SequenceException(Throwable e, int code) {
		super(e, code);
	}

	public SequenceException(Throwable e, String msg) {
		super(e, msg);
	}

	public SequenceException(Throwable e, int code, String msg) {
		super(e, code, msg);
	}

}
