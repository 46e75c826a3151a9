package ctd.account.organ;

import ctd.controller.watcher.ConfigurableWatcher;

/**
 * 机构Watcher
 */
public class OrganWatcher extends ConfigurableWatcher{
}
