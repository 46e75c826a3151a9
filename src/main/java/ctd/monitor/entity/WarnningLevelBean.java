/*
 * Holds two warning thresholds, one for SQL and one for services, in a single instance that is
 * created lazily and returned by instance().
 */
package ctd.monitor.entity;

import java.io.Serializable;

public class WarnningLevelBean implements  Serializable{
	private static final long serialVersionUID = 1L;
	public long getSqlLevel() {
		return sqlLevel;
	}

	public void setSqlLevel(long sqlLevel) {
		this.sqlLevel = sqlLevel;
	}

	public long getSerLevel() {
		return serLevel;
	}

	public void setSerLevel(long serLevel) {
		this.serLevel = serLevel;
	}

	/**
	 * Both thresholds are -1 until a setter is called.
	 */
	private long sqlLevel=-1;
	private long serLevel=-1;
	private static WarnningLevelBean wl;
	private WarnningLevelBean(){}
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static WarnningLevelBean instance(){
		if(wl==null)
			wl=new WarnningLevelBean();
		return wl;
	}
	 }
