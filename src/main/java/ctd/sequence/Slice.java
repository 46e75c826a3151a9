package ctd.sequence;

import ctd.sequence.exception.SequenceException;

/**
 * Sequence切片接口
 * 
 */
public interface Slice {

	/**
	 * 获取值
	 */
	public String getValue() throws SequenceException;

	/**
	 * 是否需要根据计数器分割
	 */
	public boolean isCounterSplit();

	/**
	 * 设置是否需要根据计数器分割
	 */
	public void setCounterSplit(boolean isCounterSplit);

	/**
	 * 设置长度
	 * 
	 * @param length
	 */
	public void setLength(int length);

	public int getLength();

	/**
	 * In AbstractSlice, the end index is the start index plus the length.
	 */
	public int getStartIndex();

	public int getEndIndex();

	public Slice getNext();

	public Slice getPrev();

	public void setNext(Slice s);

	/**
	 * In AbstractSlice, this also sets the start index from the previous slice's end index.
	 */
	public void setPrev(Slice s);

	public void setSequenceId(String id);

}
