/*
 * Resolves a configuration string against a Context: values starting with % look up the rest as a
 * context key, values starting with [ are evaluated by ExpressionProcessor, and everything else is
 * returned as is.
 */
package ctd.util;

import ctd.util.context.Context;
import ctd.util.exp.ExpException;
import ctd.util.exp.ExpressionProcessor;

/**
 * 配置值解析:以%开头的取上下文中该名称的值,以[开头的作为表达式求值,其它原样返回
 */
public class ConfigValueParser {

	public static String parse(String value, Context ctx) {
		if (value == null || value.length() == 0) {
			return value;
		}
		Object v = value;
		if (value.startsWith("%")) {
			// Example: "%user.id" returns ctx.get("user.id") as a string, or null if absent.
			v = ctx.get(value.substring(1));
		} else if (value.startsWith("[")) {
			try {
				v = ExpressionProcessor.instance().run(value, ctx);
			} catch (ExpException e) {
				// Expression errors become unchecked IllegalArgumentException, keeping the
				// original cause.
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		return v == null ? null : String.valueOf(v);
	}
}
