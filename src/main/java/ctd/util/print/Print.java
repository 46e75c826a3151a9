/*
 * Carries one print definition: the alias, bean and fill mode read from a print element, plus
 * JasperReports designs collected one by one. setConfigElement hands the element to
 * setDefineElement before reading the attributes.
 */
package ctd.util.print;

import ctd.config.ElementConfig;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.design.JasperDesign;

import org.dom4j.Element;

public class Print extends ElementConfig {
	private static final long serialVersionUID = 4211554740483383952L;
	public static final String TYPE_OF_FILL_CONNECTION = "con";
	public static final String TYPE_OF_FILL_DATASOURCE = "ds";

	private String alias;
	private String bean;
	private String fill = TYPE_OF_FILL_DATASOURCE;
	private List<JasperDesign> jasperDesigns;

	/** 打印标识即模板文件名(不含后缀),配置中没有该打印时也由它找到模板 */
	public void fixId(String id) {
		this.id = id;
	}

	/** 取配置中print元素的alias、bean、fill */
	public void setConfigElement(Element el) {
		setDefineElement(el);
		alias = el.attributeValue("alias");
		bean = el.attributeValue("bean");
		// A missing fill attribute keeps the "ds" default instead of overwriting it with null.
		if (el.attributeValue("fill") != null) {
			fill = el.attributeValue("fill");
		}
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getBean() {
		return bean;
	}

	public void setBean(String bean) {
		this.bean = bean;
	}

	public String getFill() {
		return fill;
	}

	public void setFill(String fill) {
		this.fill = fill;
	}
	
	public void addJasperDesign(JasperDesign jasperDesign){
		// The list is created on the first add.
		if(jasperDesigns==null){
			jasperDesigns = new ArrayList<JasperDesign>();
		}
		jasperDesigns.add(jasperDesign);
	}
	/**
	 * Returns null until a design is added; after that it returns the same list that
	 * addJasperDesign appends to.
	 */
	public List<JasperDesign> getJasperDesigns(){
		return jasperDesigns;
	}
}
