/*
 * Keeps one context per thread, created on first access; clear drops it so the next access starts
 * with an empty one.
 */
package ctd.util.context;

/**
 * 当前线程的上下文
 */
public class ContextUtils {
	private static final ThreadLocal<Context> local = new ThreadLocal<Context>();

	public static Context getContext() {
		Context ctx = local.get();
		if (ctx == null) {
			ctx = new Context();
			local.set(ctx);
		}
		return ctx;
	}

	public static void setContext(Context ctx) {
		// Setting null makes the next getContext create a fresh context.
		local.set(ctx);
	}

	public static Object get(String name) {
		return getContext().get(name);
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(String name, Class<T> type) {
		Object v = get(name);
		// isInstance is false for null, so a missing value and a value of another type both give
		// null.
		return type.isInstance(v) ? (T) v : null;
	}

	public static void put(String name, Object value) {
		getContext().put(name, value);
	}

	public static void clear() {
		local.remove();
	}
}
