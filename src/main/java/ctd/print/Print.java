package ctd.print;

import ctd.controller.support.AbstractConfigurable;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.design.JasperDesign;

public class Print extends AbstractConfigurable {
	private static final long serialVersionUID = 4211554740483383952L;
	public static final String TYPE_OF_FILL_CONNECTION = "con";
	public static final String TYPE_OF_FILL_DATASOURCE = "ds";

	private String alias;
	private String bean;
	private String fill = TYPE_OF_FILL_DATASOURCE;
	private List<JasperDesign> jasperDesigns;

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
		if(jasperDesigns==null){
			jasperDesigns = new ArrayList<JasperDesign>();
		}
		jasperDesigns.add(jasperDesign);
	}
	public List<JasperDesign> getJasperDesigns(){
		return jasperDesigns;
	}
}
