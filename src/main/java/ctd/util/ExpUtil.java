/*
 * Picks a SQL date-formatting template for the pattern "yyyy-mm" or "yyyy-mm-dd" according to the
 * dialect class of the application's "mySessionFactory". Each template holds a {0} placeholder for
 * the column expression.
 */
package ctd.util;

import java.util.HashMap;

import org.hibernate.SessionFactory;
import org.hibernate.impl.SessionFactoryImpl;
import org.springframework.context.ApplicationContext;

/**
 * 按当前数据库方言返回日期格式化的SQL表达式模板
 * */
public abstract class ExpUtil {
	private static HashMap<String, String> mssqltypes = new HashMap();


	static {
		mssqltypes.put("yyyy-mm","convert(char(7),{0},121)");
        mssqltypes.put("yyyy-mm-dd","convert(char(10),{0},121)");
	}
	private static HashMap<String, String> mysqltypes = new HashMap();


	static {
		mysqltypes.put("yyyy-mm","date_format({0},'%Y-%m')");
        mysqltypes.put("yyyy-mm-dd","date_format({0},'%Y-%m-%d')");
	}
	private static HashMap<String, String> orcltypes = new HashMap();


	static {
		orcltypes.put("yyyy-mm","to_char({0},'yyyy-mm')");
        orcltypes.put("yyyy-mm-dd","to_char({0},'yyyy-mm-dd')");
	}

	public static String getType(String t) {
		ApplicationContext wac = AppContextHolder.get();
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		String dialectName;
		// Matching is on the dialect class name: names containing MySQL or SQLServer get their own
		// tables, and every other dialect gets the to_char templates. A pattern not in the chosen
		// table returns null.
		dialectName = ((SessionFactoryImpl)sf).getDialect().getClass().getName();
		if(dialectName.contains("MySQL")){
			return mysqltypes.get(t);
		}else if(dialectName.contains("SQLServer")){
			return mssqltypes.get(t);
		}else{
			return orcltypes.get(t);
		}
	}
}
