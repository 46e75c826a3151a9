/*
 * Maps each character of a string to a single key letter using a table loaded once from the wb.txt
 * resource next to this class. Characters without an entry pass through unchanged, and a null
 * input gives null.
 */
package ctd.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 汉字转五笔(86版)首码:每个汉字取其五笔编码的第一个键(小写),其它字符原样保留。
 * 码表为资源wb.txt,含GB2312的6763个汉字(取自rime-wubi的wubi86码表),表外的字原样保留。
 */
public class CnToWB {
	/**
	 * Loaded during class initialization; a read failure throws IllegalStateException and the
	 * class cannot be used.
	 */
	private static final Map<Character, Character> TABLE = load();

	private static Map<Character, Character> load() {
		Map<Character, Character> m = new HashMap<Character, Character>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(CnToWB.class.getResourceAsStream("wb.txt"),
				StandardCharsets.UTF_8))) {
			String l;
			while ((l = r.readLine()) != null) {
				// A valid line is "<key>=<chars>": the key is the first character, the second must
				// be '=', and every following character maps to the key. Example: "x=AB" maps A
				// and B to 'x'. Shorter or other lines are ignored.
				if (l.length() > 2 && l.charAt(1) == '=') {
					for (char c : l.substring(2).toCharArray()) {
						// A character listed on several lines keeps the key of the last one read.
						m.put(c, l.charAt(0));
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("load wubi table failed", e);
		}
		return m;
	}

	public static String getWBCode(String s) {
		if (s == null) {
			return null;
		}
		// The output has the same length as the input, since each character is replaced by at most
		// one key.
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			Character k = TABLE.get(c);
			sb.append(k != null ? k : c);
		}
		return sb.toString();
	}
}
