/*
 * Domain record built either from a bare id, where the display name defaults to the id, or from a
 * row map with the column keys ID, DomainName, DomainUrl and Status; it has no setters.
 */
package ctd.domain;

import java.io.Serializable;
import java.util.Map;

/**
 * 应用域:SYS_DOMAIN中的一条记录
 */
public class DomainBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String domainName;
	private String domainUrl;
	private String status;

	public DomainBean(String id) {
		this.id = id;
		this.domainName = id;
	}

	/**
	 * A null DomainName keeps the id as the name. Values are cast to String, so a non-String value
	 * throws ClassCastException.
	 */
	public DomainBean(Map<String, Object> record) {
		this((String) record.get("ID"));
		if (record.get("DomainName") != null) {
			this.domainName = (String) record.get("DomainName");
		}
		this.domainUrl = (String) record.get("DomainUrl");
		this.status = (String) record.get("Status");
	}

	public String getId() {
		return id;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getDomainUrl() {
		return domainUrl;
	}

	public String getStatus() {
		return status;
	}
}
