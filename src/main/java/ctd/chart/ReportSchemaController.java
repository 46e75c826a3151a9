/*
 * Lazily creates one shared controller whose loader builds report schemas from XML documents.
 */
package ctd.chart;

import ctd.controller.support.AbstractController;

public class ReportSchemaController extends AbstractController<ReportSchema> {

	private static ReportSchemaController instance;

	private ReportSchemaController() {
		setLoader(new ReportSchemaLocalLoader());
		instance = this;
	}

	public static ReportSchemaController instance() {
		if (instance == null)
			instance = new ReportSchemaController();
		return instance;
	}
}
