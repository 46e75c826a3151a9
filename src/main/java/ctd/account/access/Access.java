/*
 * A failed-access record made of a count and a millisecond timestamp, kept as the text
 * "count;time"; for example, count 2 at time 1000 gives "2;1000".
 */
package ctd.account.access;

import java.io.Serializable;

public class Access implements Serializable {
	private static final long serialVersionUID = 1672442958635040939L;

	private int count=1;
	private long time;
	
	public Access(){
		this.count=1;
		this.time=System.currentTimeMillis();
	}
    public Access(int count){
    	this.count=count;
		this.time=System.currentTimeMillis();
	}
    /**
     * Parses the toString form; text without a ';' or with non-numeric parts throws.
     */
    public Access(String data){
    	String[] tmp=data.split(";");
    	this.count=Integer.parseInt(tmp[0]);
    	this.time=Long.parseLong(tmp[1]);
    }
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	@Override
	public String toString(){
		String c=String.valueOf(count);
		String t=String.valueOf(time);
		return c+";"+t;
	}
}
