/*
 * A context whose storage is the caller's own map, so puts and removes write through to it.
 */
package ctd.util.context;

import java.util.Map;

/**
 * 直接以给定Map为存储的上下文,对上下文的修改即是对Map的修改
 */
public class HashMapContext extends Context {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public HashMapContext(Map<String, ?> data) {
		super((Map<String, Object>) data);
	}
}
