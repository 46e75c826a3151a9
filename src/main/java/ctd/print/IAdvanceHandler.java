/*
 * Extends the print handler contract with a callback that receives the list of JasperDesign
 * objects.
 */
package ctd.print;

import java.util.List;

import net.sf.jasperreports.engine.design.JasperDesign;

public interface IAdvanceHandler extends IHandler {

	/**
	 * 获得打印Design
	 * @param pds
	 */
	public void processPrintDesigner(List<JasperDesign> pds);
}
