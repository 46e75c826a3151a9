/*
 * Checked exception for expression errors, with a message and an optional cause.
 */
package ctd.util.exp;

/**
 * 表达式解析或运行异常
 */
public class ExpException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpException(String msg) {
		super(msg);
	}

	public ExpException(String msg, Throwable t) {
		super(msg, t);
	}
}
