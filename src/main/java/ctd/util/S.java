/*
 * Null-safe string helpers that mostly delegate to Commons Lang StringUtils, so null inputs give
 * null or false rather than exceptions.
 */
package ctd.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public class S {

	public static boolean isEmpty(String s) {
		// Only null and the zero-length string count as empty; a string of spaces does not.
		return s == null || s.length() == 0;
	}

	/**
	 * 对象转字符串,null仍为null
	 */
	public static String obj2String(Object o) {
		// Unlike a bare String.valueOf, which would turn null into the text null, null stays null
		// here.
		return o == null ? null : String.valueOf(o);
	}

	public static boolean equals(String a, String b) {
		return StringUtils.equals(a, b);
	}

	public static String substring(String s, int start) {
		return StringUtils.substring(s, start);
	}

	public static String substringBefore(String s, String separator) {
		// For example svc@host split at @ gives svc; when the separator is absent the whole string
		// comes back.
		return StringUtils.substringBefore(s, separator);
	}

	public static String substringAfter(String s, String separator) {
		// When the separator is absent this gives the empty string, not the input.
		return StringUtils.substringAfter(s, separator);
	}

	public static String substringBeforeLast(String s, String separator) {
		return StringUtils.substringBeforeLast(s, separator);
	}

	public static String substringAfterLast(String s, String separator) {
		return StringUtils.substringAfterLast(s, separator);
	}

	public static String substringBetween(String s, String open, String close) {
		return StringUtils.substringBetween(s, open, close);
	}

	/**
	 * 无分隔符连接
	 */
	public static String join(String[] parts) {
		// Null elements are joined as empty strings.
		return StringUtils.join(parts);
	}

	public static String join(Object[] parts, String separator) {
		return StringUtils.join(parts, separator);
	}
}
