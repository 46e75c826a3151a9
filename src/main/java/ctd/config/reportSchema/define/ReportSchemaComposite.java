/*
 * Report schema subclass adding only a no-argument constructor, inheriting everything else.
 */
package ctd.config.reportSchema.define;

public class ReportSchemaComposite extends ReportSchema{

	//复合分析创建类
	public ReportSchemaComposite() {
		super();
	}

}
