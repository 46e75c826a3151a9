/*
 * Thin wrappers over MapperUtil's JSON mapper that turn IOException into unchecked
 * IllegalArgumentException, which callers such as Dispatcher can catch to report bad input.
 */
package ctd.util;

import java.io.IOException;

/**
 * JSON与对象的互转,失败时抛出运行期异常
 */
public class JSONUtils {

	public static <T> T parse(String json, Class<T> type) {
		try {
			return MapperUtil.parse(json, type);
		} catch (IOException e) {
			throw new IllegalArgumentException("parse json failed:" + e.getMessage(), e);
		}
	}

	public static String toString(Object o) {
		try {
			return MapperUtil.getJsonMapper().writeValueAsString(o);
		} catch (IOException e) {
			throw new IllegalArgumentException("write json failed:" + e.getMessage(), e);
		}
	}

	public static String writeValueAsString(Object o) {
		// Alias of toString with the same behavior.
		return toString(o);
	}

	public static byte[] toBytes(Object o) {
		try {
			return MapperUtil.getJsonMapper().writeValueAsBytes(o);
		} catch (IOException e) {
			throw new IllegalArgumentException("write json failed:" + e.getMessage(), e);
		}
	}
}
