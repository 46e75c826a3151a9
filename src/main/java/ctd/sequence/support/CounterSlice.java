/*
 * A counter slice builds a counter token from the sequence id, a dash and the values of the
 * neighbouring slices that are flagged for counter splitting.
 */
package ctd.sequence.support;

import ctd.sequence.Slice;
import ctd.sequence.exception.SequenceException;

/**
 * Sequence自增长计数器切片
 * 
 */
public class CounterSlice extends AbstractSlice {

	public String getValue() throws SequenceException {
		Slice s = this;
		StringBuffer token = new StringBuffer(sequenceId);
		token.append("-");
		// Both walks test a slice before moving on, so the slice at each end of the chain is never
		// tested.
		while (s.getPrev() != null) {
			if (s.isCounterSplit())
				token.append(s.getValue());
			s = s.getPrev();
		}

		s = this;
		while (s.getNext() != null) {
			if (s.isCounterSplit())
				token.append(s.getValue());
			s = s.getNext();
		}

		return null;
	}

	/**
	 * This returns false, so a counter slice never adds to another counter's token.
	 */
	public boolean isCounterSplit() {
		return false;
	}

	public void setCounterSplit(boolean isCounterSplit) {
	}

}
