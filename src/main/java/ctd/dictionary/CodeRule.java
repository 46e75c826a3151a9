/*
 * Parses a comma-separated list of per-layer widths into cumulative code lengths, then uses them
 * to find a code's layer and its parent prefix.
 */
package ctd.dictionary;

/**
 * 分层编码规则,如"2,2,2,3"表示各层编码依次增加的长度(第一层2位,第二层4位,第三层6位,第四层9位),
 * 上层编码为下层编码的前缀。
 */
public class CodeRule implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final int[] lengths;

	public CodeRule(String rule) {
		String[] parts = rule.split(",");
		lengths = new int[parts.length];
		int len = 0;
		for (int i = 0; i < parts.length; i++) {
			len += Integer.parseInt(parts[i].trim());
			lengths[i] = len;
		}
	}

	/**
	 * @return 编码所在的层(从0起),长度不合规则时为-1
	 */
	public int indexOfLayer(String key) {
		// Only an exact length matches. Example: with rule "2,2,2,3", the 6-character code 110102
		// is layer 2, and its parent is 1101.
		for (int i = 0; i < lengths.length; i++) {
			if (lengths[i] == key.length()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return 上层编码,第一层或不合规则时为null
	 */
	public String getParentKey(String key) {
		int layer = indexOfLayer(key);
		return layer > 0 ? key.substring(0, lengths[layer - 1]) : null;
	}

	/**
	 * @return 第layer层编码的长度,无此层时为-1
	 */
	public int getLength(int layer) {
		return layer >= 0 && layer < lengths.length ? lengths[layer] : -1;
	}
}
