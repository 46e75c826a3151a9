/*
 * Holds one object per thread behind a process-wide switch: set stores a value only once open has
 * been called, while get and remove act on the current thread's slot whatever the switch says.
 */
package ctd.util.thread;

/**
 * 线程私有变量容器
 * 
 */
public class ThreadLocalContext {

    private final static ThreadLocal<Object> context = new ThreadLocal<Object>();
    /**
     * Shared by all threads, and nothing here resets it, so calls to set made before open are
     * dropped.
     */
    private static boolean open = false;

    /**
     * 设置线程私有变量（仅在容器开启时生效）
     * 
     * @param value
     */
    public static void set(Object value) {
        if (isOpen())
            context.set(value);
    }

    /**
     * 取出线程私有变量
     */
    public static Object get() {
        return context.get();
    }

    /**
     * 移除线程私有变量
     */
    public static void remove() {
        context.remove();
    }

    /**
     * 判断当前线程私有变量容器是否有值
     */
    public static boolean isContainsValue() {
        return isOpen() && (context.get() != null);
    }

    public static boolean isOpen(){
    	return open;
    }

    public static void open() {
    	ThreadLocalContext.open=true;
    }
}
