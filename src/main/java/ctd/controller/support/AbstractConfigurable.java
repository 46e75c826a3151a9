/*
 * Base holder for a configurable object's id, last-modified time and free-form property map, which
 * loaders fill and controllers read; subclasses add their own content.
 */
package ctd.controller.support;

import ctd.controller.Configurable;
import ctd.util.converter.ConversionUtils;

import java.util.HashMap;

/**
 * 可配置内容的基类:标识、属性与最后修改时间
 */
public abstract class AbstractConfigurable implements Configurable {
	private static final long serialVersionUID = 1L;

	protected String id;
	protected Long lastModify;
	protected HashMap<String, Object> properties = new HashMap<String, Object>();

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void setProperty(String propName, Object value) {
		properties.put(propName, value);
	}

	@Override
	public Object getProperty(String propName) {
		return properties.get(propName);
	}

	@Override
	public <T> T getProperty(String key, Class<T> valueType) {
		// Reads the raw property and lets ConversionUtils turn it into valueType, so a missing key
		// passes null to the converter.
		return ConversionUtils.convert(getProperty(key), valueType);
	}

	@Override
	public HashMap<String, Object> getProperties() {
		// Returns the live map, so changes made through it are seen by later getProperty calls.
		return properties;
	}

	@Override
	public Long getlastModify() {
		return lastModify;
	}

	@Override
	public void setLastModify(Long lastModify) {
		this.lastModify = lastModify;
	}
}
