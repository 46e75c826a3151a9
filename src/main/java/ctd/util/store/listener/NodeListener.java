/*
 * Receives the one-time watch event that ActiveStore.getChildren dispatches by event type, with
 * the affected node path; every default ignores it.
 */
package ctd.util.store.listener;

/**
 * 节点监听器:节点或其子节点变化时触发一次,按需覆盖
 */
public interface NodeListener {

	default void onCreated(String path) {
	}

	default void onDeleted(String path) {
	}

	default void onDataChanged(String path) {
	}

	default void onChildrenChanged(String path) {
	}
}
