/*
 * Builds a sequence value from a linked chain of slices. Slices are appended to the tail, their
 * lengths are summed, and generate joins their values in order.
 */
package ctd.sequence.support;

import ctd.sequence.Sequence;
import ctd.sequence.Slice;
import ctd.sequence.exception.SequenceException;

/**
 * 连续序列抽象类
 * 
 */
public abstract class AbstractSequence implements Sequence {

	private String id;
	private String delimiter;
	private Slice rootSlice;
	private int len;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String generate() throws SequenceException {
		if (rootSlice == null)
			throw new SequenceException("no slice define found in sequence["
					+ this.id + "].");

		Slice slice = rootSlice;
		StringBuffer s = new StringBuffer();
		// A delimiter goes only before slices that have a predecessor. Slices A, B and C with
		// delimiter - give A-B-C, and a null delimiter joins them directly.
		while (slice != null) {
			if (delimiter != null && slice.getPrev() != null)
				s.append(delimiter);
			s.append(slice.getValue());
			slice = slice.getNext();

		}
		return s.toString();
	}

	public void addSlice(Slice s) {
		Slice prevSlice = rootSlice;
		if (prevSlice == null) {
			rootSlice = s;
		} else {
			// Appending walks the chain to its tail on every call, and linking through setPrev
			// also fixes the new slice's start index.
			while (prevSlice.getNext() != null)
				prevSlice = prevSlice.getNext();
			prevSlice.setNext(s);
			s.setPrev(prevSlice);
		}

		// The length counts slice lengths only, without delimiters.
		len += s.getLength();
		// The slice receives the id as it is now, so setId must come before addSlice.
		s.setSequenceId(this.id);
	}

	public int getLength() {
		return len;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

}
