/*
 * Subclass of ConfigurableWatcher that adds no members or behaviour of its own.
 */
package ctd.print;

import ctd.controller.watcher.ConfigurableWatcher;

public class PrintWatcher extends ConfigurableWatcher {

}
