/*
 * Config backed by one dom4j element, whose id attribute becomes the config id when
 * setDefineElement runs.
 */
package ctd.config;

import org.dom4j.Element;

/**
 * 基于Element的配置信息对象
 * 
 */
public class ElementConfig extends AbstractConfig {
	private static final long serialVersionUID = -6467524893060360408L;
	protected Element define;
	
	public void setDefineElement(Element e){
		this.define = e;
		this.id = e.attributeValue("id");
	}
	
	public Element getDefineElement(){
		return define;
	}

}
