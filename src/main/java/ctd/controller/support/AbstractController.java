/*
 * Keeps one configuration object per id in an unbounded Guava cache, which the pluggable loader
 * fills on first request, and turns loader failures back into ControllerException for callers.
 */
package ctd.controller.support;

import ctd.controller.Configurable;
import ctd.controller.ConfigurableLoader;
import ctd.controller.Controller;
import ctd.controller.exception.ControllerException;

import java.util.concurrent.ExecutionException;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

/**
 * 控制器的缓存:按标识缓存配置对象,未缓存的由装载器装载,reload丢弃缓存(下次取时重新装载)
 */
public abstract class AbstractController<T extends Configurable> implements Controller<T> {

	protected ConfigurableLoader<T> loader;

	/**
	 * The loader field is read only when an id is first missed, so setLoader may be called after
	 * construction as long as it comes before the first get.
	 */
	protected final LoadingCache<String, T> store = CacheBuilder.newBuilder().build(new CacheLoader<String, T>() {
		@Override
		public T load(String id) throws Exception {
			if (loader == null) {
				throw new ControllerException(500, getClass().getSimpleName() + " has no loader.");
			}
			T o = loader.load(id);
			// Guava caches cannot hold null, so a null result is reported as 404 instead.
			if (o == null) {
				throw new ControllerException(404, "[" + id + "] not found.");
			}
			return o;
		}
	});

	@Override
	public T get(String id) throws ControllerException {
		try {
			return store.get(id);
		} catch (ExecutionException | UncheckedExecutionException e) {
			// Guava wraps the loader's exception: a ControllerException is rethrown unchanged so
			// its code survives, and anything else becomes a 500.
			Throwable t = e.getCause();
			if (t instanceof ControllerException) {
				throw (ControllerException) t;
			}
			throw new ControllerException(t, 500, "load [" + id + "] failed:" + t.getMessage());
		}
	}

	@Override
	public void add(T o) {
		store.put(o.getId(), o);
	}

	@Override
	public void reload(String id) {
		store.invalidate(id);
	}

	@Override
	public boolean isLoaded(String id) {
		// getIfPresent never triggers the loader, so this only tells whether the id is cached
		// right now.
		return store.getIfPresent(id) != null;
	}

	@Override
	public void reloadAll() {
		store.invalidateAll();
	}

	@Override
	public void setLoader(ConfigurableLoader<T> loader) {
		this.loader = loader;
	}

	@Override
	public ConfigurableLoader<T> getLoader() {
		return loader;
	}
}
