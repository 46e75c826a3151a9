/*
 * A checked exception that carries an integer error code beside the usual message and cause.
 */
package ctd.util.exception;

/**
 * 带错误代码的受检异常
 */
public class CodedBaseException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 when a constructor without a code is used.
	 */
	protected int code;

	public CodedBaseException(int code) {
		this.code = code;
	}

	public CodedBaseException(String msg) {
		super(msg);
	}

	public CodedBaseException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public CodedBaseException(Throwable e) {
		super(e);
	}

	public CodedBaseException(int code, Throwable e) {
		super(e);
		this.code = code;
	}

	public CodedBaseException(String msg, Throwable e) {
		super(msg, e);
	}

	public CodedBaseException(int code, String msg, Throwable e) {
		super(msg, e);
		this.code = code;
	}

	public CodedBaseException(Throwable e, int code) {
		// Constructors taking the cause first delegate to the matching ones that take the code or
		// message first.
		this(code, e);
	}

	public CodedBaseException(Throwable e, String msg) {
		this(msg, e);
	}

	public CodedBaseException(Throwable e, int code, String msg) {
		this(code, msg, e);
	}

	public int getCode() {
		return code;
	}
}
