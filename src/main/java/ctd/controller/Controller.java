/*
 * Cache of configurables by id, filled through a pluggable loader, with single and full reload.
 */
package ctd.controller;

import ctd.controller.exception.ControllerException;

/**
 * 可配置内容控制器接口。控制器负责维护一份当前内容的缓存，并把一些如刷新之类的操作委托给 <br/>
 * {@link ConfigurableLoader}。另外控制器还可以监听外界发来的请求或者变化来执行刷新操作
 *
 * @param <T> 配置内容类型
 */
public interface Controller<T extends Configurable> {

	public T get(String id) throws ControllerException;

	public void add(T o);

	public void reload(String id);

	/**
	 * Lets callers tell a cached entry from one that get would have to load, as the watcher does
	 * before patching in place.
	 */
	public boolean isLoaded(String id);

	public void reloadAll();

	public void setLoader(ConfigurableLoader<T> loader);

	public ConfigurableLoader<T> getLoader();
}
