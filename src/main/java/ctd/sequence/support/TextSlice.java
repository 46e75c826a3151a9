/*
 * Text slice whose stored value is run through StringValueParser on each call. The result must
 * match the configured length exactly, and a flag marks whether it is part of a counter token.
 */
package ctd.sequence.support;

import ctd.sequence.exception.SequenceException;
import ctd.util.StringValueParser;

/**
 * 文本切片
 * 
 */
public class TextSlice extends AbstractSlice {

	private String value;
	private boolean isCounterSplit;
	private String field;

	public TextSlice(String value) {
		this.value = value;
	}

	public String getValue() throws SequenceException {
		String val = (String) StringValueParser.parse(value, String.class);
		// The length defaults to 0, so setLength must be called first; a value abc with length 4
		// throws.
		if (val.length() != len) {
			throw new SequenceException("sequence slice value[" + val
					+ "] length is not match..");
		}
		return val;
	}

	public boolean isCounterSplit() {
		return isCounterSplit;
	}

	public void setCounterSplit(boolean isCounterSplit) {
		this.isCounterSplit = isCounterSplit;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

}
