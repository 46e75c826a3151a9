/*
 * Holds one Jackson ObjectMapper, set up once in a static block to accept lenient JSON, and shares
 * it with every caller.
 */
package ctd.util;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Jackson对象映射器,接受单引号及无引号字段名的JSON
 */
public class MapperUtil {
	private static final ObjectMapper mapper = new ObjectMapper();

	static {
		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		// Properties with no matching bean property are skipped instead of failing the parse.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * The shared instance is returned, so any reconfiguration by one caller changes parsing for
	 * all callers.
	 */
	public static ObjectMapper getJsonMapper() {
		return mapper;
	}

	public static <T> T parse(String json, Class<T> type) throws IOException {
		return mapper.readValue(json, type);
	}
}
