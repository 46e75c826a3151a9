/*
 * Static entry points that hand an expression and a context to the shared ExpressionProcessor,
 * either to evaluate it or to render it as an HQL condition.
 */
package ctd.util.exp;

import ctd.util.context.Context;

/**
 * 表达式运行入口
 */
public class ExpRunner {

	/**
	 * 对上下文求表达式的值
	 * 
	 * @param exp 表达式,JSON字符串或已解析的List
	 */
	public static Object run(Object exp, Context ctx) throws ExpException {
		return ExpressionProcessor.instance().run(exp, ctx);
	}

	/**
	 * 将表达式转为HQL的where条件
	 */
	public static String toString(Object exp, Context ctx) throws ExpException {
		return ExpressionProcessor.instance().toString(exp, ctx);
	}
}
