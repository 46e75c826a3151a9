/*
 * Replaces each Chinese character of a string with the first letter of its pinyin and leaves all
 * other characters as they are.
 */
package ctd.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 汉字转拼音首字母
 */
public class PyConverter {

	/**
	 * 每个汉字取其拼音的首字母(小写),其它字符原样保留
	 */
	public static String getFirstLetter(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c);
			// A character with several readings uses the first one; a character with no pinyin
			// yields null and is copied unchanged.
			sb.append(py != null && py.length > 0 ? py[0].charAt(0) : c);
		}
		return sb.toString();
	}
}
