/*
 * Serializable bean for one mapping pair: a source dictionary key and text, and the target key and
 * text they map to, with only getters and setters.
 */
package ctd.dictionary.mapping;

import java.io.Serializable;

/**
 * 字典映射项:本字典项(key、text)映射到目标字典项(mappedKey、mappedText);key可带通配符*
 */
public class MappingItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String text;
	private String mappedKey;
	private String mappedText;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getMappedKey() {
		return mappedKey;
	}

	public void setMappedKey(String mappedKey) {
		this.mappedKey = mappedKey;
	}

	public String getMappedText() {
		return mappedText;
	}

	public void setMappedText(String mappedText) {
		this.mappedText = mappedText;
	}
}
