/*
 * Holds the shared state of a slice: its length, its neighbours, the owning sequence id and a
 * start index taken from the previous slice.
 */
package ctd.sequence.support;

import ctd.sequence.Slice;

/**
 * Slice切片抽象类
 *
 */
public abstract class AbstractSlice implements Slice {
	protected int startIndex;
	protected int len;
	protected Slice prev;
	protected Slice next;
	protected String sequenceId;
	
	public int getStartIndex() {
		return startIndex;
	}
	
	public int getEndIndex() {
		return startIndex + len;
	}

	public void setLength(int len) {
		this.len=len;
	}
	
	public int getLength(){
		return len;
	}

	public void setNext(Slice s) {
		next=s;
	}

	public Slice getNext() {
		return next;
	}

	public void setPrev(Slice s) {
		prev=s;
		// A previous slice with start 0 and length 4 ends at 4, so this slice starts at 5. The
		// previous slice's length must already be set.
		startIndex=s.getEndIndex()+1;
	}
	
	public Slice getPrev(){
		return prev;
	}
	
	public void setSequenceId(String id){
		this.sequenceId=id;
	}
	

}
