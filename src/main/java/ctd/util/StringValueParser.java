/*
 * Resolves a config value against the current thread's context, then optionally converts the
 * resulting text to a requested type; a null result stays null.
 */
package ctd.util;

import ctd.util.context.ContextUtils;
import ctd.util.converter.ConversionUtils;

/**
 * 以当前线程的上下文解析配置值(见ConfigValueParser),并转为指定类型
 */
public class StringValueParser {

	public static String parse(String value) {
		return ConfigValueParser.parse(value, ContextUtils.getContext());
	}

	public static Object parse(String value, Class<?> type) {
		return ConversionUtils.convert(parse(value), type);
	}
}
