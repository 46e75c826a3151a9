/*
 * Subclass of ConfigurableWatcher that adds no behaviour; its empty constructor only runs the
 * superclass constructor.
 */
package ctd.app;

import ctd.controller.watcher.ConfigurableWatcher;

public class ApplicationWatcher extends ConfigurableWatcher {

	public ApplicationWatcher() {
		
	}
}
