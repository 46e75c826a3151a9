/*
 * Keeps one process-wide index type string, "wel" by default, that any caller can read or replace.
 */
package ctd.service.configure;

public class ConfigUtils {

	public static String INDEX_TYPE = "wel";

	public static void setIndexType(String indexType) {
		ConfigUtils.INDEX_TYPE = indexType;
	}

	public static String getIndexType() {
		return INDEX_TYPE;
	}
}
