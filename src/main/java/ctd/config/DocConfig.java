/*
 * Config backed by a whole dom4j document; its root element supplies the id, version, remote flag
 * and domain.
 */
package ctd.config;

import org.dom4j.Document;

/**
 * 基于Document的配置信息对象
 * 
 */
public class DocConfig extends ElementConfig{

	private static final long serialVersionUID = -3443420101866326663L;
	protected Document defineDoc;
	
	public void setDefineDoc(Document doc){
		this.defineDoc = doc;
		super.setDefineElement(defineDoc.getRootElement());
		// A missing version defaults to 0, and a non-numeric one throws NumberFormatException. A
		// missing isRemote gives false.
		this.version = Long.valueOf(this.define.attributeValue("version", String.valueOf(0)));
		this.isRemote = Boolean.valueOf(this.define.attributeValue("isRemote","false"));
		this.domain = this.define.attributeValue("domain");
	}
	
	public Document getDefineDoc() {
		return defineDoc;
	}
}
