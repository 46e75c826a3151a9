package ctd.sequence.exception;

/**
 * Counter-specific SequenceException; code COUNTER_NOT_FOUND marks a token that is unknown to
 * CounterFactory.
 */
public class CounterException extends SequenceException {

	private static final long serialVersionUID = -2185161898544140076L;
	public static final int COUNTER_NOT_FOUND = 404;

	/**
	 * @param code
	 */
	public CounterException(int code) {
		super(code);
	}

	/**
	 * @param msg
	 */
	public CounterException(String msg) {
		super(msg);
	}

	/**
	 * @param code
	 * @param msg
	 */
	public CounterException(int code, String msg) {
		super(code, msg);
	}

	/**
	 * @param e
	 */
	public CounterException(Throwable e) {
		super(e);
	}

	/**
	 * @param e
	 * @param code
	 */
	public CounterException(Throwable e, int code) {
		super(e, code);
	}

	/**
	 * @param e
	 * @param msg
	 */
	public CounterException(Throwable e, String msg) {
		super(e, msg);
	}

	/**
	 * @param e
	 * @param code
	 * @param msg
	 */
	public CounterException(Throwable e, int code, String msg) {
		super(e, code, msg);
	}

	/**
	 * True only for code 404, as thrown by CounterFactory.get for an unknown token.
	 */
	public boolean isCounterNotFound(){
		return this.code == COUNTER_NOT_FOUND;
	}
}
