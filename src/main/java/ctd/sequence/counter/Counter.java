/*
 * Thread-safe incrementing counter that formats each value as zero-padded text of a fixed width.
 * The first value returned is the start value plus one.
 */
package ctd.sequence.counter;

import ctd.sequence.exception.SequenceException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 自增长计数器
 * 
 */
public class Counter {
	private String format;
	private int len = 5;

	private AtomicInteger seed = new AtomicInteger();

	public Counter() {
		startWith(0);
		setLength(len);
	}

	public Counter(int startVal, int maxLen) {
		startWith(startVal);
		setLength(maxLen);
	}

	private void initFormat() {
		// A length of 5 gives the pattern %05d, so the value 42 becomes 00042.
		format = "%0" + len + "d";
	}

	public void startWith(int start) {
		seed.set(start);
	}

	public void setLength(int l) {
		len = l;
		initFormat();
	}

	/**
	 * 自增长
	 * 
	 * @return
	 */
	public int increase() {
		return seed.incrementAndGet();
	}

	/**
	 * 自增长并按设定长度前补0
	 * 
	 * @return
	 * @throws SequenceException
	 */
	public String increaseAndFillZero() throws SequenceException {
		int c = this.increase();
		// 填补成设定长度,前面填补0
		String result = String.format(format, c);
		// With length 3 the value 1000 formats as 1000, four characters, so it throws; the seed
		// has already advanced by then.
		if (result.length() > len) {
			throw new SequenceException("Count value[" + c
					+ "] is overflow of max length[" + len + "]");
		} else {
			return result;
		}

	}

	public int getLength() {
		return len;
	}

}
