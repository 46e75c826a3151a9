/*
 * Base bean for configuration objects, holding an id, version, remote flag, domain, ordering
 * index, a free-form property map and a last-modified time. Typed property reads convert the
 * stored raw value through ConversionUtils.
 */
package ctd.config;

import java.util.HashMap;

import ctd.util.converter.ConversionUtils;

/**
 * 配置信息对象的基类:标识、版本、是否远端、应用域、排序号及属性
 */
public abstract class AbstractConfig implements Config {
	private static final long serialVersionUID = 1L;

	protected String id;
	protected long version;
	protected boolean isRemote;
	protected String domain;
	protected int index;
	/**
	 * Arbitrary named values; getProperty returns null for unknown keys, and setProperty replaces
	 * an existing value.
	 */
	protected HashMap<String, Object> properties = new HashMap<String, Object>();
	/**
	 * Boxed and initialized to 0, so the getter returns 0 rather than null until something else is
	 * set; null can still be set explicitly.
	 */
	protected Long lastModify = 0L;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long v) {
		this.version = v;
	}

	public void setProperty(String k, Object v) {
		properties.put(k, v);
	}

	public Object getProperty(String k) {
		return properties.get(k);
	}

	public <T> T getProperty(String k, Class<T> cls) {
		// Looks up the raw value first and then converts it to the requested type.
		return ConversionUtils.convert(getProperty(k), cls);
	}

	public HashMap<String, Object> getProperties() {
		return properties;
	}

	public boolean isRemote() {
		return isRemote;
	}

	public void setRemote(boolean remote) {
		this.isRemote = remote;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	/** 最后修改时间(ctd.controller的Configurable) */
	public Long getlastModify() {
		return lastModify;
	}

	public void setLastModify(Long lastModify) {
		this.lastModify = lastModify;
	}
}
