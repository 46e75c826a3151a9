/*
 * Keys in the own map are always checked before child contexts, and put and remove touch only the
 * own map, never a child. Lookups recurse one dot at a time, so each child resolves the rest of
 * the name by the same rules.
 */
package ctd.util.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 上下文对象:键值对,并可挂接子上下文,以"子上下文名.键"的形式逐级取值,如user.instance
 */
public class Context implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Map<String, Object> data;

	protected HashMap<String, Context> subCtxs = new HashMap<String, Context>();

	public Context() {
		this(new HashMap<String, Object>());
	}

	public Context(Map<String, Object> data) {
		// The map is kept as given, so later changes through either reference are seen by both.
		this.data = data;
	}

	public Object get(String name) {
		return get(name, null);
	}

	/**
	 * 取值:先取本上下文的键,再按首个"."之前的名称进入子上下文取剩余部分
	 */
	public Object get(String name, HashMap<String, Object> args) {
		if (name == null) {
			return null;
		}
		// A key present in the own map wins even if it contains a dot or maps to null: a stored
		// key user.id is returned directly.
		if (data.containsKey(name)) {
			return data.get(name);
		}
		int p = name.indexOf(".");
		if (p > -1) {
			// For a.b.c, child a resolves b.c, which in turn looks up its child b for c.
			Context sub = subCtxs.get(name.substring(0, p));
			if (sub != null) {
				return sub.get(name.substring(p + 1), args);
			}
		}
		// With no dot or no matching child, a child context of that exact name is returned, so get
		// of user yields the child itself.
		return subCtxs.get(name);
	}

	public String value(String name) {
		Object v = get(name);
		return v == null ? null : String.valueOf(v);
	}

	public boolean has(String name) {
		// A name counts as present if it is a key or a child name, even when its value is null.
		if (data.containsKey(name) || subCtxs.containsKey(name)) {
			return true;
		}
		int p = name.indexOf(".");
		if (p > -1) {
			Context sub = subCtxs.get(name.substring(0, p));
			return sub != null && sub.has(name.substring(p + 1));
		}
		return false;
	}

	public void put(String name, Object value) {
		data.put(name, value);
	}

	public Object remove(String name) {
		return data.remove(name);
	}

	public void putCtx(String name, Context ctx) {
		subCtxs.put(name, ctx);
	}

	/**
	 * The live map is returned; changes to it add or drop children.
	 */
	public HashMap<String, Context> getSubCtxs() {
		return subCtxs;
	}
}
